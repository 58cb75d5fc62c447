/*
 * Lets ITextureStateAccessor call the shard's non-public cutoutTexture method, which returns the
 * texture location when there is one and an empty Optional otherwise.
 */
package net.albevia.turtlecore.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.api.ITextureStateAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public abstract class MixinEmptyTextureStateShard implements ITextureStateAccessor {

    @Override
    @Invoker("cutoutTexture")
    public abstract Optional<ResourceLocation> getCutoutTexture();
}
