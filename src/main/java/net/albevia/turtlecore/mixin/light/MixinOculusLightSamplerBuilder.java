/*
 * After Iris's ProgramSamplers builder finishes build, this hands the built result to
 * RendererLighting.registerProgram, together with the builder's GL program id, its next free
 * texture unit and its reserved units. @Pseudo lets the mixin be skipped when that class is
 * absent. The fields are shadowed so their values are read at the moment build returns.
 */
package net.albevia.turtlecore.mixin.light;

import com.google.common.collect.ImmutableSet;

import net.albevia.turtlecore.light.client.RendererLighting;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramSamplers$Builder", remap = false)
public abstract class MixinOculusLightSamplerBuilder {
    @Shadow
    @Final
    private int program;

    @Shadow
    @Final
    private ImmutableSet<Integer> reservedTextureUnits;

    @Shadow
    private int nextUnit;

    @Inject(method = "build", at = @At("RETURN"))
    private void turtlecore$reserveLightSamplers(CallbackInfoReturnable<Object> cir) {
        // nextUnit is read after build has run, so it already counts every unit the build
        // assigned.
        RendererLighting.registerProgram(
                cir.getReturnValue(),
                program,
                nextUnit,
                reservedTextureUnits
        );
    }
}
