/*
 * Finds the UUID of a living entity's owner by trying sources in a fixed order and returning the
 * first non-null result. The entity's own OwnableEntity value comes first. Next is SummonTracker,
 * keyed by the entity's m_20148_() value, but only while the SPELLS module is enabled. Last come
 * the resolvers added through register.
 */
package net.albevia.turtlecore.entity;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.action.SummonTracker;

import org.jetbrains.annotations.Nullable;

public final class EntityOwners {
    /**
     * The skip-list map keeps ids sorted, so resolvers are tried in id order rather than
     * registration order, and it allows concurrent register and lookup calls.
     */
    private static final Map<ResourceLocation, Function<LivingEntity, UUID>> OWNER_RESOLVERS =
            new ConcurrentSkipListMap<>();

    private EntityOwners() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static void register(ResourceLocation id, Function<LivingEntity, UUID> resolver) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(resolver, "resolver");
        // putIfAbsent keeps the first resolver for an id, so a second registration throws instead
        // of replacing it.
        if (OWNER_RESOLVERS.putIfAbsent(id, resolver) != null) {
            throw new IllegalArgumentException("Duplicate entity owner resolver: " + id);
        }
    }

    public static @Nullable UUID getOwnerUUID(LivingEntity entity) {
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return ownable.m_21805_();
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            UUID summonOwner = SummonTracker.getOwnerUUID(entity.m_20148_());
            if (summonOwner != null) {
                return summonOwner;
            }
        }
        for (Function<LivingEntity, UUID> resolver : OWNER_RESOLVERS.values()) {
            UUID ownerUUID = resolver.apply(entity);
            if (ownerUUID != null) {
                return ownerUUID;
            }
        }
        // Null is returned when no source knows an owner, for example when SPELLS is off and every
        // resolver returns null.
        return null;
    }
}
