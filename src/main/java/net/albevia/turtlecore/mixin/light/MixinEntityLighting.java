/*
 * Hooks entity rendering in two places so entities take part in the mod's lighting. When
 * ColoredLighting.inWorld is set, render gets a wrapped buffer source that ColoredLighting builds
 * from the entity and its render position. Separately, the packed light that getPackedLightCoords
 * returns is passed through DynamicLighting, unless GpuLighting reports itself active.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.light.client.ColoredLighting;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.GpuLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class MixinEntityLighting {
    @ModifyVariable(method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0)
    private MultiBufferSource turtlecore$wrapEntityBuffers(
            MultiBufferSource buffers,
            Entity entity,
            double x,
            double y,
            double z,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // With argsOnly and ordinal 0, the value returned here replaces the first
        // MultiBufferSource argument of render for the rest of the call; returning buffers
        // unchanged when inWorld is false leaves vanilla rendering as it was. The wrapper also
        // gets the value from m_20318_ at partialTick, combined through m_82492_ with the render
        // offset x, y, z.
        return ColoredLighting.inWorld
                ? ColoredLighting.wrapBuffers(
                buffers,
                entity.m_9236_(),
                poseStack,
                entity.m_20318_(partialTick).m_82492_(x, y, z)
        )
                : buffers;
    }

    @Inject(method = "getPackedLightCoords",
            at = @At("RETURN"),
            cancellable = true)
    private void turtlecore$applyEntityLightmap(
            Entity entity,
            float partialTick,
            CallbackInfoReturnable<Integer> cir
    ) {
        // While GPU lighting is active, the vanilla return value is left as computed.
        if (GpuLighting.isActive()) return;
        Vec3 eye = entity.m_20299_(partialTick);
        // The vanilla packed light is passed in as the base value, and the sample position comes
        // from m_20299_ at the same partialTick.
        cir.setReturnValue(DynamicLighting.getLightmap(
                eye.f_82479_,
                eye.f_82480_,
                eye.f_82481_,
                cir.getReturnValueI()
        ));
    }
}
