/*
 * Gives read access to a RenderType composite state's texture and cull shards through
 * ICompositeStateAccessor, so other code can inspect how a render type binds textures and culls
 * faces.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.albevia.turtlecore.api.ICompositeStateAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public abstract class MixinCompositeState implements ICompositeStateAccessor {

    @Override
    @Accessor("textureState")
    public abstract RenderStateShard.EmptyTextureStateShard getTextureState();

    @Override
    @Accessor("cullState")
    public abstract RenderStateShard.CullStateShard getCullState();
}
