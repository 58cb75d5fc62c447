/*
 * Keeps per-entity lists of timed light bursts started by entity event bytes and turns them into
 * fading light emissions. observe finds the registry definitions that match an event, starts or
 * restarts a burst for each one, then invalidates DynamicLighting. sampleEmission combines the
 * active bursts into one emission, and prune drops expired bursts as well as removed or emptied
 * entities. Start times are game ticks divided by 20, so the timeSeconds passed to prune and
 * sampleEmission must be on that same clock.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.light.LightProfile;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Tracks temporary entity light sources. Entity events create short-lived
 * emitters that fade out over their configured duration.
 */
public final class TransientLighting {
    private record Burst(DynamicLightRegistry.EventEntry entry,
                         double startTimeSeconds) {}

    /**
     * Keyed by identity, so entities are matched by reference. A key is created only when an event
     * matched, which lets hasLight rely on containsKey.
     */
    private static final Map<Entity, List<Burst>> bursts = new IdentityHashMap<>();
    private static final Set<ResourceLocation> warnedProviders = new HashSet<>();

    public static void observe(Entity entity, byte event) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) return;
        if (entity == null) return;
        List<DynamicLightRegistry.EventEntry> definitions =
                DynamicLightRegistry.getEvents();
        if (definitions.isEmpty()) return;
        boolean matched = false;
        // Converts ticks to seconds: game time 400 gives 20.0.
        double nowSeconds = entity.level().getGameTime() / 20.0;
        for (DynamicLightRegistry.EventEntry definition : definitions) {
            if (definition.event() != event) continue;
            List<Burst> entityBursts =
                    bursts.computeIfAbsent(entity, ignored -> new ArrayList<>());
            // Removing a burst with the same id restarts that light's fade instead of stacking a
            // second copy.
            entityBursts.removeIf(existing ->
                    existing.entry.id().equals(definition.id()));
            entityBursts.add(new Burst(definition, nowSeconds));
            matched = true;
        }
        if (matched) DynamicLighting.invalidate();
    }

    /**
     * Whether the entity currently has any active event light.
     */
    public static boolean hasLight(Entity entity) {
        return bursts.containsKey(entity);
    }

    public static void prune(double timeSeconds) {
        bursts.entrySet().removeIf(entry -> {
            // A burst started at 10.0 with a 2.0 second duration is dropped by any prune at 12.0
            // or later.
            entry.getValue().removeIf(burst ->
                    timeSeconds - burst.startTimeSeconds >= burst.entry.durationSeconds());
            return entry.getKey().isRemoved() || entry.getValue().isEmpty();
        });
    }

    public static void clear() {
        bursts.clear();
        warnedProviders.clear();
    }

    public static LightEmission sampleEmission(Entity entity, double timeSeconds) {
        LightEmission result = LightEmission.DARK;
        for (Burst burst : bursts.getOrDefault(entity, List.of())) {
            // The fraction falls linearly from 1 to 0 over the duration. At 11.0 for that same
            // burst it is 0.5, which squares to a 0.25 scale, and the results of all bursts are
            // combined with max.
            double fraction = Math.max(0, 1 - (timeSeconds - burst.startTimeSeconds)
                    / burst.entry.durationSeconds());
            try {
                LightProfile profile = burst.entry.light().get();
                if (profile == null) continue;
                // Squared fade for a smoother falloff.
                result = result.max(profile.sample(entity.m_5842_(), timeSeconds, entity.getId())
                        .scale(fraction * fraction));
            } catch (RuntimeException failure) {
                // Each failing provider id is logged only once, until clear resets the set.
                if (warnedProviders.add(burst.entry.id())) {
                    LogUtils.getLogger().warn("Entity event light provider {} failed",
                            burst.entry.id(), failure);
                }
            }
        }
        return result;
    }
}
