/*
 * Changes maximum health through a modifier fixed at construction and lowers current health to the
 * new maximum when the effect is applied.
 */
package net.albevia.turtlecore.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.albevia.turtlecore.attribute.AttributeModifiers;

public final class MaxHealthEffect extends MobEffect {
    public MaxHealthEffect(MobEffectCategory category, int color, String modifierId, double healthPerLevel) {
        super(category, color);
        // One class can back several effects, each with its own modifierId, which determines the
        // modifier UUID, and its own healthPerLevel amount.
        this.m_19472_(Attributes.f_22276_, AttributeModifiers.getModifierUuid(modifierId).toString(), healthPerLevel, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
        super.m_6385_(livingEntity, attributeMap, amplifier);
        // Runs after super so the comparison uses the maximum with the modifier already in place.
        clampHealth(livingEntity);
    }

    private static void clampHealth(LivingEntity livingEntity) {
        // Health only ever goes down here: 30 against a maximum of 24 becomes 24, and 20 against
        // 24 is left alone.
        if (!livingEntity.m_9236_().m_5776_() && livingEntity.m_21223_() > livingEntity.m_21233_()) {
            livingEntity.m_21153_(livingEntity.m_21233_());
        }
    }
}
