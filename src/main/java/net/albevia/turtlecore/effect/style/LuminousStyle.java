/*
 * Immutable settings for a glowing outline effect. It holds a primary RGB colour and outline
 * width, an optional secondary outer layer with an ARGB colour, see-through and fill flags, a fade
 * range, flicker for each layer, optional gradients, a heartbeat period and a negative-tint flag.
 * The shorter constructors fill in defaults and chain down to the canonical one. Its compact
 * constructor validates and normalizes every instance, so the presets and each with-style copy
 * method simply rebuild through it. The static heartbeat helper turns an age and a period into a
 * two-pulse brightness multiplier.
 */
package net.albevia.turtlecore.effect.style;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

public record LuminousStyle(int colorRgb,
                            float outlineWidth,
                            int secondaryColorArgb,
                            float secondaryOutlineWidth,
                            boolean seeThrough,
                            boolean occludedFill,
                            float fadeStart,
                            float fadeEnd,
                            float flickerStrength,
                            float flickerSpeed,
                            float secondaryFlickerStrength,
                            float secondaryFlickerSpeed,
                            @Nullable ColorGradient gradient,
                            @Nullable ColorGradient secondaryGradient,
                            float heartbeatPeriodTicks,
                            boolean negativeTint) {
    /**
     * Outline width used by the fullBody and rising presets.
     */
    public static final float DEFAULT_OUTLINE_WIDTH = 0.05f;
    /**
     * Heartbeat pulse centres and half-widths are fractions of one period. The first pulse spans
     * phase 0.02 to 0.22 and the second spans 0.22 to 0.46, so the two never overlap.
     */
    private static final float HEARTBEAT_FIRST_PULSE_CENTER = 0.12f;
    private static final float HEARTBEAT_SECOND_PULSE_CENTER = 0.34f;
    private static final float HEARTBEAT_FIRST_PULSE_WIDTH = 0.10f;
    private static final float HEARTBEAT_SECOND_PULSE_WIDTH = 0.12f;
    /**
     * Peak of the second pulse relative to the first, whose peak is 1.
     */
    private static final float HEARTBEAT_SECOND_PULSE_STRENGTH = 0.65f;

    /**
     * Defaults negativeTint to false.
     */
    public LuminousStyle(int colorRgb,
                         float outlineWidth,
                         int secondaryColorArgb,
                         float secondaryOutlineWidth,
                         boolean seeThrough,
                         boolean occludedFill,
                         float fadeStart,
                         float fadeEnd,
                         float flickerStrength,
                         float flickerSpeed,
                         float secondaryFlickerStrength,
                         float secondaryFlickerSpeed,
                         @Nullable ColorGradient gradient,
                         @Nullable ColorGradient secondaryGradient,
                         float heartbeatPeriodTicks) {
        this(colorRgb,
                outlineWidth,
                secondaryColorArgb,
                secondaryOutlineWidth,
                seeThrough,
                occludedFill,
                fadeStart,
                fadeEnd,
                flickerStrength,
                flickerSpeed,
                secondaryFlickerStrength,
                secondaryFlickerSpeed,
                gradient,
                secondaryGradient,
                heartbeatPeriodTicks,
                false);
    }

    /**
     * Defaults heartbeatPeriodTicks to 0, which heartbeat treats as a constant 1.
     */
    public LuminousStyle(int colorRgb,
                         float outlineWidth,
                         int secondaryColorArgb,
                         float secondaryOutlineWidth,
                         boolean seeThrough,
                         boolean occludedFill,
                         float fadeStart,
                         float fadeEnd,
                         float flickerStrength,
                         float flickerSpeed,
                         float secondaryFlickerStrength,
                         float secondaryFlickerSpeed,
                         @Nullable ColorGradient gradient,
                         @Nullable ColorGradient secondaryGradient) {
        this(colorRgb,
                outlineWidth,
                secondaryColorArgb,
                secondaryOutlineWidth,
                seeThrough,
                occludedFill,
                fadeStart,
                fadeEnd,
                flickerStrength,
                flickerSpeed,
                secondaryFlickerStrength,
                secondaryFlickerSpeed,
                gradient,
                secondaryGradient,
                0f);
    }

    /**
     * Leaves both gradients null, so getPrimaryGradient and getOuterGradient build fade gradients
     * instead.
     */
    public LuminousStyle(int colorRgb,
                         float outlineWidth,
                         int secondaryColorArgb,
                         float secondaryOutlineWidth,
                         boolean seeThrough,
                         boolean occludedFill,
                         float fadeStart,
                         float fadeEnd,
                         float flickerStrength,
                         float flickerSpeed,
                         float secondaryFlickerStrength,
                         float secondaryFlickerSpeed) {
        this(colorRgb,
                outlineWidth,
                secondaryColorArgb,
                secondaryOutlineWidth,
                seeThrough,
                occludedFill,
                fadeStart,
                fadeEnd,
                flickerStrength,
                flickerSpeed,
                secondaryFlickerStrength,
                secondaryFlickerSpeed,
                null,
                null);
    }

    /**
     * Sets secondary flicker strength and speed to 0.
     */
    public LuminousStyle(int colorRgb,
                         float outlineWidth,
                         int secondaryColorArgb,
                         float secondaryOutlineWidth,
                         boolean seeThrough,
                         boolean occludedFill,
                         float fadeStart,
                         float fadeEnd,
                         float flickerStrength,
                         float flickerSpeed) {
        this(colorRgb,
                outlineWidth,
                secondaryColorArgb,
                secondaryOutlineWidth,
                seeThrough,
                occludedFill,
                fadeStart,
                fadeEnd,
                flickerStrength,
                flickerSpeed,
                0f,
                0f);
    }

    /**
     * Runs for every construction path, including each copy method, so the rules here hold for
     * every instance. Any NaN or infinite float, or a negative heartbeat period, throws before
     * normalization. A heartbeat period of 0 is allowed.
     */
    public LuminousStyle {
        if (!Float.isFinite(outlineWidth)
                || !Float.isFinite(secondaryOutlineWidth)
                || !Float.isFinite(fadeStart)
                || !Float.isFinite(fadeEnd)
                || !Float.isFinite(flickerStrength)
                || !Float.isFinite(flickerSpeed)
                || !Float.isFinite(secondaryFlickerStrength)
                || !Float.isFinite(secondaryFlickerSpeed)
                || !Float.isFinite(heartbeatPeriodTicks)
                || heartbeatPeriodTicks < 0f) {
            throw new IllegalArgumentException("LuminousStyle values must be finite");
        }

        // Drops the top byte so the primary colour is pure RGB, for example 0xFF336699 becomes
        // 0x336699. The secondary colour keeps its full ARGB value.
        colorRgb &= 0xFFFFFF;
        outlineWidth = Math.max(0f, outlineWidth);
        secondaryOutlineWidth = Math.max(0f, secondaryOutlineWidth);
        fadeStart = Mth.m_14036_(fadeStart, 0f, 1f);
        // fadeEnd is bounded using the already normalized fadeStart as its lower limit, so this
        // step must stay after the fadeStart line.
        fadeEnd = Mth.m_14036_(fadeEnd, fadeStart, 1f);
        flickerStrength = Mth.m_14036_(flickerStrength, 0f, 1f);
        flickerSpeed = Math.max(0f, flickerSpeed);
        secondaryFlickerStrength = Mth.m_14036_(secondaryFlickerStrength, 0f, 1f);
        secondaryFlickerSpeed = Math.max(0f, secondaryFlickerSpeed);
    }

    /**
     * Preset that is visible through walls and filled when occluded. It has fade bounds 1 and 1,
     * no flicker and no secondary layer.
     */
    public static LuminousStyle fullBody(int colorRgb) {
        return new LuminousStyle(colorRgb, DEFAULT_OUTLINE_WIDTH, 0, 0f, true, true, 1f, 1f, 0f, 0f);
    }

    /**
     * Keeps colour, see-through, fade, primary flicker, primary gradient and heartbeat. It zeroes
     * both outline widths, clears the secondary colour, flicker and gradient, and forces
     * occludedFill on.
     */
    public LuminousStyle asNegativeTint() {
        return new LuminousStyle(colorRgb, 0f, 0, 0f, seeThrough, true,
                fadeStart, fadeEnd, flickerStrength, flickerSpeed, 0f, 0f, gradient, null,
                heartbeatPeriodTicks, true);
    }

    /**
     * A period of 0 or less yields a steady 1. Otherwise each pulse is a triangle around its
     * centre, shaped by the smoothstep x*x*(3-2x). At phase 0.12 the result is 1, and at phase
     * 0.34 it is 0.65. At phase 0.17 the first triangle is 1-0.05/0.10=0.5, which smooths to 0.5,
     * while the second is clamped to 0, so the result is 0.5.
     */
    public static float heartbeat(float ageTicks, float periodTicks) {
        if (periodTicks <= 0f) {
            return 1f;
        }

        float phase = Mth.m_14091_(ageTicks, periodTicks) / periodTicks;
        float first = Math.max(0f, 1f - Math.abs(phase - HEARTBEAT_FIRST_PULSE_CENTER) / HEARTBEAT_FIRST_PULSE_WIDTH);
        float second = Math.max(0f, 1f - Math.abs(phase - HEARTBEAT_SECOND_PULSE_CENTER) / HEARTBEAT_SECOND_PULSE_WIDTH);
        float firstPulse = first * first * (3f - 2f * first);
        float secondPulse = HEARTBEAT_SECOND_PULSE_STRENGTH * second * second * (3f - 2f * second);
        return firstPulse + secondPulse;
    }

    /**
     * Requires a finite period of at least 1 tick, which is stricter than the constructor's rule.
     * The minimum strengths are stored in the two flicker-strength slots, and both flicker speeds
     * are set to 0. A NaN strength therefore still throws in the compact constructor.
     */
    public LuminousStyle withHeartbeat(float periodTicks, float minimumPrimaryStrength, float minimumOuterStrength) {
        if (!Float.isFinite(periodTicks) || periodTicks < 1f) {
            throw new IllegalArgumentException("Invalid heartbeat period");
        }

        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, minimumPrimaryStrength, 0f,
                minimumOuterStrength, 0f, gradient, secondaryGradient, periodTicks, negativeTint);
    }

    /**
     * The solid and fade heights go into fadeStart and fadeEnd, where the compact constructor
     * bounds them. The preset is neither see-through nor filled when occluded.
     */
    public static LuminousStyle rising(int colorRgb, float solidHeight, float fadeHeight) {
        return new LuminousStyle(colorRgb, DEFAULT_OUTLINE_WIDTH, 0, 0f, false, false, solidHeight, fadeHeight, 0f, 0f);
    }

    /**
     * The ARGB colour is stored unmasked. A negative width becomes 0 in the compact constructor.
     */
    public LuminousStyle withSecondary(int colorArgb, float width) {
        return new LuminousStyle(colorRgb, outlineWidth, colorArgb, width, seeThrough, occludedFill,
                fadeStart, fadeEnd, flickerStrength, flickerSpeed, secondaryFlickerStrength,
                secondaryFlickerSpeed, gradient, secondaryGradient, heartbeatPeriodTicks, negativeTint);
    }

    /**
     * Same as visibleOnly(false): it turns off see-through and the occluded fill.
     */
    public LuminousStyle visibleOnly() {
        return visibleOnly(false);
    }

    /**
     * Turns off see-through and uses the argument as the occluded-fill flag. All other values are
     * kept.
     */
    public LuminousStyle visibleOnly(boolean filled) {
        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                false, filled, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                secondaryFlickerStrength, secondaryFlickerSpeed, gradient, secondaryGradient, heartbeatPeriodTicks, negativeTint);
    }

    /**
     * The strength is bounded and a negative speed becomes 0 by the compact constructor.
     */
    public LuminousStyle withFlicker(float strength, float speed) {
        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, strength, speed,
                secondaryFlickerStrength, secondaryFlickerSpeed, gradient, secondaryGradient,
                heartbeatPeriodTicks, negativeTint);
    }

    public LuminousStyle withSecondaryFlicker(float strength, float speed) {
        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                strength, speed, gradient, secondaryGradient, heartbeatPeriodTicks, negativeTint);
    }

    /**
     * A negative width is raised to 0 by the compact constructor.
     */
    public LuminousStyle withOutlineWidth(float width) {
        return new LuminousStyle(colorRgb, width, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                secondaryFlickerStrength, secondaryFlickerSpeed, gradient, secondaryGradient,
                heartbeatPeriodTicks, negativeTint);
    }

    /**
     * Zeroes the primary outline width and disables the occluded fill, leaving only the secondary
     * layer.
     */
    public LuminousStyle outerOnly() {
        return new LuminousStyle(colorRgb, 0f, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, false, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                secondaryFlickerStrength, secondaryFlickerSpeed, gradient, secondaryGradient,
                heartbeatPeriodTicks, negativeTint);
    }

    /**
     * The parameter shadows the field, so the argument replaces the primary gradient while
     * secondaryGradient is kept.
     */
    public LuminousStyle withGradient(@Nullable ColorGradient gradient) {
        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                secondaryFlickerStrength, secondaryFlickerSpeed, gradient, secondaryGradient,
                heartbeatPeriodTicks, negativeTint);
    }

    /**
     * this.gradient is written out explicitly because the parameter shadows the field. It keeps
     * the primary gradient and replaces only the secondary one.
     */
    public LuminousStyle withSecondaryGradient(@Nullable ColorGradient gradient) {
        return new LuminousStyle(colorRgb, outlineWidth, secondaryColorArgb, secondaryOutlineWidth,
                seeThrough, occludedFill, fadeStart, fadeEnd, flickerStrength, flickerSpeed,
                secondaryFlickerStrength, secondaryFlickerSpeed, this.gradient, gradient,
                heartbeatPeriodTicks, negativeTint);
    }

    /**
     * When no explicit gradient is set, builds one with ColorGradient.fade from the RGB colour and
     * the fade bounds.
     */
    public ColorGradient getPrimaryGradient() {
        return gradient != null ? gradient : ColorGradient.fade(colorRgb, fadeStart, fadeEnd);
    }

    /**
     * The fallback masks the secondary ARGB colour down to RGB and uses the same fade bounds as
     * the primary layer.
     */
    public ColorGradient getOuterGradient() {
        return secondaryGradient != null
                ? secondaryGradient
                : ColorGradient.fade(secondaryColorArgb & 0xFFFFFF, fadeStart, fadeEnd);
    }
}
