/*
 * Ring offsets are computed once in the constructor and reused on every call. forEachSurface turns
 * each sample into a block column and searches a vertical window clamped to the world's build
 * bounds. When it finds a surface, it passes the spot just above it to a SurfaceConsumer. spawn
 * emits one particle per reported spot, and columns with no surface in the window are skipped.
 */
package net.albevia.turtlecore.particle;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

/**
 * Samples evenly spaced points on a horizontal ring and finds the surface
 * block at each point within a vertical search range.
 */
public final class TerrainParticleRing {
    private final int radius;
    private final int heightRange;
    /**
     * Parallel arrays: index i holds the X and Z offset of sample i from the middle of the center
     * block.
     */
    private final double[] xOffsets;
    private final double[] zOffsets;

    public TerrainParticleRing(int radius) {
        // Defaults to eight samples per block of radius and a height range equal to the radius.
        // For example, radius 4 gives 32 points searched 4 blocks up and down. A negative radius
        // fails in defaultSamples before the main check runs.
        this(radius, defaultSamples(radius), radius);
    }

    public TerrainParticleRing(final int radius, final int samples, final int heightRange) {
        if (radius < 0 || samples < 0 || heightRange < 0) {
            throw new IllegalArgumentException("Ring radius, sample count and height range must be nonnegative");
        }
        this.radius = radius;
        this.heightRange = heightRange;
        this.xOffsets = new double[samples];
        this.zOffsets = new double[samples];
        for (int sample = 0; sample < samples; ++sample) {
            // With 8 samples, sample 2 sits at pi/2, which gives an X offset of about 0 and a Z
            // offset of radius.
            final double angle = 2.0D * Math.PI * sample / samples;
            this.xOffsets[sample] = Math.cos(angle) * radius;
            this.zOffsets[sample] = Math.sin(angle) * radius;
        }
    }

    public int radius() {
        return this.radius;
    }

    public void forEachSurface(
            final BlockGetter world,
            final BlockPos center,
            final SurfaceConsumer consumer) {
        Objects.requireNonNull(consumer);
        final var search = new BlockPos.MutableBlockPos();
        // Long arithmetic keeps the center Y plus or minus heightRange from overflowing before it
        // is clamped.
        final int minSurfaceY = (int) Math.max(
                (long) center.m_123342_() - this.heightRange,
                world.m_141937_());
        final int maxSurfaceY = (int) Math.min(
                (long) center.m_123342_() + this.heightRange,
                (long) world.m_151558_() - 1L);
        // The window is empty when the center lies beyond the bounds by more than heightRange. For
        // example, Y 400 with range 5 and m_151558_ at 320 gives 395 > 319.
        if (minSurfaceY > maxSurfaceY) {
            return;
        }
        for (int sample = 0; sample < this.xOffsets.length; ++sample) {
            // The 0.5 shift measures offsets from the middle of the center block rather than its
            // corner.
            final double x = center.m_123341_() + 0.5D + this.xOffsets[sample];
            final double z = center.m_123343_() + 0.5D + this.zOffsets[sample];
            final int blockX = Mth.m_14107_(x);
            final int blockZ = Mth.m_14107_(z);
            int surfaceY = Integer.MIN_VALUE;
            // Search downward from the center height first, then upward.
            for (long y = Math.min(center.m_123342_(), maxSurfaceY); y >= minSurfaceY; --y) {
                if (isSurface(world, search, blockX, (int) y, blockZ)) {
                    surfaceY = (int) y + 1;
                    break;
                }
            }
            if (surfaceY == Integer.MIN_VALUE) {
                // Starting one row above the center skips the rows the downward pass already
                // checked.
                for (long y = Math.max(center.m_123342_() + 1L, minSurfaceY); y <= maxSurfaceY; ++y) {
                    if (isSurface(world, search, blockX, (int) y, blockZ)) {
                        surfaceY = (int) y + 1;
                        break;
                    }
                }
            }
            if (surfaceY != Integer.MIN_VALUE) {
                // Y is the block above the surface, while X and Z keep their fractional ring
                // position.
                consumer.accept(x, surfaceY, z);
            }
        }
    }

    public void spawn(
            final Level level,
            final BlockPos center,
            final ParticleOptions particle,
            final double xSpeed,
            final double ySpeed,
            final double zSpeed) {
        Objects.requireNonNull(particle);
        // NaN or infinite speeds are rejected before any search runs.
        if (!Double.isFinite(xSpeed)
                || !Double.isFinite(ySpeed)
                || !Double.isFinite(zSpeed)) {
            throw new IllegalArgumentException("Particle velocity must be finite");
        }
        this.forEachSurface(level, center, (x, y, z) -> {
            // Server levels get m_8767_ with count 0 and scale 1.0; any other level uses its own
            // m_7106_.
            if (level instanceof ServerLevel server) {
                server.m_8767_(
                        particle,
                        x,
                        y,
                        z,
                        0,
                        xSpeed,
                        ySpeed,
                        zSpeed,
                        1.0D);
            } else {
                level.m_7106_(
                        particle,
                        x,
                        y,
                        z,
                        xSpeed,
                        ySpeed,
                        zSpeed);
            }
        });
    }

    private static int defaultSamples(final int radius) {
        // The cap at Integer.MAX_VALUE / 8 keeps radius * 8 from overflowing.
        if (radius < 0 || radius > Integer.MAX_VALUE / 8) {
            throw new IllegalArgumentException("Invalid ring radius");
        }
        return radius * 8;
    }

    private static boolean isSurface(
            final BlockGetter world,
            final BlockPos.MutableBlockPos search,
            final int x,
            final int y,
            final int z) {
        // A block counts as surface when m_280296_ holds for it and either it is on the top
        // buildable row or the block above fails the test. The top-row case short-circuits, so
        // nothing above the build limit is read.
        return world.m_8055_(search.m_122178_(x, y, z)).m_280296_()
                && (y == world.m_151558_() - 1
                || !world.m_8055_(search.m_122178_(x, y + 1, z)).m_280296_());
    }

    @FunctionalInterface
    public interface SurfaceConsumer {
        void accept(double x, int y, double z);
    }
}
