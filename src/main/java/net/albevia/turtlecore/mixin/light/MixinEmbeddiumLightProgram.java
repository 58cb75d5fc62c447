/*
 * Attaches the mod's GPU light uniforms to the ChunkShaderInterface target named by string.
 * Because of @Pseudo, the mixin applies only where that class is present. After each setupState,
 * GpuLighting.applyExternal receives this instance's Uniforms.
 */
package net.albevia.turtlecore.mixin.light;

import net.albevia.turtlecore.light.client.GpuLighting;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface", remap = false)
public abstract class MixinEmbeddiumLightProgram {
    /**
     * Per shader-interface instance; stays null until the first setupState call.
     */
    @Unique
    private GpuLighting.Uniforms turtlecore$lightUniforms;

    @Inject(method = "setupState", at = @At("RETURN"))
    private void turtlecore$bindLightField(CallbackInfo ci) {
        // Created once, from whatever GL program is current at the first setupState return; every
        // later call reuses that program id.
        if (turtlecore$lightUniforms == null) {
            turtlecore$lightUniforms = new GpuLighting.Uniforms(
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    new int[]{12, 13, 14, 15}
            );
        }
        GpuLighting.applyExternal(turtlecore$lightUniforms);
    }
}
