// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.block.state.BlockState;

/** A block tagged as needing a stone, iron or diamond tool drops only for a tier of at least that level. */
public class TierSortingRegistry {
    public static boolean isCorrectTierForDrops(Tier tier, BlockState state) {
        int required = state.m_204336_(BlockTags.f_144284_) ? 3 : state.m_204336_(BlockTags.f_144285_) ? 2
                : state.m_204336_(BlockTags.f_144286_) ? 1 : 0;
        return tier.m_6604_() >= required;
    }
}
