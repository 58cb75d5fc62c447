/*
 * Renders the dome each frame. Alpha is 0.35 times the entity's visibility, and only when that is
 * above zero is the model drawn. The model, whose radius is one block, is scaled by the dome's
 * radius, turned by half a degree per tick of age, and drawn at full-bright light with a fixed
 * tint. The pose stack is pushed and popped around the drawing so the transform does not leak into
 * the base class call that follows.
 */
package net.albevia.turtlecore.entity.client.renderer.abilities;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.entity.abilities.SanctuaryDomeEntity;
import net.albevia.turtlecore.entity.client.model.SanctuaryDomeModel;

/** Draws the dome model scaled to the dome's radius, slowly turning, translucent and full bright. */
public class SanctuaryDomeRenderer extends EntityRenderer<SanctuaryDomeEntity> {
    private static final float MAX_ALPHA = 0.35F;
    private static final float DEGREES_PER_TICK = 0.5F;
    private final SanctuaryDomeModel<SanctuaryDomeEntity> model;

    public SanctuaryDomeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SanctuaryDomeModel<>(context.m_174023_(SanctuaryDomeModel.SANCTUARY_DOME_LAYER));
    }

    @Override
    public void m_7392_(SanctuaryDomeEntity dome, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int light) {
        // Example: halfway through the fade-in, visibility 0.5 gives an alpha of 0.175.
        float alpha = MAX_ALPHA * dome.getVisibility(partialTick);
        if (alpha > 0.0F) {
            poseStack.m_85836_();
            try {
                float radius = dome.getRadius();
                // Scaling all three axes by the radius turns the one-block model into a dome that
                // matches the entity's own pulse radius.
                poseStack.m_85841_(radius, radius, radius);
                poseStack.m_252781_(Axis.f_252436_.m_252977_((dome.f_19797_ + partialTick) * DEGREES_PER_TICK));
                // The packed light value 15728880 is the full-bright level, so the dome ignores
                // the light passed in.
                this.model.m_7695_(poseStack, buffers.m_6299_(RenderType.m_110473_(m_5478_(dome))), 15728880,
                        OverlayTexture.f_118083_, 0.75F, 0.95F, 1.0F, alpha);
            } finally {
                // Popping in finally keeps the stack balanced even if drawing throws.
                poseStack.m_85849_();
            }
        }
        super.m_7392_(dome, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(SanctuaryDomeEntity dome) {
        // Uses a texture shared with other renderers.
        return QuadRenderer.SHIELD_TEXTURE;
    }
}
