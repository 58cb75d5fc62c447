/*
 * Routes texture creation and registration in TextureManager through AnimatedEntityTexture,
 * passing along the manager's shadowed ResourceManager. Each SimpleTexture constructed in _bind or
 * getTexture is replaced by whatever AnimatedEntityTexture.createTexture returns. Each texture
 * passed to register goes through prepareTexture before register uses it.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.albevia.turtlecore.client.renderer.AnimatedEntityTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(TextureManager.class)
public abstract class MixinTextureManager {

    @Shadow @Final private ResourceManager f_118471_;

    /**
     * The redirect receives the constructor's ResourceLocation argument. Its result takes the
     * place of the new SimpleTexture, so it must be a SimpleTexture or a subclass of it.
     */
    @Redirect(method = {"_bind", "getTexture(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/texture/AbstractTexture;"},
            at = @At(value = "NEW", target = "net/minecraft/client/renderer/texture/SimpleTexture"))
    private SimpleTexture turtlecore$createTexture(ResourceLocation location) {
        return AnimatedEntityTexture.createTexture(this.f_118471_, location);
    }

    /**
     * With ordinal = 0 and argsOnly, this targets register's AbstractTexture argument, and the
     * value returned is the texture register goes on to use. The ResourceLocation argument is
     * handed to prepareTexture as the location.
     */
    @ModifyVariable(method = "register(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/texture/AbstractTexture;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private AbstractTexture turtlecore$prepareTexture(AbstractTexture original, ResourceLocation location,
                                                      AbstractTexture replacement) {
        return AnimatedEntityTexture.prepareTexture(this.f_118471_, location, original);
    }
}
