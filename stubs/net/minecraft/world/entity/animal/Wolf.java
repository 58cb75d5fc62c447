// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.AnimalTameEvent;

/** A bone tames a wild wolf (AnimalTameEvent may cancel); a tame wolf breeds on beef, its pups keep the owner. */
public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6898_(ItemStack stack) { return m_21824_() && stack.m_150930_(Items.f_42579_); }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_21824_() || !stack.m_150930_(Items.f_42500_)) return super.m_6071_(player, hand);
        stack.m_41774_(1);
        // Tames on every bone unless the event cancels; Minecraft tames only on a one-in-three
        // roll.
        if (!m_9236_().m_5776_() && !MinecraftForge.EVENT_BUS.post(new AnimalTameEvent(this, player))) m_21828_(player);
        return InteractionResult.m_19078_(m_9236_().m_5776_());
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        Wolf pup = new Wolf(EntityType.f_20499_, level);
        if (m_21824_()) {
            pup.m_21816_(m_21805_());
            pup.m_7105_(true);
        }
        return pup;
    }
}
