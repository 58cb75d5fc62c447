/*
 * An immutable point light made of a position, an emission and a falloff radius, with all three
 * checked when it is constructed. Brightness falls linearly from full at the center to zero at the
 * radius. isVisiblyDifferent decides whether a new sample differs enough from an older one to be
 * worth acting on.
 */
package net.albevia.turtlecore.light.client;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.light.LightEmission;

public record LightSample(Vec3 position, LightEmission emission, double radius) {
    public static final double MAX_RADIUS_BLOCKS = 32.0;

    /**
     * A squared threshold: 0.01 means a move of more than 0.1 blocks.
     */
    private static final double MIN_POSITION_CHANGE_SQUARED = 0.01;
    private static final double MIN_EMISSION_CHANGE = 1.0 / 16.0;

    /**
     * Rejects null parts, non-finite coordinates or radius, and a radius outside (0, 32].
     */
    public LightSample {
        if (position == null || emission == null || !isFinite(position)
                || !Double.isFinite(radius) || radius <= 0.0 || radius > MAX_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("Invalid light position/brightness/radius");
        }
    }

    public LightSample(Vec3 position, double brightness, double radius) {
        this(position, LightEmission.white(brightness), radius);
    }

    public double getBrightness() {
        return emission.getBrightness();
    }

    /**
     * Scales the emission so its color is kept; from brightness 8, value 4 scales by 0.5. A zero
     * brightness cannot be scaled, so it becomes white light instead.
     */
    public LightSample withBrightness(double value) {
        LightEmission next = getBrightness() == 0.0
                ? LightEmission.white(value) : emission.scale(value / getBrightness());
        return new LightSample(position, next, radius);
    }

    public LightSample withEmission(LightEmission value) {
        return new LightSample(position, value, radius);
    }

    public double sampleBrightness(double x, double y, double z) {
        double dx = x - position.f_82479_;
        double dy = y - position.f_82480_;
        double dz = z - position.f_82481_;
        double squared = dx * dx + dy * dy + dz * dz;
        // At or beyond the radius the result is 0, and the square root is skipped. Inside,
        // brightness 12 with radius 8 at distance 4 gives 12 * (1 - 0.5) = 6.
        if (squared >= radius * radius) return 0.0;
        double distance = Math.sqrt(squared);
        return getBrightness() * (1.0 - distance / radius);
    }

    /**
     * Any radius change counts, since radii are compared exactly. So does a switch between colored
     * and white, even when the emission difference is below 1/16.
     */
    public boolean isVisiblyDifferent(@Nullable LightSample other) {
        return other == null
                || position.m_82557_(other.position) > MIN_POSITION_CHANGE_SQUARED
                || emission.isColored() != other.emission.isColored()
                || emission.difference(other.emission) >= MIN_EMISSION_CHANGE
                || radius != other.radius;
    }

    private static boolean isFinite(Vec3 position) {
        return Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }
}
