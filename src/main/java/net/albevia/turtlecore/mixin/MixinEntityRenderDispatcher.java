package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.albevia.turtlecore.client.renderer.FireOverlayRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.client.renderer.model.MobModelReplacements;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each hook tests its own module, since the mixin applies when any of VISUAL_EFFECTS, ANIMATION
 * or STATUS_EFFECTS is enabled.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinEntityRenderDispatcher {
    /**
     * Mob model replacements pick the renderer for the entity; without a matching rule the
     * vanilla renderer is returned unchanged.
     */
    @Inject(method = "getRenderer", at = @At("RETURN"), cancellable = true)
    private <T extends Entity> void turtlecore$replaceMobRenderer(T entity,
                                                                  CallbackInfoReturnable<EntityRenderer<? super T>> cir) {
        if (CoreModules.isEnabled(CoreModule.ANIMATION)) {
            cir.setReturnValue(MobModelReplacements.getRenderer(entity, cir.getReturnValue()));
        }
    }

    /**
     * Everything this render call draws for the entity goes through its registered tint style;
     * with no style the buffers pass through unchanged.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private MultiBufferSource turtlecore$tintEntity(MultiBufferSource buffers, Entity entity, double x, double y,
                                                    double z, float yaw, float partialTick, PoseStack poseStack,
                                                    MultiBufferSource bufferSource, int packedLight) {
        return CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)
                ? TintRenderer.wrap(entity, partialTick, buffers)
                : buffers;
    }

    /**
     * A living entity that burns without any fire effect shown gets no body flames, as in first
     * person.
     */
    @Inject(method = "renderFlame", at = @At("HEAD"), cancellable = true)
    private void turtlecore$suppressPendingFire(CallbackInfo ci, @Local(argsOnly = true) Entity entity) {
        if (CoreModules.isEnabled(CoreModule.STATUS_EFFECTS) && FireOverlayRenderer.shouldSuppressPendingFire(entity)) {
            ci.cancel();
        }
    }

    /** The first sprite (vanilla fire_0) becomes the custom fire type's primary sprite. */
    @ModifyExpressionValue(method = "renderFlame",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/model/Material;sprite()Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;",
                    ordinal = 0))
    private TextureAtlasSprite turtlecore$primaryFireSprite(TextureAtlasSprite sprite, @Local(argsOnly = true) Entity entity) {
        return turtlecore$fireSprite(sprite, entity, false);
    }

    /** The second sprite (vanilla fire_1) becomes the custom fire type's alternate sprite. */
    @ModifyExpressionValue(method = "renderFlame",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/model/Material;sprite()Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;",
                    ordinal = 1))
    private TextureAtlasSprite turtlecore$alternateFireSprite(TextureAtlasSprite sprite, @Local(argsOnly = true) Entity entity) {
        return turtlecore$fireSprite(sprite, entity, true);
    }

    @Unique
    private static TextureAtlasSprite turtlecore$fireSprite(TextureAtlasSprite sprite, Entity entity, boolean alternate) {
        if (!CoreModules.isEnabled(CoreModule.STATUS_EFFECTS)) return sprite;
        // Base fire and entities without a fire effect keep the vanilla sprite.
        ResourceLocation location = FireOverlayRenderer.getBodyFireSprite(entity, alternate);
        return location == null ? sprite : Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(location);
    }
}
