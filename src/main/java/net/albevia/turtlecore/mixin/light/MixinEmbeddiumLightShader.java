/*
 * After the target ShaderLoader.getShaderSource returns, any source whose resource path
 * (m_135815_) ends in ".vsh" is replaced by LightShaderResources.transformTerrain of it. Every
 * other shader source is returned unchanged.
 */
package net.albevia.turtlecore.mixin.light;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.light.client.LightShaderResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public abstract class MixinEmbeddiumLightShader {
    /**
     * cancellable = true is required for Mixin to accept the setReturnValue call below.
     */
    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true)
    private static void turtlecore$transformTerrainShader(
            ResourceLocation location,
            CallbackInfoReturnable<String> callback
    ) {
        if (location.m_135815_().endsWith(".vsh")) {
            callback.setReturnValue(LightShaderResources
                    .transformTerrain(callback.getReturnValue()));
        }
    }
}
