// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.models.model;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class TextureMapping {
    static ResourceLocation under(ResourceLocation id, String prefix, String suffix) {
        return new ResourceLocation(id.m_135827_(), prefix + id.m_135815_() + suffix);
    }

    public static ResourceLocation m_125740_(Block block) { return ModelLocationUtils.m_125576_(block); }

    public static ResourceLocation m_125753_(Block block, String suffix) { return ModelLocationUtils.m_125578_(block, suffix); }

    public static ResourceLocation m_125778_(Item item) { return ModelLocationUtils.m_125571_(item); }

    public static ResourceLocation m_125745_(Item item, String suffix) { return ModelLocationUtils.m_125573_(item, suffix); }
}
