/*
 * Before SingleQuadParticle.render runs, replaces its vertex consumer with a ColoredLighting
 * wrapper anchored at the camera position. An identity Matrix4f is passed as the transform.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.albevia.turtlecore.light.client.ColoredLighting;
import net.albevia.turtlecore.light.client.GpuLighting;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SingleQuadParticle.class)
public abstract class MixinColoredParticleLighting {
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private VertexConsumer turtlecore$wrapParticleVertices(
            VertexConsumer consumer,
            VertexConsumer vertexConsumer,
            Camera camera,
            float partialTick
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns the original consumer when GpuLighting is active, when ColoredLighting.inWorld
        // is false, or when the client has no level (f_91073_ null). The null check keeps the
        // level argument non-null.
        return GpuLighting.isActive() || !ColoredLighting.inWorld || minecraft.f_91073_ == null
                ? consumer
                : ColoredLighting.wrap(consumer, minecraft.f_91073_, new Matrix4f(),
                camera.m_90583_());
    }
}
