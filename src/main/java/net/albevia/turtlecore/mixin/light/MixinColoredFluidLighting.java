/*
 * Wraps the vertex consumer passed to LiquidBlockRenderer.tesselate in a ColoredLighting consumer,
 * but only when colour can apply at the fluid's position. Otherwise the original consumer goes
 * through untouched.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.light.client.ColoredLighting;
import net.albevia.turtlecore.light.client.GpuLighting;
import net.albevia.turtlecore.light.client.PlacedLighting;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LiquidBlockRenderer.class)
public abstract class MixinColoredFluidLighting {
    @ModifyVariable(method = "tesselate", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private VertexConsumer turtlecore$wrapFluidVertices(
            VertexConsumer consumer,
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer vertexConsumer,
            BlockState blockState,
            FluidState fluidState
    ) {
        // && binds tighter than ||, so the wrap is skipped in three cases: when GpuLighting is
        // active, when ColoredLighting.enabled is false and the PlacedLighting field is also
        // empty, or when hasColorInSection is false for this position.
        if (GpuLighting.isActive() || !ColoredLighting.enabled && PlacedLighting.getField().isEmpty()
                || !ColoredLighting.hasColorInSection(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            return consumer;
        }
        // Clearing the low four bits rounds each coordinate down to a multiple of 16, also for
        // negatives. For example, x 37 gives 32 and x -5 gives -16.
        Vec3 origin = new Vec3(
                pos.m_123341_() & ~0xF, pos.m_123342_() & ~0xF, pos.m_123343_() & ~0xF
        );
        return ColoredLighting.wrap(consumer, level, new Matrix4f(), origin);
    }
}
