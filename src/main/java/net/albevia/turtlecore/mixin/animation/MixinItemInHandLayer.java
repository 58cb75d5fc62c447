package net.albevia.turtlecore.mixin.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Third-person held items and hand anchors, drawn by the item layer on the posed body model.
 */
@Mixin(ItemInHandLayer.class)
public abstract class MixinItemInHandLayer {
    /**
     * The layer starts with the pose stack at the model root, the frame captureHandAnchors moves
     * each arm from. Only the local player's anchors are kept, as in renderHeldItem.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void turtlecore$captureHandAnchors(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                               LivingEntity entity, float limbSwing, float limbSwingAmount,
                                               float partialTick, float ageInTicks, float netHeadYaw,
                                               float headPitch, CallbackInfo ci) {
        if (entity == Minecraft.m_91087_().f_91074_
                && ((ItemInHandLayer<?, ?>) (Object) this).m_117386_() instanceof PlayerModel<?> model) {
            ThirdPersonAnimator.captureHandAnchors(poseStack, model);
        }
    }

    /**
     * At HEAD the pose stack is still the model root that renderHeldItem builds the item matrix
     * on. When it handled the item, the vanilla hand placement and draw are skipped.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void turtlecore$renderAnimatedItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                               HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer,
                                               int packedLight, CallbackInfo ci) {
        if (entity instanceof AbstractClientPlayer player
                && ThirdPersonAnimator.renderHeldItem(player, stack, arm, poseStack, buffer, packedLight)) {
            ci.cancel();
        }
    }

    /**
     * Runs on the vanilla hand frame just before the item is drawn, where FirstPersonAnimator
     * applies its item part too. Reached only when renderHeldItem left the item to vanilla.
     */
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void turtlecore$applyItemPart(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                          HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer,
                                          int packedLight, CallbackInfo ci) {
        if (entity instanceof AbstractClientPlayer player) {
            ThirdPersonAnimator.applyItem(poseStack, buffer, player, arm, false);
        }
    }
}
