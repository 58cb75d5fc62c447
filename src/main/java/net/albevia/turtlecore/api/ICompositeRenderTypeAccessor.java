/*
 * Exposes a RenderType's CompositeState through one getter for implementers.
 */
package net.albevia.turtlecore.api;

import net.minecraft.client.renderer.RenderType;

public interface ICompositeRenderTypeAccessor {
    RenderType.CompositeState getCompositeState();
}
