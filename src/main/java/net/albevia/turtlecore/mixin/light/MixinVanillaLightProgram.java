package net.albevia.turtlecore.mixin.light;

import net.minecraft.client.renderer.ShaderInstance;
import net.albevia.turtlecore.light.client.GpuLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds dynamic light to vanilla core shaders, as MixinEmbeddiumLightProgram does for terrain.
 */
@Mixin(ShaderInstance.class)
public abstract class MixinVanillaLightProgram {
    /**
     * RETURN: apply has bound the program, so GpuLighting's uniform writes reach it.
     */
    @Inject(method = "apply", at = @At("RETURN"))
    private void turtlecore$bindLightField(CallbackInfo ci) {
        GpuLighting.apply((ShaderInstance) (Object) this);
    }

    /** The closed program's cached uniform locations are dropped with it. */
    @Inject(method = "close", at = @At("HEAD"))
    private void turtlecore$forgetLightField(CallbackInfo ci) {
        GpuLighting.forget((ShaderInstance) (Object) this);
    }
}
