/*
 * Wraps a consumer and lowers each vertex's alpha by where its y lies in the band from bottomY to
 * bottomY + height, with a smoothstep between the fadeStart and fadeEnd fractions. The y from the
 * position call is stored and used by the next colour call. Each vertex must therefore send its
 * position before its colour; a colour sent first uses the previous vertex's y, or 0 before any
 * position.
 */
package net.albevia.turtlecore.client.renderer.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

import org.jetbrains.annotations.NotNull;

public final class VerticalFadeVertexConsumer extends VertexConsumerWrapper {
    private final double bottomY;
    private final double height;
    private final float fadeStart;
    private final float fadeEnd;
    private double vertexY;

    public VerticalFadeVertexConsumer(VertexConsumer parent, double bottomY, double height, float fadeStart, float fadeEnd) {
        super(parent);
        if (!Double.isFinite(bottomY) || !Double.isFinite(height) || !Float.isFinite(fadeStart) || !Float.isFinite(fadeEnd)) {
            throw new IllegalArgumentException("Vertical fade bounds must be finite");
        }
        this.bottomY = bottomY;
        // Height is floored at 0.001 so the division in sampleOpacity never uses zero or a
        // negative value.
        this.height = Math.max(height, 0.001D);
        this.fadeStart = fadeStart;
        this.fadeEnd = fadeEnd;
    }

    @Override
    public @NotNull VertexConsumer m_5483_(double x, double y, double z) {
        this.vertexY = y;
        parent.m_5483_(x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        parent.m_6122_(red, green, blue, Math.round(alpha * sampleOpacity(this.vertexY)));
        return this;
    }

    private float sampleOpacity(double y) {
        float t = (float) ((y - this.bottomY) / this.height);
        // Example: fadeStart 0.5, fadeEnd 1 and t 0.75 give smooth 0.5 and opacity 1 - 0.5 = 0.5,
        // so alpha 200 becomes 100. If fadeEnd is not above fadeStart, the fade is a hard cut at
        // fadeStart.
        if (t <= this.fadeStart || (this.fadeEnd >= 1.0F && this.fadeStart >= 1.0F)) {
            return 1.0F;
        }
        if (t >= this.fadeEnd) {
            return 0.0F;
        }
        float span = Math.max(0.001F, this.fadeEnd - this.fadeStart);
        float smooth = Mth.m_14036_((t - this.fadeStart) / span, 0.0F, 1.0F);
        return 1.0F - (smooth * smooth * (3.0F - 2.0F * smooth));
    }
}
