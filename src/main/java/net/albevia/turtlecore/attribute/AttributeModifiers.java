/*
 * Applies, replaces and removes attribute modifiers on a LivingEntity. Each modifier is keyed by a
 * UUID derived deterministically from its name, so the same name always yields the same UUID. Both
 * public apply methods funnel into applyModifier with a permanent flag. The removal methods either
 * target the single UUID for a name, or filter the instance's modifiers by a string test on
 * m_22214_. The only shared state is a bounded, access-ordered name-to-UUID cache behind a
 * synchronized wrapper.
 */
package net.albevia.turtlecore.attribute;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AttributeModifiers {
    /**
     * Upper bound on cached names; once it is exceeded, the least recently accessed entry is
     * dropped.
     */
    private static final int MAX_CACHED_NAMES = 4096;

    /**
     * Passing true as the third constructor argument makes iteration access-ordered, so
     * removeEldestEntry evicts the least recently used name. For example, the 4097th distinct name
     * evicts one older entry. The synchronizedMap wrapper serialises computeIfAbsent across
     * threads.
     */
    private static final Map<String, UUID> UUID_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, UUID>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, UUID> eldest) {
            return this.size() > MAX_CACHED_NAMES;
        }
    });

    /**
     * Only these three exact lowercase strings are accepted, and matching is case-sensitive. For
     * example, "Add_Value", or "add_value" with a trailing space, throws just like any unknown
     * value.
     */
    public static AttributeModifier.Operation parseOperation(String operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Attribute modifier operation is required");
        }

        return switch (operation) {
            case "add_value" -> AttributeModifier.Operation.ADDITION;
            case "multiply_base" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "multiply_total" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> throw new IllegalArgumentException("Unknown attribute modifier operation: " + operation);
        };
    }

    /**
     * Name-based UUID of the UTF-8 bytes. Because the result is deterministic, an evicted name
     * only costs a recomputation and never produces a different UUID. A null or empty name throws
     * before any lookup.
     */
    public static UUID getModifierUuid(String modifierName) {
        requireName(modifierName);
        return UUID_CACHE.computeIfAbsent(
                modifierName,
                name -> UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))
        );
    }

    public static void applyPermanentModifier(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String modifierName,
            final double modifierAmount,
            final AttributeModifier.Operation operation
    ) {
        applyModifier(livingEntity, attribute, modifierName, modifierAmount, operation, true);
    }

    public static void applyTransientModifier(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String modifierName,
            final double modifierAmount,
            final AttributeModifier.Operation operation
    ) {
        applyModifier(livingEntity, attribute, modifierName, modifierAmount, operation, false);
    }

    public static void removeModifier(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String modifierName
    ) {
        // The derived UUID matches the one applyModifier used only when the exact same name string
        // is passed.
        UUID modifierUuid = getModifierUuid(modifierName);
        AttributeInstance attributeInstance = livingEntity.m_21051_(attribute);

        // When m_21051_ returns null for this attribute, nothing is removed and no error is
        // raised.
        if (attributeInstance != null) {
            attributeInstance.m_22120_(modifierUuid);
        }
    }

    public static void removeModifiersContaining(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String nameFragment
    ) {
        // The fragment must be non-empty, since contains with an empty string would match every
        // modifier.
        requireName(nameFragment);
        removeMatchingModifiers(livingEntity, attribute, modifier -> modifier.m_22214_().contains(nameFragment));
    }

    public static void removeModifiersByPrefix(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String prefix
    ) {
        requireName(prefix);
        removeMatchingModifiers(livingEntity, attribute, modifier -> modifier.m_22214_().startsWith(prefix));
    }

    public static void removeModifiersBySuffix(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String suffix
    ) {
        requireName(suffix);
        removeMatchingModifiers(livingEntity, attribute, modifier -> modifier.m_22214_().endsWith(suffix));
    }

    private static void applyModifier(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final String modifierName,
            final double modifierAmount,
            final AttributeModifier.Operation operation,
            final boolean permanent
    ) {
        // The UUID is derived first, so a null or empty name throws before the operation and
        // amount checks run.
        UUID modifierUuid = getModifierUuid(modifierName);

        Objects.requireNonNull(operation, "Attribute modifier operation is required");
        // Rejects NaN and infinities (for example, 1.0 / 0.0) before anything is stored on the
        // entity.
        if (!Double.isFinite(modifierAmount)) {
            throw new IllegalArgumentException("Attribute modifier amount must be finite");
        }

        AttributeInstance attributeInstance = livingEntity.m_21051_(attribute);
        // If there is no instance for this attribute, the call returns silently after validation.
        if (attributeInstance == null) {
            return;
        }

        AttributeModifier existingModifier = attributeInstance.m_22111_(modifierUuid);
        // A transient request whose existing modifier matches exactly keeps that modifier instead
        // of rebuilding it. A match means the same amount compared with ==, the same operation and
        // an equal m_22214_ name. A permanent request never takes this branch and always replaces.
        if (!permanent
                && existingModifier != null
                && existingModifier.m_22218_() == modifierAmount
                && existingModifier.m_22217_() == operation
                && existingModifier.m_22214_().equals(modifierName)) {
            // Same modifier already present; if it was stored as permanent, re-add it as transient
            if (attributeInstance.m_22127_(modifierUuid)) {
                attributeInstance.m_22118_(existingModifier);
            }
            return;
        }

        // The old modifier is removed first so that the one built below takes its place under the
        // same UUID.
        if (existingModifier != null) {
            attributeInstance.m_22130_(existingModifier);
        }

        AttributeModifier attributeModifier = new AttributeModifier(
                modifierUuid,
                modifierName,
                modifierAmount,
                operation
        );

        // The permanent flag selects m_22125_; the transient case uses m_22118_, the same call the
        // matching branch above makes.
        if (permanent) {
            attributeInstance.m_22125_(attributeModifier);
        } else {
            attributeInstance.m_22118_(attributeModifier);
        }
    }

    private static void removeMatchingModifiers(
            final LivingEntity livingEntity,
            final Attribute attribute,
            final Predicate<AttributeModifier> predicate
    ) {
        AttributeInstance attributeInstance = livingEntity.m_21051_(attribute);
        if (attributeInstance == null) {
            return;
        }

        // Matches are collected into a list before any removal, so the instance's modifier
        // collection is not changed while it is being streamed.
        List<AttributeModifier> modifiers = attributeInstance.m_22122_().stream()
                .filter(predicate)
                .toList();
        modifiers.forEach(attributeInstance::m_22130_);
    }

    /**
     * Shared guard for both names and fragments: null and empty strings each throw
     * IllegalArgumentException.
     */
    private static void requireName(final String modifierName) {
        if (modifierName == null || modifierName.isEmpty()) {
            throw new IllegalArgumentException("Attribute modifier name is required");
        }
    }
}
