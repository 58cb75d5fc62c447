/*
 * Exposes a texture atlas sprite through a getter that may return null.
 */
package net.albevia.turtlecore.api;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

public interface ITextureSheetParticleAccessor {
    @Nullable
    TextureAtlasSprite getSprite();
}
