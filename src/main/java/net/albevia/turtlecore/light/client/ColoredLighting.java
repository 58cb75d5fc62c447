/*
 * Builds a 16 by 16 colored light palette from the lightmap image and decides when vertex
 * consumers and buffer sources get wrapped in ColoredLightVertexConsumer. capturePalette is
 * throttled, and it swaps in a fresh palette array only when some channel moves past a threshold,
 * then invalidates dynamic light colors. wrapBuffers gets an inverse pose matrix, either by
 * inverting the pose stack itself or from the caller, and returns a source that wraps only render
 * types with a lightmap UV element that also pass isLit. All wrapping is skipped while the
 * lighting module is off or GPU lighting is active.
 */
package net.albevia.turtlecore.light.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.renderer.RenderTypeTextureResolver;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Matrix4f;

/** Mixed colored light: combines static block lights and dynamic client lights. */
public final class ColoredLighting {
    /**
     * Palette scans run at most once per 100 ms.
     */
    private static final long PALETTE_REFRESH_INTERVAL_MILLIS = 100;
    /**
     * Threshold on the largest single channel change, in 0 to 1 units, so about 5 of 255 steps.
     */
    private static final float MIN_PALETTE_CHANGE = 0.02F;

    public static volatile boolean enabled = true;
    public static boolean inWorld;

    /**
     * Holds 768 floats, one RGB triple for each of the 256 sky and block pairs, at (sky * 16 +
     * block) * 3 + c. It is replaced whole, never edited, so a consumer built in wrap keeps the
     * array it was given.
     */
    private static volatile float[] palette = initialPalette();
    private static long lastPaletteTimeMillis;
    /**
     * Weak keys let render types be collected; the map caches the result of hasLightmap per type.
     */
    private static final Map<RenderType, Boolean> LIT_TYPES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Zeroing the timestamp lets the next capture scan without waiting for the interval.
     */
    public static void reset() {
        inWorld = false;
        palette = initialPalette();
        lastPaletteTimeMillis = 0L;
        LIT_TYPES.clear();
    }

