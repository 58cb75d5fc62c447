/*
 * Wraps first-person hand and held-item rendering so optional modules can add their own passes
 * around the normal drawing. The whole hands pass is bracketed by the GpuLighting.hand flag, then
 * an ItemVisuals first-person pass, then LuminousRenderer part capture, each only when CoreModules
 * reports its module enabled. Each redirected item draw inside it runs under
 * ItemVisuals.withItemOwner and ItemRenderContext.withCleanup, with a capture buffer swapped in
 * for visual effects. Per arm, the buffer is tinted, and the arm is skipped when TintRenderer
 * reports a non-positive alpha.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.albevia.turtlecore.client.animation.ItemVisuals;
import net.albevia.turtlecore.client.renderer.ItemRenderContext;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.light.client.GpuLighting;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class MixinItemInHandRenderer {

    /**
     * require = 1 fails loading if no target matches and allow = 1 rejects a second match, so the
     * hands pass is wrapped exactly once.
     */
    @WrapMethod(method = "renderHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lnet/minecraft/client/player/LocalPlayer;I)V",
            require = 1,
            allow = 1)
    private void turtlecore$renderAnimatedHands(float partialTicks,
                                                 PoseStack matrixStack,
                                                 MultiBufferSource.BufferSource bufferSource,
                                                 LocalPlayer playerEntity,
                                                 int combinedLight,
                                                 Operation<Void> original) {
        // Read once and reused in the finally block, so the restore matches the earlier set even
        // if the module is toggled mid-render.
        boolean lightingEnabled = CoreModules.isEnabled(CoreModule.LIGHTING);
        // The prior value is kept so surrounding code finds the flag as it left it: true before
        // the call stays true, false returns to false.
        boolean wasHand = lightingEnabled && GpuLighting.hand;
        if (lightingEnabled) {
            GpuLighting.hand = true;
        }
        try {
            Runnable renderHands = () -> turtlecore$renderVisualHands(
                    partialTicks, matrixStack, bufferSource, playerEntity, combinedLight, original);
            if (CoreModules.isEnabled(CoreModule.ANIMATION)) {
                ItemVisuals.withFirstPersonPass(renderHands);
            } else {
                renderHands.run();
            }
        } finally {
            // Restoring in finally keeps GpuLighting.hand correct even when the wrapped rendering
            // throws.
            if (lightingEnabled) {
                GpuLighting.hand = wasHand;
            }
        }
    }

    @Unique
    private void turtlecore$renderVisualHands(float partialTicks,
                                              PoseStack matrixStack,
                                              MultiBufferSource.BufferSource bufferSource,
                                              LocalPlayer playerEntity,
                                              int combinedLight,
                                              Operation<Void> original) {
        // With visual effects off the original runs unchanged and no part capture is started.
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            original.call(partialTicks, matrixStack, bufferSource, playerEntity, combinedLight);
            return;
        }
        // finishPartCapture follows original.call inside the same lambda, so it is reached only
        // when the original rendering returns normally.
        LuminousRenderer.withCaptureCleanup(() -> {
            LuminousRenderer.beginPartCapture(playerEntity, partialTicks, true);
            original.call(partialTicks, matrixStack, bufferSource, playerEntity, combinedLight);
            LuminousRenderer.finishPartCapture(bufferSource);
        });
    }

    /**
     * Replaces the static item draw inside renderItem; with animation and visual effects both off
     * it forwards to m_269491_ with the untouched arguments.
     */
    @Redirect(method = "renderItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V"))
    private void turtlecore$renderOwnedItem(ItemRenderer instance,
                                             LivingEntity entity,
                                             ItemStack stack,
                                             ItemDisplayContext displayContext,
                                             boolean leftHand,
                                             PoseStack poseStack,
                                             MultiBufferSource buffer,
                                             Level level,
                                             int combinedLight,
                                             int combinedOverlay,
                                             int seed) {
        boolean animation = CoreModules.isEnabled(CoreModule.ANIMATION);
        boolean visuals = CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS);
        if (!animation && !visuals) {
            instance.m_269491_(entity, stack, displayContext, leftHand, poseStack, buffer, level, combinedLight, combinedOverlay, seed);
            return;
        }
        // With visual effects on, the draw gets the captureBuffer supplied by
        // LuminousRenderer.withItemCapture instead of the caller's buffer, so the item's geometry
        // goes through the capture.
        Runnable render = () -> {
            if (visuals) {
                LuminousRenderer.withItemCapture(
                        buffer, entity, displayContext, poseStack, captureBuffer ->
                                instance.m_269491_(entity, stack, displayContext, leftHand, poseStack, captureBuffer,
                                        level, combinedLight, combinedOverlay, seed));
            } else {
                instance.m_269491_(entity, stack, displayContext, leftHand, poseStack, buffer, level, combinedLight, combinedOverlay, seed);
            }
        };
        // Nesting is owner outermost, then ItemRenderContext cleanup, then the draw: animation on
        // and visuals off gives owner, cleanup, plain draw; animation off and visuals on gives
        // cleanup around the captured draw.
        if (animation) {
            ItemVisuals.withItemOwner(entity, () ->
                    ItemRenderContext.withCleanup(render));
        } else {
            ItemRenderContext.withCleanup(render);
        }
    }

    /**
     * Swaps renderArmWithItem's buffer argument at entry for a TintRenderer wrapper built from the
     * player and partial ticks, which the extra parameters capture, so everything that call draws
     * with this buffer is tinted; with visual effects off the buffer passes through.
     */
    @ModifyVariable(method = "renderArmWithItem",
            at = @At("HEAD"),
            argsOnly = true)
    private MultiBufferSource turtlecore$styleHand(MultiBufferSource buffer,
                                                    AbstractClientPlayer player,
                                                    float partialTicks) {
        return CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)
                ? TintRenderer.wrap(player, partialTicks, buffer)
                : buffer;
    }

    @Inject(method = "renderArmWithItem",
            at = @At("HEAD"),
            cancellable = true)
    private void turtlecore$hideHand(AbstractClientPlayer player,
                                      float partialTicks,
                                      float pitch,
                                      InteractionHand hand,
                                      float swingProgress,
                                      ItemStack itemStack,
                                      float equipProgress,
                                      PoseStack matrixStack,
                                      MultiBufferSource buffer,
                                      int combinedLight,
                                      CallbackInfo callback) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        // A null override means no alpha change and the arm renders; the null check comes before
        // unboxing. For example 0.4 renders, while 0 and -0.2 cancel the whole renderArmWithItem
        // call.
        Float override = TintRenderer.getAlpha(player, partialTicks);
        if (override != null && override <= 0f) {
            callback.cancel();
        }
    }
}
