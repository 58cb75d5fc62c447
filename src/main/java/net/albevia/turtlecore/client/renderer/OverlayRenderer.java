/*
 * Draws fullscreen overlays into a GuiGraphics frame. renderTint writes a colour into the shader's
 * "TintColor" entry and then hands off to renderShader, which draws one screen-covering quad
 * through that shader. renderTexture stretches a texture over the screen at a chosen opacity. Both
 * drawing paths turn depth testing and depth writes off and blending on before drawing, then reset
 * those flags in a finally block.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.joml.Matrix4f;

/**
 * Shared rendering helpers for fullscreen overlays such as tint shaders and texture-based screen effects.
 */
public final class OverlayRenderer {
    /**
     * Shared by all callers and null until setTintShader is called, which is why the getter is
     * nullable and renderTint accepts null.
     */
    private static ShaderInstance tintShader;

    @Nullable
    public static ShaderInstance getTintShader() {
        return tintShader;
    }

    public static void setTintShader(ShaderInstance shader) {
        tintShader = shader;
    }

    /**
     * Applies a solid colour tint using the provided {@link ShaderInstance}.
     *
     * @param guiGraphics  the current frame graphics context
     * @param shader       shader to apply (no-op if {@code null})
     * @param colorArgb    packed ARGB color (bitwise: {@code 0xAARRGGBB})
     */
    public static void renderTint(GuiGraphics guiGraphics, @Nullable ShaderInstance shader, int colorArgb) {
        // A null shader makes the whole call a no-op, so callers can pass getTintShader() without
        // checking it first.
        if (shader == null) {
            return;
        }

        // Only a shader with a "TintColor" entry gets the colour; otherwise the quad is still
        // drawn without setting one. Each component is divided by 255.0F, so 255 becomes 1.0 and
        // 0x80 about 0.502.
        if (shader.m_173348_("TintColor") != null) {
            shader.m_173348_("TintColor").m_5805_(
                    FastColor.ARGB32.m_13665_(colorArgb) / 255.0F,
                    FastColor.ARGB32.m_13667_(colorArgb) / 255.0F,
                    FastColor.ARGB32.m_13669_(colorArgb) / 255.0F,
                    FastColor.ARGB32.m_13655_(colorArgb) / 255.0F
            );
        }

        renderShader(guiGraphics, shader);
    }

    /**
     * Renders a fullscreen texture at full opacity.
     */
    public static void renderTexture(GuiGraphics guiGraphics, ResourceLocation texture) {
        renderTexture(guiGraphics, texture, 1.0F);
    }

    /**
     * Renders a fullscreen texture with a variable alpha value.
     */
    public static void renderTexture(GuiGraphics guiGraphics, ResourceLocation texture, float opacity) {
        // With depth testing and depth writes off, the overlay draws over everything already on
        // screen and does not block later draws.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);

        try {
            guiGraphics.m_280163_(texture,
                    0, 0,
                    0.0F, 0.0F,
                    guiGraphics.m_280182_(),
                    guiGraphics.m_280206_(),
                    guiGraphics.m_280182_(),
                    guiGraphics.m_280206_()
            );
        } finally {
            // Runs even if the blit throws, so later draws are not left faded, blended or without
            // depth testing.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Draws the provided shader across the entire screen.
     */
    public static void renderShader(GuiGraphics guiGraphics, ShaderInstance shader) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            // The shader colour is forced to white so a colour left by an earlier caller does not
            // carry into this quad.
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            Matrix4f poseMatrix = guiGraphics.m_280168_().m_85850_().m_252922_();
            Tesselator tesselator = Tesselator.m_85913_();
            BufferBuilder bufferBuilder = tesselator.m_85915_();

            // Corners go (0,H), (W,H), (W,0), (0,0) with UVs spanning 0 to 1, where W and H are
            // the m_280182_ and m_280206_ extents; each position passes through the current pose
            // matrix at z -90.
            bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            bufferBuilder.m_252986_(poseMatrix, 0.0F, guiGraphics.m_280206_(), -90.0F)
                    .m_7421_(0.0F, 1.0F)
                    .m_5752_();
            bufferBuilder.m_252986_(poseMatrix, guiGraphics.m_280182_(), guiGraphics.m_280206_(), -90.0F)
                    .m_7421_(1.0F, 1.0F)
                    .m_5752_();
            bufferBuilder.m_252986_(poseMatrix, guiGraphics.m_280182_(), 0.0F, -90.0F)
                    .m_7421_(1.0F, 0.0F)
                    .m_5752_();
            bufferBuilder.m_252986_(poseMatrix, 0.0F, 0.0F, -90.0F)
                    .m_7421_(0.0F, 0.0F)
                    .m_5752_();

            // Must follow all four vertices and come before the finally block resets the flags.
            tesselator.m_85914_();
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Smoothstep 3t²−2t³: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5, 1 gives 1. Input is not
     * clamped, so 2 gives -4.
     */
    public static float ease(float inputValue) {
        return inputValue * inputValue * (3.0F - 2.0F * inputValue);
    }
}
