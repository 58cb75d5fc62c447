/*
 * Before ItemInHandRenderer.renderArmWithItem runs, replaces its buffer source with a
 * ColoredLighting wrapper placed at the player's position. The wrapper gets a matrix that carries
 * the hand's pose-space coordinates back into the camera's rotation frame. The wrap is skipped
 * unless ColoredLighting is enabled, GpuLighting is off and the DynamicLighting snapshot has
 * colour.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.light.client.ColoredLighting;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.GpuLighting;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemInHandRenderer.class)
public abstract class MixinColoredHandLighting {
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private MultiBufferSource turtlecore$wrapHandBuffers(
            MultiBufferSource buffer,
            AbstractClientPlayer player,
            float partialTicks,
            float pitch,
            InteractionHand hand,
            float equippedProgress,
            ItemStack stack,
            float handHeight,
            PoseStack poseStack,
            MultiBufferSource original,
            int packedLight
    ) {
        if (GpuLighting.isActive() || !ColoredLighting.enabled || !DynamicLighting.getSnapshot().hasColor()) {
            return buffer;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // The pose matrix is copied before invert so the pose stack's own entry is not changed. It
        // is then multiplied onto the camera rotation from m_253121_.
        Matrix4f normal = new Matrix4f().rotation(camera.m_253121_())
                .mul(new Matrix4f(poseStack.m_85850_().m_252922_()).invert());
        // The position comes from player.m_20299_ at the current partialTicks, so it follows the
        // interpolated frame rather than the last tick.
        return ColoredLighting.wrapBuffers(buffer, player.m_9236_(), normal,
                player.m_20299_(partialTicks));
    }
}
