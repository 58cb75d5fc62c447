package net.albevia.turtlecore.light;

import java.util.Objects;

/**
 * Configurable source emission.
 *
 *<p>Brightness is ``0..15`` and color is packed as 0xRRGGBB. ``flicker`` applies
 * the flame modulation, and ``water`` restricts emission to dry or submerged
 * sources.</p>
 */
public record LightProfile(double brightness, int color, Water water, boolean flicker) {
    public enum Water {
        /** Emit in air and underwater. */
        ANY,
        /** Emit only outside water. */
        DRY,
        /** Emit only while underwater. */
        SUBMERGED
    }

    private static final double FLAME_BASE_BRIGHTNESS = 0.96D;
    private static final double FLAME_LOW_AMPLITUDE = 0.025D;
    private static final double FLAME_HIGH_AMPLITUDE = 0.015D;
    private static final double FLAME_LOW_FREQUENCY = 2.1D;
    private static final double FLAME_HIGH_FREQUENCY = 3.7D;
    private static final double FLAME_SEED_PHASE_STEP = 0.013D;
    private static final double FLAME_PHASE_RATIO = 1.7D;

    /**
     * Emits in any water state without flicker.
     */
    public static final LightProfile DARK = new LightProfile(0.0D, 0xFFFFFF);

    /** A source that emits regardless of water. */
    public LightProfile(double brightness, int color) {
        this(brightness, color, Water.ANY, false);
    }

    /**
     * Brightness must be finite and within 0..15 or construction throws; color is not checked, and
     * only its low 24 bits reach LightEmission.of.
     */
    public LightProfile {
        if (!LightEmission.isValidBrightness(brightness)) {
            throw new IllegalArgumentException("Brightness must be 0..15");
        }
        Objects.requireNonNull(water);
    }

    public LightEmission sample(boolean submerged, double seconds, long seed) {
        // DRY sources go dark underwater and SUBMERGED sources go dark in air, before any flicker
        // is applied.
        if (water == Water.DRY && submerged || water == Water.SUBMERGED && !submerged) return LightEmission.DARK;
        double flickered = brightness * (flicker ? flame(seconds, seed) : 1.0D);
        return LightEmission.of(flickered, color);
    }

    /** Two-frequency flame modulation. */
    public static double flame(double seconds, long seed) {
        // Only the low 16 bits of the seed shift the phase, so seeds equal in those bits flicker
        // identically; the result stays within 0.92..1.00.
        double phase = (seed & 0xFFFFL) * FLAME_SEED_PHASE_STEP;
        return FLAME_BASE_BRIGHTNESS
                + FLAME_LOW_AMPLITUDE * Math.sin(seconds * FLAME_LOW_FREQUENCY + phase)
                + FLAME_HIGH_AMPLITUDE * Math.sin(seconds * FLAME_HIGH_FREQUENCY + phase * FLAME_PHASE_RATIO);
    }

    /** Smooth loop between two brightness values. */
    public static double breathing(double seconds, double minimum, double maximum, double durationSeconds) {
        // Bounds given in either order work; at seconds = 0 the value is the midpoint, e.g. 4 and
        // 10 give 7, peaking at 10 a quarter period later.
        double lower = Math.min(minimum, maximum);
        double upper = Math.max(minimum, maximum);
        return lower + (upper - lower)
                * (0.5D + 0.5D * Math.sin(seconds
                * 2.0D * Math.PI / durationSeconds));
    }

    /**
     * Smooth low-frequency brightness flicker.
     *
     * @param seconds animation time in seconds
     * @param brightness base brightness
     * @param strength fraction of brightness removed at full noise
     * @param speed noise steps per second
     */
    public static double flickering(double seconds, double brightness, double strength, double speed) {
        double time = seconds * speed;
        long step = (long) Math.floor(time);
        double blend = time - step;
        // Smoothstep easing so the blend between neighbouring noise steps has no slope jumps at
        // integer steps.
        blend = blend * blend * (3.0D - 2.0D * blend);
        double noise = noise(step) * (1.0D - blend) + noise(step + 1) * blend;
        // Noise in 0..1 keeps the result between brightness * (1 - strength) and brightness, e.g.
        // 10 with strength 0.3 gives 7..10.
        return brightness * (1.0D - strength * noise);
    }

    /** splitmix64-style hash noise. Value stays in the range 0..1. */
    private static double noise(long step) {
        long value = (step + -7046029254386353131L) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        // Keeps the top 53 bits, which a double holds exactly, so the result is below 1.
        return ((value ^ (value >>> 31)) >>> 11)
                * (1.0D / Math.pow(2.0D, 53.0D));
    }
}
