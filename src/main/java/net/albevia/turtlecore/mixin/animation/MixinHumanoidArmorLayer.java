/*
 * Stops head-slot armor from drawing on the local player while CameraAnimator reports that the
 * head should be hidden. It does this by cancelling renderArmorPiece at its start. Other slots and
 * other entities, and frames where shouldHidePlayerHead is false, run the vanilla method
 * unchanged.
 */
package net.albevia.turtlecore.mixin.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.client.animation.CameraAnimator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A priority of 100 is below Mixin's default of 1000.
 */
@Mixin(value = HumanoidArmorLayer.class, priority = 100)
public class MixinHumanoidArmorLayer{
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void turtlecore$renderArmorPiece(PoseStack poseStack, MultiBufferSource bufferSource, LivingEntity livingEntity,
                                     EquipmentSlot equipmentSlot, int packedLight, HumanoidModel<?> model, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // The player check is by identity with mc.f_91074_. Other players therefore keep their
        // helmets even while the hide flag is set.
        if (livingEntity == mc.f_91074_ && CameraAnimator.shouldHidePlayerHead() && equipmentSlot == EquipmentSlot.HEAD) {
            // Cancelling at HEAD skips everything renderArmorPiece would draw for this slot.
            ci.cancel();
        }
    }
}
