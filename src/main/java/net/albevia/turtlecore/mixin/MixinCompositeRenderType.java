/*
 * Exposes the private composite state of RenderType's nested CompositeRenderType class, which is
 * targeted by name because that class is not accessible from here.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.client.renderer.RenderType;
import net.albevia.turtlecore.api.ICompositeRenderTypeAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public abstract class MixinCompositeRenderType implements ICompositeRenderTypeAccessor {

    @Override
    @Accessor("state")
    public abstract RenderType.CompositeState getCompositeState();
}
