package net.albevia.turtlecore.mixin.light;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.albevia.turtlecore.light.client.LightShaderResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Gives vanilla core vertex shaders the light uniforms, as MixinEmbeddiumLightShader does for
 * terrain.
 */
@Mixin(ShaderInstance.class)
public abstract class MixinVanillaLightShader {
    /**
     * getOrCreate reads each program's source (shaders/core/<name>.vsh) and its imports through
     * this provider; the wrapped one passes vertex sources through LightShaderResources.transform.
     */
    @ModifyVariable(method = "getOrCreate", at = @At("HEAD"), argsOnly = true)
    private static ResourceProvider turtlecore$transformCoreShader(ResourceProvider provider) {
        return LightShaderResources.wrap(provider);
    }
}
