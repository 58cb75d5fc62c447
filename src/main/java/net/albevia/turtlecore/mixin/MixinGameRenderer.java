/*
 * Wraps the level pass of GameRenderer.renderLevel so that ColoredLighting.inWorld reads true only
 * while that pass runs.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.albevia.turtlecore.light.client.ColoredLighting;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
public abstract class MixinGameRenderer {
    /**
     * Marks the world pass for colored lighting: ColoredLighting.inWorld is set only while
     * LevelRenderer.renderLevel runs, so the hand pass that follows it is not counted as world.
     */
    @WrapOperation(method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel(Lcom/mojang/blaze3d/vertex/PoseStack;FJZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;)V"))
    private void turtlecore$markWorldPass(LevelRenderer levelRenderer, PoseStack poseStack, float partialTick,
                                          long finishNanoTime, boolean renderBlockOutline, Camera camera,
                                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection,
                                          Operation<Void> original) {
        ColoredLighting.inWorld = true;
        // The finally block clears the flag even if the level pass throws, so a failed frame
        // cannot leave later passes marked as world.
        try {
            original.call(levelRenderer, poseStack, partialTick, finishNanoTime, renderBlockOutline, camera,
                    gameRenderer, lightTexture, projection);
        } finally {
            ColoredLighting.inWorld = false;
        }
    }
}