    public static void capturePalette(NativeImage pixels) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return;
        }
        if (GpuLighting.isActive()) {
            return;
        }
        // Uses the monotonic clock, so wall-clock changes cannot stall or speed up throttling.
        long nowMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        if (nowMillis - lastPaletteTimeMillis < PALETTE_REFRESH_INTERVAL_MILLIS) {
            return;
        }
        // Set before the scan, so an unchanged palette still waits a full interval before the next
        // scan.
        lastPaletteTimeMillis = nowMillis;

        float[] next = new float[768];
        float delta = 0.0F;
        float[] previousPalette = palette;
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                // Column is the block light level and row is the sky light level.
                int colorAbgr = pixels.m_84985_(block, sky);
                int index = (sky * 16 + block) * 3;
                for (int c = 0; c < 3; c++) {
                    // The pixel is ABGR, so shifts of 0, 8 and 16 give red, green and blue. For
                    // 0xFF3366CC that is 0.8, 0.4 and 0.2.
                    next[index + c] = ((colorAbgr >> (c * 8)) & 0xFF) / 255.0F;
                    // Keeps the largest difference of any one channel, not a sum.
                    delta = Math.max(delta, Math.abs(next[index + c] - previousPalette[index + c]));
                }
            }
        }

        if (delta > MIN_PALETTE_CHANGE) {
            palette = next;
            lastPaletteTimeMillis = nowMillis;
            DynamicLighting.invalidateColors();
        }
    }

    public static boolean hasColor() {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return false;
        }
        return DynamicLighting.getSnapshot().hasColor() || !PlacedLighting.getField().isEmpty();
    }

    public static boolean hasColorInSection(int x, int y, int z) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return false;
        }
        BlockLightField blockLightField = PlacedLighting.getField();
        // Section coordinates are tested against the field's half-open box, from x up to but not
        // including x + sx, and likewise on y and z.
        return DynamicLighting.getSnapshot().hasColorInSection(x, y, z)
                || (!blockLightField.isEmpty()
                && x >= blockLightField.x && x < blockLightField.x + blockLightField.sx
                && y >= blockLightField.y && y < blockLightField.y + blockLightField.sy
                && z >= blockLightField.z && z < blockLightField.z + blockLightField.sz);
    }

    /**
     * Interpolates from base to full by channelFraction, then divides by full and clamps to 0 to
     * 1. With base 0.2, full 0.8 and fraction 0.5 the result is 0.5 / 0.8 = 0.625. When full is
     * not above base or not positive it returns 1, which also avoids dividing by zero.
     */
    public static float getMultiplier(float base, float full, double channelFraction) {
        if (full <= base || full <= 0.0F) {
            return 1.0F;
        }
        return (float) Math.max(0.0D, Math.min(1.0D, (base + (full - base) * channelFraction) / full));
    }

    public static VertexConsumer wrap(VertexConsumer vertexConsumer, BlockAndTintGetter level,
                                      Matrix4f inverse, Vec3 offset) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return vertexConsumer;
        }
        LightSnapshot snapshot = DynamicLighting.getSnapshot();
        // The instanceof test stops a consumer from being wrapped twice.
        if (!GpuLighting.isActive()
                && (enabled || !PlacedLighting.getField().isEmpty())
                && hasColor()
                && !(vertexConsumer instanceof ColoredLightVertexConsumer)) {
            return new ColoredLightVertexConsumer(vertexConsumer, level, snapshot,
                    inverse, offset, palette);
        }
        return vertexConsumer;
    }

    public static MultiBufferSource wrapBuffers(MultiBufferSource bufferSource, BlockAndTintGetter level,
                                                PoseStack poseStack, Vec3 offset) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return bufferSource;
        }
        // Same gate as the overload, checked first so no matrix is inverted when nothing would be
        // wrapped.
        if (GpuLighting.isActive() || (!enabled && PlacedLighting.getField().isEmpty()) || !hasColor()) {
            return bufferSource;
        }
        // Inverts a copy, leaving the pose stack's matrix unchanged.
        Matrix4f inverse = new Matrix4f(poseStack.m_85850_().m_252922_()).invert();
        return wrapBuffers(bufferSource, level, inverse, offset);
    }

    public static MultiBufferSource wrapBuffers(MultiBufferSource bufferSource, BlockAndTintGetter level,
                                                Matrix4f inverse, Vec3 offset) {
        if (!CoreModules.isEnabled(CoreModule.LIGHTING)) {
            return bufferSource;
        }
        if (GpuLighting.isActive() || (!enabled && PlacedLighting.getField().isEmpty()) || !hasColor()) {
            return bufferSource;
        }
        return renderType -> {
            VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);
            // Only types whose format carries lightmap coordinates are wrapped, and the check runs
            // once per type.
            boolean litFormat = LIT_TYPES.computeIfAbsent(renderType, ColoredLighting::hasLightmap);
            return litFormat && isLit(renderType) ? wrap(vertexConsumer, level, inverse, offset) : vertexConsumer;
        };
    }

    private static boolean isLit(RenderType renderType) {
        // Glint and emissive types are never recolored.
        return !renderType.m_5492_() && !RenderTypeTextureResolver.isGlint(renderType)
                && !RenderTypeTextureResolver.isEmissive(renderType);
    }

    private static boolean hasLightmap(RenderType renderType) {
        boolean lit = false;
        for (var element : renderType.m_110508_().m_86023_()) {
            // A UV element with index 2 carries the lightmap coordinates.
            if (element.m_86048_() == VertexFormatElement.Usage.UV && element.m_86049_() == 2) {
                lit = true;
                break;
            }
        }
        return lit;
    }

    private static float[] initialPalette() {
        float[] values = new float[768];
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                for (int c = 0; c < 3; c++) {
                    // Starts as a grey ramp on the brighter of the two levels: 0.04 at level 0,
                    // 0.36 at level 5 and 1.0 at level 15.
                    values[(sky * 16 + block) * 3 + c] = 0.04F + 0.96F * Math.max(sky, block) / 15.0F;
                }
            }
        }
        return values;
    }
}
