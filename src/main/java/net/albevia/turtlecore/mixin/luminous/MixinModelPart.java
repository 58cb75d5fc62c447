package net.albevia.turtlecore.mixin.luminous;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class MixinModelPart {
    /**
     * HEAD of the full render overload, which the short one and every child render go through.
     * The pose is the parent's, before this part's own transform, as the capture replays it.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("HEAD"))
    private void turtlecore$beginLuminousPart(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                                              int packedOverlay, float red, float green, float blue, float alpha,
                                              CallbackInfo ci) {
        LuminousRenderer.beginModelPart((ModelPart) (Object) this, poseStack);
    }

    /**
     * Every return, the early one for a hidden part included, so each begin has its finish and
     * nested parts unwind in order.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("RETURN"))
    private void turtlecore$finishLuminousPart(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                                               int packedOverlay, float red, float green, float blue, float alpha,
                                               CallbackInfo ci) {
        LuminousRenderer.finishModelPart();
    }
}
