/*
 * Describes how a light source of type T reports brightness, colour, water sensitivity, tracking
 * radius and position; only getBrightness must be implemented. By default sampleEmission ignores
 * water, time and seed and feeds getBrightness and getColorRgb into LightEmission.of.
 */
package net.albevia.turtlecore.light;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** A dynamic light provider. */
@FunctionalInterface
public interface DynamicLightProvider<T> {
    double DEFAULT_RADIUS_BLOCKS = 7.75D;

    double getBrightness(T source);

    default int getColorRgb(T source) {
        return 0xFFFFFF;
    }

    /** Provide time/seed for variable or sourced emission. */
    default LightEmission sampleEmission(T source, boolean submerged, double nowSeconds, long animationSeed) {
        return LightEmission.of(getBrightness(source), getColorRgb(source));
    }

    default boolean isWaterSensitive(T source) {
        return false;
    }

    /** Tracking-eligibility radius in blocks. */
    default double getRadiusBlocks(T source) {
        return DEFAULT_RADIUS_BLOCKS;
    }

    default Vec3 getPosition(T source, float partialTick) {
        if (source instanceof Entity entity) {
            return entity.m_20299_(partialTick);
        }
        if (source instanceof BlockEntity blockEntity) {
            return Vec3.m_82512_(blockEntity.m_58899_());
        }
        // Sources that are neither an Entity nor a BlockEntity have no default position, so their
        // providers must override this or the call throws.
        throw new IllegalArgumentException("Provide a position for this source type");
    }
}
