/*
 * Each time Iris's ProgramSamplers.update returns, this passes the sampler object to
 * RendererLighting.applyProgram, so the mod's light bindings run after Iris has set its own
 * samplers for that program.
 */
package net.albevia.turtlecore.mixin.light;

import net.albevia.turtlecore.light.client.RendererLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramSamplers", remap = false)
public abstract class MixinOculusLightSamplers {
    @Inject(method = "update", at = @At("RETURN"))
    private void turtlecore$bindLightField(CallbackInfo ci) {
        RendererLighting.applyProgram(this);
    }
}
