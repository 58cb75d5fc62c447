// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

/** Fed its food, an animal falls in love; two animals in love of one type within 8 blocks breed. */
public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Accepts no item in this stub; Minecraft's Animal counts wheat as food.
     */
    public boolean m_6898_(ItemStack stack) { return false; }

    public boolean m_27593_() { return inLove > 0; }

    public void m_27595_(Player player) { inLove = 600; }

    public void m_27594_() { inLove = 0; }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_6898_(stack) || m_27593_()) return super.m_6071_(player, hand);
        stack.m_41774_(1);
        m_27595_(player);
        return InteractionResult.m_19078_(m_9236_().m_5776_());
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (inLove <= 0 || !(m_9236_() instanceof ServerLevel level)) return;
        inLove--;
        // Breeds straight from the tick; Minecraft pairs animals through a breed goal.
        for (Animal partner : level.m_6443_(Animal.class, m_20191_().m_82400_(8.0D),
                other -> other != this && other.m_6095_() == m_6095_() && other.m_27593_())) {
            m_27563_(level, partner);
            return;
        }
    }

    /** The child comes from m_142606_; BabyEntitySpawnEvent may cancel or replace it. */
    public void m_27563_(ServerLevel level, Animal partner) {
        AgeableMob child = m_142606_(level, partner);
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(this, child);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        m_27594_();
        partner.m_27594_();
        child = event.getChild();
        if (canceled || child == null) return;
        // The child is not made a baby and neither parent gets a breeding delay, unlike Minecraft.
        child.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        level.addFreshEntity(child);
    }
}
