/*
 * Caches uniform location lookups made inside ShaderInstance.apply by name, separately for each
 * shader instance. The cache belongs to one program ID and is rebuilt when a lookup arrives with a
 * different ID. updateLocations and close clear it and reset the ID, so the next apply queries
 * OpenGL again. require = 0 lets the mixin apply without error if apply has no such call.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class MixinShaderSamplerCache {

    @Unique private Map<String, Integer> turtlecore$samplerLocationCache;
    @Unique private int turtlecore$samplerProgram;

    @WrapOperation(method = "apply",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/shaders/Uniform;glGetUniformLocation(ILjava/lang/CharSequence;)I"),
            require = 0)
    private int turtlecore$cachedSamplerLocation(int programId, CharSequence name,
                                                 Operation<Integer> original) {
        // Creates the map on first use. For example, if the map was built for program 5 and a
        // lookup arrives for program 7, the map is replaced and 7 is recorded.
        if (turtlecore$samplerLocationCache == null || turtlecore$samplerProgram != programId) {
            turtlecore$samplerLocationCache = new HashMap<>();
            turtlecore$samplerProgram = programId;
        }

        // Converting to String lets different CharSequence objects with equal text share one
        // entry.
        Integer cached = turtlecore$samplerLocationCache.get(name.toString());
        if (cached != null) {
            return cached;
        }

        // Misses are stored too, including OpenGL's -1 for a name with no active uniform, so each
        // name reaches glGetUniformLocation at most once per program until the cache is
        // invalidated.
        int location = original.call(programId, name);
        turtlecore$samplerLocationCache.put(name.toString(), location);
        return location;
    }

    @Inject(method = {"updateLocations", "close"}, at = @At("HEAD"))
    private void turtlecore$invalidateSamplerLocations(CallbackInfo ci) {
        if (turtlecore$samplerLocationCache != null) {
            turtlecore$samplerLocationCache.clear();
        }
        // -1 cannot equal a valid OpenGL program name, so the next lookup always rebuilds the map.
        turtlecore$samplerProgram = -1;
    }
}
