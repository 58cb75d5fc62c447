// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class NameTagItem extends Item {
    public NameTagItem(Properties properties) { super(properties); }

    /** A named tag names the mob it is used on and is used up. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!stack.hasCustomHoverName() || target instanceof Player) return InteractionResult.PASS;
        target.m_6593_(stack.m_41786_());
        stack.m_41774_(1);
        return InteractionResult.m_19078_(player.m_9236_().m_5776_());
    }
}
