/*
 * Hooks PlayerModel.setupAnim twice. At its start it restores a saved ModelPoseSnapshot. Just
 * before its first ModelPart.copyFrom call, it lets ThirdPersonAnimator pose the model for a
 * client player. Both steps are skipped while FirstPersonAnimator is setting up a hand, and the
 * restore is also skipped while EntitySnapshotRenderer is capturing.
 */
package net.albevia.turtlecore.mixin.animation;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public class MixinPlayerModel<T extends LivingEntity> {
    /**
     * Restoring at HEAD means both setupAnim and the later hook start from the snapshot's part
     * values.
     */
    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void turtlecore$restorePrevious(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!FirstPersonAnimator.isSettingUpHand() && !EntitySnapshotRenderer.isCapturing()) {
            ModelPoseSnapshot.restore((PlayerModel) (Object) this);
        }
    }

    /**
     * Injecting before the first copyFrom (ordinal 0) means the animator's changes are already in
     * place when setupAnim copies part state.
     */
    @Inject(method = "setupAnim", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/geom/ModelPart;copyFrom(Lnet/minecraft/client/model/geom/ModelPart;)V", ordinal = 0))
    private void turtlecore$applyAnimations(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Entities that are not client players still pass through this model but get no
        // third-person animation.
        if (entity instanceof AbstractClientPlayer player && !FirstPersonAnimator.isSettingUpHand()) {
            ThirdPersonAnimator.apply(player, (PlayerModel) (Object) this);
        }
    }
}
