/*
 * A beneficial mob effect that raises a fixed list of attributes by an amount that grows with
 * amplifier. Modifiers are attached later through attachAttributeModifiers, each keyed by the
 * suffix and the attribute's registry name. The per-level amount comes from the supplier each time
 * m_7048_ runs, not at construction, so it can follow values that change after the effect is
 * created.
 */
package net.albevia.turtlecore.effect.custom;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.attribute.AttributeModifiers;

public final class AttributeBoostEffect extends MobEffect {
    private final DoubleSupplier amountPerLevel;
    private final String attributeNameSuffix;
    private final List<Supplier<Attribute>> attributes;

    @SafeVarargs
    public AttributeBoostEffect(int color, String attributeNameSuffix, DoubleSupplier amountPerLevel, Supplier<Attribute>... attributes) {
        super(MobEffectCategory.BENEFICIAL, color);
        this.amountPerLevel = amountPerLevel;
        this.attributeNameSuffix = attributeNameSuffix;
        // List.of copies the varargs and throws on null elements, so the attribute list is fixed
        // from here on.
        this.attributes = List.of(attributes);
    }

    /** Attributes register after mob effects, so CoreEffects calls this during common setup. */
    public void attachAttributeModifiers() {
        for (Supplier<Attribute> registered : attributes) {
            Attribute attribute = registered.get();
            // The key joins the turtlecore prefix, the suffix and the registry id, e.g.
            // turtlecore:haste:minecraft:generic.attack_speed. The 1.0D amount passed next is
            // never read, because m_7048_ ignores the modifier.
            String key = "turtlecore:" + attributeNameSuffix + ":" + ForgeRegistries.ATTRIBUTES.getKey(attribute);
            this.m_19472_(attribute, AttributeModifiers.getModifierUuid(key).toString(), 1.0D, AttributeModifier.Operation.ADDITION);
        }
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Scales linearly with amplifier: amplifier 0 gives one amountPerLevel and amplifier 2
        // gives three, so 0.1 per level becomes 0.3.
        return amountPerLevel.getAsDouble() * (amplifier + 1.0D);
    }
}
