/*
 * Exposes TextureSheetParticle's sprite field through ITextureSheetParticleAccessor, so other code
 * can cast a particle to the interface and read its current sprite, which may be null.
 */
package net.albevia.turtlecore.mixin.animation;

import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.albevia.turtlecore.api.ITextureSheetParticleAccessor;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureSheetParticle.class)
public abstract class MixinTextureSheetParticle implements ITextureSheetParticleAccessor {
    @Override
    @Nullable
    @Accessor("sprite")
    public abstract TextureAtlasSprite getSprite();
}
