/*
 * Before BlockEntityRenderDispatcher.render runs its body, swaps the buffer source it received for
 * ColoredLighting.wrapBuffers whenever ColoredLighting.inWorld is set. The wrapper gets the block
 * entity's level from m_58904_, the current pose stack, and an origin built from its block
 * position by Vec3.m_82528_. When inWorld is false, the original buffer is returned unchanged.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.light.client.ColoredLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class MixinColoredBlockEntityLighting {
    /**
     * With argsOnly, ordinal 0 is the first MultiBufferSource among the method's parameters.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private MultiBufferSource turtlecore$wrapBlockEntityBuffers(
            MultiBufferSource buffer,
            BlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource original
    ) {
        return ColoredLighting.inWorld
                ? ColoredLighting.wrapBuffers(buffer, blockEntity.m_58904_(), poseStack,
                Vec3.m_82528_(blockEntity.m_58899_())) : buffer;
    }
}
