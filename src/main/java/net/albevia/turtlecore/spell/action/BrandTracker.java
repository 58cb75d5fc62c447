/*
 * Keeps, per entity UUID, a list of named brands, each with its caster, start tick and duration,
 * and at most one entry per brand id. applyBrand inserts or replaces, getBrands and hasBrand read,
 * and tickExpired sweeps out brands whose end tick has passed and drops entities left with none.
 * reserveBrands and restoreBrands work as a pair: the first detaches an entity's brands and
 * returns a copy, and the second re-applies those still running to the same entity, skipping ids
 * it already carries.
 */
package net.albevia.turtlecore.spell.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class BrandTracker {
    /**
     * Lists here are mutable and owned by this class; getBrands and reserveBrands hand out only
     * immutable copies.
     */
    private static final Map<UUID, List<BrandEntry>> BRANDS_BY_ENTITY = new HashMap<>();

    public record BrandEntry(String brandId, int durationTicks, long appliedAtTick, UUID casterUUID) {
        public BrandEntry {
            Objects.requireNonNull(brandId, "brandId");
            Objects.requireNonNull(casterUUID, "casterUUID");
            // A zero duration is accepted, but such a brand already counts as expired at its own
            // start tick.
            if (brandId.isBlank() || durationTicks < 0)
                throw new IllegalArgumentException("Invalid brand identity or duration");
        }
    }

    public static List<BrandEntry> reserveBrands(LivingEntity entity) {
        // Removing rather than reading means the entity carries no brands between this call and
        // restoreBrands.
        List<BrandEntry> brands = BRANDS_BY_ENTITY.remove(entity.m_20148_());
        return brands == null ? List.of() : List.copyOf(brands);
    }

    public static void restoreBrands(LivingEntity entity, List<BrandEntry> brands) {
        for (BrandEntry brand : brands) {
            // A brand is restored only while the entity level's tick is below appliedAtTick plus
            // durationTicks. For example, applied at 100 for 40 ticks, it can be restored up to
            // tick 139. It is also skipped if a brand with the same id was applied in the
            // meantime, so the newer application wins.
            if (entity.m_9236_().m_46467_() < brand.appliedAtTick() + brand.durationTicks()
                    && getBrands(entity.m_20148_()).stream().noneMatch(existing -> existing.brandId().equals(brand.brandId()))) {
                applyBrand(entity.m_20148_(), brand);
            }
        }
    }
    public static void applyBrand(UUID entityUUID, BrandEntry brand) {
        List<BrandEntry> brands = BRANDS_BY_ENTITY.computeIfAbsent(entityUUID, k -> new ArrayList<>());
        // Replacing by id keeps one entry per brand id with the latest caster and start tick; the
        // refreshed brand moves to the end of the list.
        brands.removeIf(existing -> existing.brandId().equals(brand.brandId()));
        brands.add(brand);
    }

    public static List<BrandEntry> getBrands(UUID entityUUID) {
        List<BrandEntry> brands = BRANDS_BY_ENTITY.get(entityUUID);
        if (brands == null) return List.of();
        return List.copyOf(brands);
    }

    public static boolean hasBrand(UUID entityUUID) {
        List<BrandEntry> brands = BRANDS_BY_ENTITY.get(entityUUID);
        return brands != null && !brands.isEmpty();
    }
    public static void removeBrand(UUID entityUUID, String brandId) {
        List<BrandEntry> brands = BRANDS_BY_ENTITY.get(entityUUID);
        if (brands == null) return;
        // Removing the last brand also drops the entity's key, so hasBrand then returns false.
        brands.removeIf(b -> b.brandId().equals(brandId));
        if (brands.isEmpty()) {
            BRANDS_BY_ENTITY.remove(entityUUID);
        }
    }

    public static void tickExpired(long gameTime) {
        Iterator<Map.Entry<UUID, List<BrandEntry>>> it = BRANDS_BY_ENTITY.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<BrandEntry>> entry = it.next();
            List<BrandEntry> brands = entry.getValue();
            // Uses the same end boundary as restoreBrands: at applied plus duration the brand is
            // gone. The single gameTime passed in is applied to every tracked entity, with no
            // per-level distinction.
            brands.removeIf(b -> gameTime >= b.appliedAtTick + b.durationTicks);
            if (brands.isEmpty()) {
                it.remove();
            }
        }
    }

    public static void clearEntity(UUID entityUUID) {
        BRANDS_BY_ENTITY.remove(entityUUID);
    }

    public static void clearAll() {
        BRANDS_BY_ENTITY.clear();
    }
}
