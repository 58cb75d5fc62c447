/*
 * Beneficial effect that raises the MAGIC_RESISTANCE attribute by a per-level amount read from
 * TurtleCommonConfig each time the value is computed.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;

@CoreFeature(CoreModule.STATUS_EFFECTS)
public final class MagicResistanceEffect extends MobEffect {
    public MagicResistanceEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB794DB);
    }

    /** Attributes register after mob effects, so CoreEffects calls this during common setup. */
    public void attachAttributeModifiers() {
        // The modifier id is a fixed UUID literal, and the 1.0 passed here is replaced by the
        // value from m_7048_.
        this.m_19472_(CoreAttributes.MAGIC_RESISTANCE.get(), "04f3c877-7f49-4c52-923b-d098756a9e60", 1.0D, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Amplifier 0 counts as level 1. With MAGIC_RESISTANCE_PER_LEVEL at 0.1, amplifier 1 gives
        // (1 + 1) × 0.1 = 0.2.
        return (amplifier + 1.0D) * TurtleCommonConfig.MAGIC_RESISTANCE_PER_LEVEL.get();
    }
}
