/*
 * An instant beneficial effect that strips harmful effects passing an isCurativeItem test from its
 * target. m_19461_ forwards to m_6742_ only when multiplier is positive, and m_6742_ does the
 * removal unless m_5776_() is true.
 */
package net.albevia.turtlecore.effect.custom;

import java.util.List;

import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class CleanseEffect extends InstantenousMobEffect {
    public CleanseEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x66E6D9);
    }

    @Override
    public void m_19461_(@Nullable Entity source, @Nullable Entity indirectSource, LivingEntity livingEntity, int amplifier, double multiplier) {
        // A zero or negative multiplier skips the cleanse entirely rather than weakening it;
        // amplifier has no bearing on what is removed.
        if (multiplier > 0.0D) {
            m_6742_(livingEntity, amplifier);
        }
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        if (livingEntity.m_9236_().m_5776_()) {
            return;
        }
        // Removes the harmful effects that milk would cure
        ItemStack milkSource = new ItemStack(Items.f_42455_);
        // Effects are gathered into a list first and removed afterwards, so the collection is not
        // changed while it is being streamed. Only HARMFUL effects are taken; others stay even if
        // they pass the curative test.
        List<MobEffect> toRemove = livingEntity.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .filter(instance -> instance.isCurativeItem(milkSource))
                .map(MobEffectInstance::m_19544_)
                .toList();
        for (MobEffect effect : toRemove) {
            livingEntity.m_21195_(effect);
        }
    }
}
