/*
 * Renders the fury ring as one full-bright square quad with corners at minus and plus the current
 * radius, lifted 0.05 blocks above the entity's position. The radius comes from the entity's own
 * interpolated growth. Alpha falls linearly from 255 to 0 over the same duration, so the ring is
 * fully grown just as it vanishes.
 */
package net.albevia.turtlecore.entity.client.renderer.abilities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.client.renderer.buffer.RenderVertices;
import net.albevia.turtlecore.entity.abilities.UnleashFuryEntity;

/** Draws the fury ring as a flat aura quad just above the ground, growing and fading with age. */
public class UnleashFuryRenderer extends EntityRenderer<UnleashFuryEntity> {
    /**
     * Lifts the quad slightly so it does not sit exactly on the ground surface and flicker against
     * it.
     */
    private static final float GROUND_OFFSET = 0.05F;

    public UnleashFuryRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(UnleashFuryEntity fury, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int light) {
        float radius = fury.getRadius(partialTick);
        // This matches the growth fraction in the entity's getRadius, so size and fade stay in
        // step.
        float progress = Math.min(1.0F, (fury.f_19797_ + partialTick) / fury.getDuration());
        // Example: duration 20 and age 10 give a progress of 0.5 and an alpha of round(127.5) =
        // 128.
        int alpha = Math.round(255.0F * (1.0F - progress));
        // Skips drawing at age zero, when the radius is 0, and from the end of the duration on,
        // when alpha reaches 0.
        if (radius > 0.0F && alpha > 0) {
            poseStack.m_85836_();
            try {
                poseStack.m_252880_(0.0F, GROUND_OFFSET, 0.0F);
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(m_5478_(fury)));
                RenderVertices.addFullBrightQuad(consumer, poseStack.m_85850_().m_252922_(),
                        poseStack.m_85850_().m_252943_(), -radius, -radius, radius, radius, 0.0F, 1.0F,
                        255, 90, 40, alpha, true, false);
            } finally {
                poseStack.m_85849_();
            }
        }
        // The base class render still runs whether or not the quad was drawn.
        super.m_7392_(fury, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(UnleashFuryEntity fury) {
        return QuadRenderer.FIRE_TEXTURE;
    }
}
