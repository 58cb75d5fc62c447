/*
 * Exposes the texture state shard and cull state shard of a composite state.
 */
package net.albevia.turtlecore.api;

import net.minecraft.client.renderer.RenderStateShard;

public interface ICompositeStateAccessor {
    RenderStateShard.EmptyTextureStateShard getTextureState();
    RenderStateShard.CullStateShard getCullState();
}
