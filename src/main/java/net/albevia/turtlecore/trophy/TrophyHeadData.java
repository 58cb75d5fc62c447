/*
 * Identifies a trophy head by entity type ID, variant and appearance tag, and converts it to and
 * from NBT. The constructor turns a null variant into an empty string and a null appearance into a
 * new tag, and rejects an ID with an empty path. load returns null for tags whose keys have the
 * wrong type or whose ID fails to parse.
 */
package net.albevia.turtlecore.trophy;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record TrophyHeadData(ResourceLocation entityTypeId, String variant, CompoundTag appearance) {
    private static final String ENTITY_TYPE = "EntityType";
    private static final String VARIANT = "Variant";
    private static final String APPEARANCE = "Appearance";

    public TrophyHeadData {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        if (entityTypeId.m_135815_().isEmpty()) {
            throw new IllegalArgumentException("Trophy entity type ID must have a path");
        }

        variant = variant == null ? "" : variant;
        appearance = appearance == null ? new CompoundTag() : appearance.m_6426_();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(ENTITY_TYPE, entityTypeId.toString());
        // An empty variant or appearance is left out, so a default head saves only the EntityType
        // key; load type-checks VARIANT and APPEARANCE only when present, so such a tag is
        // accepted.
        if (!variant.isEmpty()) {
            tag.m_128359_(VARIANT, variant);
        }
        if (!appearance.m_128456_()) {
            tag.m_128365_(APPEARANCE, appearance.m_6426_());
        }
        return tag;
    }

    @Nullable
    public static TrophyHeadData load(CompoundTag tag) {
        // 8 = string tag, 10 = compound tag
        if (!tag.m_128425_(ENTITY_TYPE, 8)
                || (tag.m_128441_(VARIANT) && !tag.m_128425_(VARIANT, 8))
                || (tag.m_128441_(APPEARANCE) && !tag.m_128425_(APPEARANCE, 10))) {
            return null;
        }

        ResourceLocation entityTypeId = ResourceLocation.m_135820_(tag.m_128461_(ENTITY_TYPE));
        // The parse result is checked for null and for the same empty-path rule the constructor
        // throws on, so a bad ID yields null instead of an exception.
        if (entityTypeId == null || entityTypeId.m_135815_().isEmpty()) {
            return null;
        }

        return new TrophyHeadData(
                entityTypeId,
                tag.m_128461_(VARIANT),
                tag.m_128469_(APPEARANCE));
    }

    @Override
    public CompoundTag appearance() {
        return appearance.m_6426_();
    }
}
