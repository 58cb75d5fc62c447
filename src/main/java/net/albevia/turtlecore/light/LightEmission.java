/*
 * Immutable RGB light amount with each channel clamped to 0..15; non-finite channels are rejected.
 * Values are built from a brightness and a packed colour by of, combined with max, scale and lerp,
 * compared with difference, and turned back into a packed colour by getColorRgb, which normalises
 * by the brightest channel.
 */
package net.albevia.turtlecore.light;

import net.albevia.turtlecore.data.json.JsonValues;

/** A 0..15 RGB light emission. */
public record LightEmission(double red, double green, double blue) {
    public static final double MAX_BRIGHTNESS = 15.0D;
    private static final double COLOR_DIFFERENCE_EPSILON = 1.0D / (1000.0D * 1000.0D);
    public static final LightEmission DARK = new LightEmission(0, 0, 0);

    /**
     * Non-finite values throw rather than clamp, since Math.max and Math.min would pass NaN
     * through; finite values are clamped, so 20 becomes 15 and -3 becomes 0.
     */
    public LightEmission {
        if (!Double.isFinite(red) || !Double.isFinite(green) || !Double.isFinite(blue)) {
            throw new IllegalArgumentException("Non-finite light color");
        }
        red = clamp(red);
        green = clamp(green);
        blue = clamp(blue);
    }

    public static LightEmission white(double brightness) {
        return brightness == 0.0D ? DARK : new LightEmission(brightness, brightness, brightness);
    }

    /** Scales the brightness by each RGB channel of the packed colour. */
    public static LightEmission of(double brightness, int rgb) {
        // Example: brightness 12 with 0xFF8000 gives red 12, green 12*128/255 ≈ 6.02, blue 0; a
        // result above 15 is clamped by the constructor.
        return new LightEmission(
                brightness * ((rgb >> 16) & 0xFF) / 255.0D,
                brightness * ((rgb >> 8) & 0xFF) / 255.0D,
                brightness * (rgb & 0xFF) / 255.0D);
    }

    public double getBrightness() {
        return Math.max(red, Math.max(green, blue));
    }

    public boolean isColored() {
        return Math.abs(red - green) > COLOR_DIFFERENCE_EPSILON
                || Math.abs(red - blue) > COLOR_DIFFERENCE_EPSILON;
    }

    /**
     * Returns an existing instance when one emission is at least as bright in every channel, so no
     * new record is allocated.
     */
    public LightEmission max(LightEmission other) {
        if (red >= other.red && green >= other.green && blue >= other.blue) return this;
        if (red <= other.red && green <= other.green && blue <= other.blue) return other;
        return new LightEmission(Math.max(red, other.red), Math.max(green, other.green), Math.max(blue, other.blue));
    }

    public LightEmission scale(double factor) {
        if (factor == 1.0D) return this;
        if (factor == 0.0D) return DARK;
        return new LightEmission(red * factor, green * factor, blue * factor);
    }

    /**
     * progress is not clamped; values outside 0..1 extrapolate, but the constructor still clamps
     * each channel to 0..15.
     */
    public LightEmission lerp(LightEmission target, double progress) {
        return new LightEmission(
                red + (target.red - red) * progress,
                green + (target.green - green) * progress,
                blue + (target.blue - blue) * progress);
    }

    /** Returns the largest component difference. */
    public double difference(LightEmission other) {
        return Math.max(Math.abs(red - other.red), Math.max(
                Math.abs(green - other.green), Math.abs(blue - other.blue)));
    }

    /**
     * Scales so that the brightest channel becomes 255: (12, 6, 0) gives 0xFF8000, since 6/12*255
     * = 127.5 rounds to 128. A dark emission returns 0 to avoid dividing by zero.
     */
    public int getColorRgb() {
        double max = getBrightness();
        if (max == 0.0D) return 0;
        return ((int) Math.round(red / max * 255.0D) << 16)
                | ((int) Math.round(green / max * 255.0D) << 8)
                | (int) Math.round(blue / max * 255.0D);
    }

    public static int parseColor(String color) {
        return JsonValues.parseColor(color);
    }

    public static boolean isValidBrightness(double value) {
        return Double.isFinite(value) && value >= 0.0D && value <= MAX_BRIGHTNESS;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(MAX_BRIGHTNESS, value));
    }
}
