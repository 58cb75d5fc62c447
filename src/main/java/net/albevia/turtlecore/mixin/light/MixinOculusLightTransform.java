/*
 * After Iris's TransformPatcher.transformInternal produces shader sources per stage, this copies
 * the result and rewrites only the vertex stage through LightShaderResources.transformPack, keyed
 * by the program name. All other stages keep the source Iris produced. The copied map replaces the
 * return value, so callers see the rewritten vertex source.
 */
package net.albevia.turtlecore.mixin.light;

import java.util.HashMap;
import java.util.Map;

import net.albevia.turtlecore.light.client.LightShaderResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public abstract class MixinOculusLightTransform {
    @Inject(method = "transformInternal", at = @At("RETURN"), cancellable = true)
    private static void turtlecore$transformSurfaceInputs(
            String name,
            Map<?, String> sources,
            @Coerce Object parameters,
            CallbackInfoReturnable<Map<?, String>> cir
    ) {
        // Copying into a HashMap gives a map whose values can be replaced, whatever kind of map
        // transformInternal returned.
        Map<Object, String> transformed = new HashMap<>(cir.getReturnValue());
        // The stage is matched by its enum constant name, because the mixin refers to its target
        // by string and never names the stage enum type. For example, a key named VERTEX is
        // rewritten, while a key named FRAGMENT passes through unchanged.
        transformed.replaceAll((stage, source) -> stage instanceof Enum<?> shaderStage
                && shaderStage.name().equals("VERTEX")
                ? LightShaderResources.transformPack(name, source)
                : source);
        cir.setReturnValue(transformed);
    }
}
