/*
 * After every LightTexture.updateLightTexture call, hands the light texture's NativeImage
 * f_109871_ to ColoredLighting.capturePalette, so ColoredLighting sees the lightmap pixels as they
 * were just updated.
 */
package net.albevia.turtlecore.mixin.light;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;
import net.albevia.turtlecore.light.client.ColoredLighting;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class MixinColoredLightmap {
    /**
     * Read afresh on each call through the shadow, so the image is never held by this mixin.
     */
    @Shadow @Final private NativeImage f_109871_;

    @Inject(method = "updateLightTexture", at = @At("RETURN"))
    private void turtlecore$captureLightPalette(float partialTicks, CallbackInfo ci) {
        ColoredLighting.capturePalette(f_109871_);
    }
}
