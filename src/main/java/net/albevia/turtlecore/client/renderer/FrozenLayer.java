/*
 * Render layer that checks EffectStatusData by entity id each frame. For a frozen entity, it draws
 * the parent model a second time, scaled and tinted, with the ice texture.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.data.client.EffectStatusData;

/**
 * Encases a frozen entity in ice: the parent model is drawn again, slightly enlarged, with a
 * translucent blue ice texture while the server reports the entity frozen.
 */
public class FrozenLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation ICE_TEXTURE = new ResourceLocation("minecraft", "textures/block/blue_ice.png");
    /**
     * 5% larger on every axis, so the shell sits outside the model instead of overlapping it.
     */
    private static final float SHELL_SCALE = 1.05F;
    private static final float SHELL_ALPHA = 0.55F;

    public FrozenLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // EffectStatusData is keyed by entity id, so the shell shows only while that data marks
        // this id frozen.
        if (!EffectStatusData.isFrozen(entity.m_19879_()) || entity.m_20145_()) return;
        poseStack.m_85836_();
        try {
            // The finally block makes sure the closing call runs even if drawing throws, so the
            // scale stays inside this pair of calls.
            poseStack.m_85841_(SHELL_SCALE, SHELL_SCALE, SHELL_SCALE);
            // Colour factors 0.8, 0.9 and 1.0 lean the texture blue, and SHELL_ALPHA leaves it 55%
            // opaque.
            this.m_117386_().m_7695_(poseStack, buffer.m_6299_(RenderType.m_110473_(ICE_TEXTURE)), packedLight,
                    OverlayTexture.f_118083_, 0.8F, 0.9F, 1.0F, SHELL_ALPHA);
        } finally {
            poseStack.m_85849_();
        }
    }
}
