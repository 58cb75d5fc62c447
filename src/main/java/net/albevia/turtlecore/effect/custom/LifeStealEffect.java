/*
 * Beneficial effect that raises the LIFE_STEAL attribute by an amount set per level in
 * TurtleCommonConfig, and the amount is recomputed from the config each time it is asked for.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.albevia.turtlecore.attribute.AttributeModifiers;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public final class LifeStealEffect extends MobEffect {
    public LifeStealEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xBD3556);
    }

    /** Attributes register after mob effects, so CoreEffects calls this during common setup. */
    public void attachAttributeModifiers() {
        // The 1.0 passed here is not the applied amount; m_7048_ returns the real value. The
        // modifier id is derived from the name "turtlecore:life_steal" through AttributeModifiers.
        this.m_19472_(CoreAttributes.LIFE_STEAL.get(), AttributeModifiers.getModifierUuid("turtlecore:life_steal").toString(), 1.0D, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Amplifier 0 counts as level 1. With LIFE_STEAL_PER_LEVEL at 0.05, amplifier 2 gives (2 +
        // 1) × 0.05 = 0.15.
        return (amplifier + 1.0D) * TurtleCommonConfig.LIFE_STEAL_PER_LEVEL.get();
    }
}
