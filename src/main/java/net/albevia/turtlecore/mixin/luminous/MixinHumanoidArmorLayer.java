/*
 * Routes each armor piece of a humanoid through LuminousRenderer. At the start of
 * renderArmorPiece, the buffer source is swapped for LuminousRenderer's wrapper for that entity.
 * When getArmorModelHook returns, beginArmor records the entity and the chosen model. When
 * renderArmorPiece returns, finishArmor ends the capture. Any state kept between beginArmor and
 * finishArmor therefore lives in LuminousRenderer and spans a single piece.
 */
package net.albevia.turtlecore.mixin.luminous;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HumanoidArmorLayer.class)
public abstract class MixinHumanoidArmorLayer {

    /**
     * No ordinal is given; the value returned replaces the MultiBufferSource argument of
     * renderArmorPiece for the whole piece.
     */
    @ModifyVariable(method = "renderArmorPiece",
            at = @At("HEAD"),
            argsOnly = true)
    private MultiBufferSource turtlecore$wrapArmorBuffers(
            MultiBufferSource buffers,
            PoseStack poseStack,
            MultiBufferSource source,
            LivingEntity entity,
            EquipmentSlot slot,
            int packedLight,
            HumanoidModel<?> model) {
        return LuminousRenderer.wrapArmorBuffer(buffers, entity);
    }

    /**
     * remap is off, so getArmorModelHook is matched by its name exactly as written. beginArmor
     * receives the model the hook actually returned, not the original that was passed in.
     */
    @Inject(method = "getArmorModelHook", at = @At("RETURN"), remap = false)
    private void turtlecore$selectArmorModel(LivingEntity entity,
                                             ItemStack stack,
                                             EquipmentSlot slot,
                                             HumanoidModel<?> original,
                                             CallbackInfoReturnable<Model> cir) {
        LuminousRenderer.beginArmor(entity, cir.getReturnValue());
    }

    /**
     * This runs at each return of renderArmorPiece and closes the capture that beginArmor opened.
     */
    @Inject(method = "renderArmorPiece", at = @At("RETURN"))
    private void turtlecore$finishArmorCapture(CallbackInfo ci) {
        LuminousRenderer.finishArmor();
    }
}
