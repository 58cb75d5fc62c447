/*
 * Replaces the camera's placement with a transform from CameraAnimator at the end of Camera.setup.
 * It acts only when the camera follows the LocalPlayer held in Minecraft's f_91074_ field. The
 * transform's position goes to the shadowed m_90584_, and its yaw and pitch go to m_90572_.
 */
package net.albevia.turtlecore.mixin.animation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.albevia.turtlecore.client.animation.CameraAnimator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinCamera {
    @Shadow protected abstract void m_90572_(float y, float x);
    @Shadow protected abstract void m_90584_(double x, double y, double z);

    /**
     * Running at RETURN means these writes come after everything setup itself placed, so they are
     * the values left in the camera.
     */
    @Inject(method = "setup", at = @At("RETURN"))
    private void turtlecore$applyCameraEffects(BlockGetter level, Entity entity, boolean detached,
                                               boolean reverse, float partialTicks, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // A null player, or a camera attached to some other entity, leaves the camera exactly as
        // setup computed it.
        if (player == null || entity != player) {
            return;
        }

        Camera camera = (Camera) (Object) this;
        CameraAnimator.CameraTransform cameraTransform = CameraAnimator.getCameraTransform(camera, player, partialTicks);
        // When getCameraTransform returns null, setup's own position and angles stand for this
        // frame.
        if (cameraTransform != null) {
            this.m_90584_(cameraTransform.position().f_82479_, cameraTransform.position().f_82480_, cameraTransform.position().f_82481_);
            // Yaw goes into the parameter named y and pitch into the one named x, following the
            // shadowed signature's order.
            this.m_90572_(cameraTransform.yawDegrees(), cameraTransform.pitchDegrees());
        }
    }
}
