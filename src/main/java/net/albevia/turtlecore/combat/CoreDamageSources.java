/*
 * Builds damage sources for the mod's own damage types. Each public factory hands a registry key
 * to one shared helper, which resolves that key against the level's damage type registry and
 * attaches the direct and causing entities.
 */
package net.albevia.turtlecore.combat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class CoreDamageSources {
    /**
     * These keys only name entries. They become damage types when createDamageSource looks them up
     * in the running level's registry.
     */
    public static final ResourceKey<DamageType> BLEED_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, new ResourceLocation("turtlecore", "bleed"));
    public static final ResourceKey<DamageType> FROZEN_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, new ResourceLocation("turtlecore", "frozen"));
    public static final ResourceKey<DamageType> FIRE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, new ResourceLocation("turtlecore", "fire"));
    public static final ResourceKey<DamageType> SOUL_FIRE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, new ResourceLocation("turtlecore", "soul_fire"));
    public static final ResourceKey<DamageType> HOLY_FIRE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, new ResourceLocation("turtlecore", "holy_fire"));

    public static DamageSource createFrozenDamage(Level level, @Nullable Entity attacker, @Nullable Entity source) {
        return createDamageSource(level, FROZEN_DAMAGE, attacker, source);
    }

    public static DamageSource createBleedDamage(Level level, @Nullable Entity attacker, @Nullable Entity source) {
        return createDamageSource(level, BLEED_DAMAGE, attacker, source);
    }

    /**
     * fireType is passed through unchecked, so any damage type key works here. The fire keys above
     * are the expected arguments.
     */
    public static DamageSource createFireDamage(Level level, ResourceKey<DamageType> fireType,
                                                @Nullable Entity attacker, @Nullable Entity source) {
        return createDamageSource(level, fireType, attacker, source);
    }

    private static DamageSource createDamageSource(Level level, ResourceKey<DamageType> damageType,
                                                   @Nullable Entity attacker, @Nullable Entity source) {
        // Both lookups throw instead of returning null. A key with no registered entry fails at
        // this call rather than producing a source with no type.
        Holder<DamageType> damageEntry = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(damageType);

        // The vanilla constructor takes the direct entity before the causing entity, so source
        // becomes the direct entity and attacker the causing one. Either may be null.
        return new DamageSource(damageEntry, source, attacker);
    }
}
