// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/** Vanilla's wolf renderer: the wolf texture on a model that draws nothing here. */
public class WolfRenderer extends MobRenderer<Wolf, EntityModel<Wolf>> {
    public WolfRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<>() {
            @Override
            public void m_6973_(Wolf wolf, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

            @Override
            public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {}
        }, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(Wolf wolf) { return new ResourceLocation("textures/entity/wolf/wolf.png"); }
}
