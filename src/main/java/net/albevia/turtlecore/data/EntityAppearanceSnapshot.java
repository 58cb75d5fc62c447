/*
 * Records an entity type id and a filtered copy of a living entity's saved tag, writes both into
 * one compound tag and reads them back, and rebuilds a living entity of that type. capture builds
 * a record from a live entity. save and load round-trip the record through the EntityType and
 * EntityData keys. create turns a captured or loaded record back into an entity in a given level.
 */
package net.albevia.turtlecore.data;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Captures a living entity's saved state, minus non-appearance keys, so the same
 * entity type can be instantiated locally with that state.
 */
public record EntityAppearanceSnapshot(ResourceLocation entityTypeId, CompoundTag entityData) {
    private static final String ENTITY_TYPE_TAG = "EntityType";
    private static final String ENTITY_DATA_TAG = "EntityData";

    /**
     * Saved keys holding position, runtime state, equipment or other data that is
     * stripped from the captured appearance.
     */
    private static final Set<String> NON_APPEARANCE_TAGS = Set.of(
            "Pos", "Motion", "Rotation", "UUID", "Passengers", "Leash", "Brain",
            "Attributes", "ActiveEffects", "ArmorItems", "HandItems",
            "ArmorDropChances", "HandDropChances", "DeathLootTable",
            "DeathLootTableSeed", "Health", "AbsorptionAmount", "HurtTime",
            "DeathTime", "Fire", "Air", "FallDistance", "OnGround",
            "PortalCooldown", "Tags");

    /**
     * Both components are required. The tag is stored as the result of m_6426_ on the argument,
     * the same call that entityData(), save and create apply to the stored tag on the way out.
     */
    public EntityAppearanceSnapshot {
        Objects.requireNonNull(entityTypeId, "Entity type is required");
        entityData = Objects.requireNonNull(entityData, "Entity appearance data is required")
                .m_6426_();
    }

    /**
     * Writes the entity's state into a fresh tag and passes each NON_APPEARANCE_TAGS key to
     * m_128473_ on that tag. It then looks up the entity's type id in the entity type registry.
     */
    public static EntityAppearanceSnapshot capture(LivingEntity entity) {
        CompoundTag entityData = new CompoundTag();
        entity.m_20240_(entityData);
        NON_APPEARANCE_TAGS.forEach(entityData::m_128473_);
        return new EntityAppearanceSnapshot(
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()),
                entityData);
    }

    @Override
    public CompoundTag entityData() {
        return entityData.m_6426_();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(ENTITY_TYPE_TAG, entityTypeId.toString());
        tag.m_128365_(ENTITY_DATA_TAG, entityData.m_6426_());
        return tag;
    }

    /**
     * Returns empty when the EntityType string yields a null id from m_135820_, or when EntityData
     * is missing or is not a compound. No other check is made before the record is built.
     */
    public static Optional<EntityAppearanceSnapshot> load(CompoundTag tag) {
        ResourceLocation entityTypeId = ResourceLocation.m_135820_(
                tag.m_128461_(ENTITY_TYPE_TAG));
        // 10 is the compound tag type id
        if (entityTypeId == null
                || !tag.m_128425_(ENTITY_DATA_TAG, 10)) {
            return Optional.empty();
        }
        return Optional.of(new EntityAppearanceSnapshot(
                entityTypeId, tag.m_128469_(ENTITY_DATA_TAG)));
    }

    /**
     * Returns empty for an id the registry does not know. It also returns empty when m_20615_
     * yields no entity, since null fails the instanceof test, and when the new entity is not a
     * LivingEntity.
     */
    public Optional<LivingEntity> create(Level level) {
        EntityType<?> entityType = BuiltInRegistries.f_256780_.m_6612_(entityTypeId)
                .orElse(null);
        if (entityType == null) {
            return Optional.empty();
        }
        Entity entity = entityType.m_20615_(level);
        if (entity instanceof LivingEntity livingEntity) {
            // Apply the captured state to the freshly created entity.
            livingEntity.m_20258_(entityData.m_6426_());
            return Optional.of(livingEntity);
        }
        return Optional.empty();
    }
}
