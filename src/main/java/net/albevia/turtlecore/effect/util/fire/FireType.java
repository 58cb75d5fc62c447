/*
 * Describes one kind of fire as an immutable record: its damage type, how damage grows with level,
 * the undead multiplier, a tie-break priority, two sprites and optional particles. The compact
 * constructor rejects null required parts and a non-finite undead multiplier, then clamps the
 * numeric fields into usable ranges. calculateDamage and DamageScaling.linear both keep the damage
 * they produce finite and non-negative.
 */
package net.albevia.turtlecore.effect.util.fire;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

import org.jetbrains.annotations.Nullable;

public record FireType(ResourceLocation id,
                       ResourceKey<DamageType> damageType,
                       DamageScaling damageScaling,
                       boolean extinguishable,
                       boolean persistsThroughDeath,
                       float undeadDamageMultiplier,
                       int tieBreakPriority,
                       Visuals visuals,
                       @Nullable Supplier<? extends ParticleOptions> particle,
                       int particleCount,
                       int particleIntervalTicks) {
    /**
     * After validation, a negative multiplier becomes 0, a negative particleCount becomes 0, and
     * an interval below 1 becomes 1, so callers always see an interval of at least one tick.
     */
    public FireType {
        if (!Float.isFinite(undeadDamageMultiplier)) {
            throw new IllegalArgumentException("FireType values must be finite");
        }
        Objects.requireNonNull(id);
        Objects.requireNonNull(damageType);
        Objects.requireNonNull(damageScaling);
        Objects.requireNonNull(visuals);
        undeadDamageMultiplier = Math.max(0.0F, undeadDamageMultiplier);
        particleCount = Math.max(0, particleCount);
        particleIntervalTicks = Math.max(1, particleIntervalTicks);
    }

    /**
     * Negative levels count as 0, and a non-finite result from a custom scaling gives 0. Example:
     * linear(2, 1.5) at level 3 gives 2 + 1.5 × 3 = 6.5.
     */
    public float calculateDamage(int level) {
        float damage = damageScaling.calculateDamage(Math.max(0, level));
        return Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F;
    }

    @Override
    public @Nullable Supplier<? extends ParticleOptions> particle() {
        return particle;
    }

    @FunctionalInterface
    public interface DamageScaling {
        float calculateDamage(int level);

        /**
         * Negative inputs are clamped to 0 after the finiteness check, so linear(-1, 2) at level 2
         * gives 0 + 2 × 2 = 4.
         */
        static DamageScaling linear(float base, float perLevel) {
            if (!Float.isFinite(base) || !Float.isFinite(perLevel)) {
                throw new IllegalArgumentException("Fire damage scaling values must be finite");
            }
            float safeBase = Math.max(0.0F, base);
            float safePerLevel = Math.max(0.0F, perLevel);
            return level -> safeBase + safePerLevel * level;
        }
    }

    public record Visuals(ResourceLocation primarySprite,
                          ResourceLocation alternateSprite) {
        public Visuals {
            Objects.requireNonNull(primarySprite);
            Objects.requireNonNull(alternateSprite);
        }

        /**
         * Builds block/<prefix>_0 and block/<prefix>_1 in the given namespace; prefix "blue_fire"
         * gives block/blue_fire_0 and block/blue_fire_1.
         */
        public static Visuals of(String namespace, String spritePrefix) {
            return new Visuals(new ResourceLocation(namespace, "block/" + spritePrefix + "_0"),
                    new ResourceLocation(namespace, "block/" + spritePrefix + "_1"));
        }
    }
}
