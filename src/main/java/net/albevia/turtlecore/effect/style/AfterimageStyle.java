/*
 * Immutable afterimage trail settings, normalised on construction: alpha is clamped to 0..1,
 * maxSamples to 1..32, sampleLifetimeTicks to at least 1 and minimumSampleDistance to at least
 * 0.01.
 */
package net.albevia.turtlecore.effect.style;

import net.minecraft.util.Mth;

public record AfterimageStyle(float alpha, int maxSamples, float sampleLifetimeTicks, float minimumSampleDistance) {
    public AfterimageStyle {
        // Non-finite values are rejected first, because clamping would let NaN pass through.
        if (!Float.isFinite(alpha) || !Float.isFinite(sampleLifetimeTicks) || !Float.isFinite(minimumSampleDistance)) {
            throw new IllegalArgumentException("AfterimageStyle values must be finite");
        }
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        maxSamples = Mth.m_14045_(maxSamples, 1, 32);
        sampleLifetimeTicks = Math.max(1.0F, sampleLifetimeTicks);
        minimumSampleDistance = Math.max(0.01F, minimumSampleDistance);
    }

    public static AfterimageStyle defaultStyle() {
        return new AfterimageStyle(0.55F, 7, 6.0F, 0.2F);
    }
}
