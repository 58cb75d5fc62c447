/*
 * Harmful effect that lowers total armor by 8% per amplifier level, capped at 24%.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.albevia.turtlecore.attribute.AttributeModifiers;

public final class SunderedEffect extends MobEffect {
    private static final double ARMOR_REDUCTION_PER_LEVEL = 0.08D;
    private static final double MAX_ARMOR_REDUCTION = 0.24D;

    public SunderedEffect() {
        super(MobEffectCategory.HARMFUL, 0x606060);

        // Registers one armor modifier under a fixed UUID; its stored -0.08 is replaced by the
        // value m_7048_ computes for the actual amplifier.
        this.m_19472_(
                Attributes.f_22284_,
                AttributeModifiers.getModifierUuid("sundered_armor").toString(),
                -ARMOR_REDUCTION_PER_LEVEL,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Amplifier 0 gives -0.08, 1 gives -0.16, and 2 or above gives -0.24, which with
        // MULTIPLY_TOTAL leaves 76% of the armor. Amplifiers of -1 or lower give no reduction.
        double level = Math.max(0.0D, amplifier + 1.0D);
        double reduction = Math.min(MAX_ARMOR_REDUCTION, ARMOR_REDUCTION_PER_LEVEL * level);
        return -reduction;
    }
}
