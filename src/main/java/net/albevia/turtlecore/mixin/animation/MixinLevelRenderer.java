/*
 * Draws the local player's body into the world during renderLevel while CameraAnimator is active.
 * The hook sits before the first checkPoseStack call. It passes the camera entity, the camera's
 * position, the partial tick, the pose stack and a buffer source from the shared RenderBuffers to
 * the shadowed m_109517_.
 */
package net.albevia.turtlecore.mixin.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.animation.CameraAnimator;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class MixinLevelRenderer {
    @Shadow @Final private RenderBuffers f_109464_;
    /**
     * Mixin ignores this empty body. Calls reach LevelRenderer's own m_109517_.
     */
    @Shadow private void m_109517_(Entity entity, double cameraX, double cameraY, double cameraZ, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {}

    /**
     * With ordinal 0, only the first checkPoseStack call in renderLevel is matched.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;checkPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;)V", ordinal = 0))
    private void turtlecore$renderCameraPlayer(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                                    Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        Entity cameraEntity = camera.m_90592_();
        // The hook returns early in four cases: no camera animation is active, camera.m_90594_()
        // is true, the camera entity is not a LocalPlayer, or player.m_5803_() is true.
        if (!CameraAnimator.isActive() || camera.m_90594_() || !(cameraEntity instanceof LocalPlayer player) || player.m_5803_()) {
            return;
        }

        // The camera's position, not the player's, is passed as the three coordinates m_109517_
        // takes.
        Vec3 cameraPosition = camera.m_90583_();
        // The buffer source comes from the renderer's own f_109464_ through m_110104_, so this
        // draw shares those buffers with the rest of the frame.
        MultiBufferSource.BufferSource bufferSource = this.f_109464_.m_110104_();
        this.m_109517_(cameraEntity, cameraPosition.m_7096_(), cameraPosition.m_7098_(), cameraPosition.m_7094_(), partialTick, poseStack, bufferSource);
    }
}
