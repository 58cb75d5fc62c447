/*
 * Exposes an optional cutout texture location from a texture state.
 */
package net.albevia.turtlecore.api;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ITextureStateAccessor {
    Optional<ResourceLocation> getCutoutTexture();
}
