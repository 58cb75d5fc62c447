/*
 * Hooks the item renderer to keep a per-render item context and route drawing through optional
 * module features. Each render call pushes its stack, display context and buffer into
 * ItemRenderContext on entry and pops it on return, and the other hooks read that entry to pick
 * the item for model transforms, coloured glint and outlines. The incoming buffer is wrapped by
 * TintRenderer, foil buffers are bypassed while tinting or snapshot capture is active, and
 * LuminousRenderer outlines follow the model and block-entity draws. Visual hooks do nothing with
 * VISUAL_EFFECTS off, and transforms fall back to Forge with ANIMATION off.
 */
package net.albevia.turtlecore.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.animation.ItemVisuals;
import net.albevia.turtlecore.client.renderer.ColoredGlintRenderer;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.ItemRenderContext;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public class MixinItemRenderer {
    /**
     * Paired with clearStack at RETURN, so hooks running inside this render call can read this
     * item from ItemRenderContext.
     */
    @Inject(method = "render",
            at = @At("HEAD"))
    private void turtlecore$captureStack(ItemStack stack,
                                         ItemDisplayContext displayContext,
                                         boolean leftHand,
                                         PoseStack poseStack,
                                         MultiBufferSource buffer,
                                         int combinedLight,
                                         int combinedOverlay,
                                         BakedModel model,
                                         CallbackInfo callback) {
        ItemRenderContext.push(stack, displayContext, buffer);
    }

    @Inject(method = "render",
            at = @At("RETURN"))
    private void turtlecore$clearStack(ItemStack stack,
                                       ItemDisplayContext displayContext,
                                       boolean leftHand,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       int combinedLight,
                                       int combinedOverlay,
                                       BakedModel model,
                                       CallbackInfo callback) {
        ItemRenderContext.pop();
    }

    /**
     * ordinal 0 selects the first MultiBufferSource argument; the stack and display context after
     * it are captured only to choose the wrappers.
     */
    @ModifyVariable(method = "render",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0)
    private MultiBufferSource turtlecore$routeEnergyProjection(MultiBufferSource buffer,
                                                                ItemStack stack,
                                                                ItemDisplayContext displayContext) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return buffer;
        }
        // Only first-person hand contexts get the player tint here, and a buffer that
        // TintRenderer.isActive already reports is not wrapped a second time.
        if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            Minecraft minecraft = Minecraft.m_91087_();
            // When f_91074_ is null the first-person tint is skipped, but the item wrapper below
            // still applies.
            if (minecraft.f_91074_ != null && !TintRenderer.isActive(buffer)) {
                buffer = TintRenderer.wrap(minecraft.f_91074_, minecraft.m_91296_(), buffer);
            }
        }
        // Applied in every display context on top of any first-person tint; a third-person render,
        // for example, gets only this item wrapper.
        return TintRenderer.wrapItem(stack, displayContext, buffer);
    }

    /**
     * remap = false because the target is a Forge method. With animation on and a context present,
     * ItemVisuals.render replaces Forge's camera transform and returns the model to draw, taking
     * the stack from the context; otherwise the Forge call runs as before.
     */
    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/client/ForgeHooksClient;handleCameraTransforms(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemDisplayContext;Z)Lnet/minecraft/client/resources/model/BakedModel;",
                    remap = false))
    private BakedModel turtlecore$applyStoredModelTransform(PoseStack poseStack,
                                                             BakedModel model,
                                                             ItemDisplayContext displayContext,
                                                             boolean leftHand) {
        if (!CoreModules.isEnabled(CoreModule.ANIMATION)) {
            return net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(
                    poseStack, model, displayContext, leftHand);
        }
        ItemRenderContext.Entry context = ItemRenderContext.getCurrent();
        return context == null
                ? net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(
                poseStack, model, displayContext, leftHand)
                : ItemVisuals.render(
                poseStack, model, context.getItemStack(), displayContext, leftHand);
    }

    /**
     * Static to match the static target. During snapshot capture or on a TintRenderer buffer, the
     * original body is skipped and buffer.m_6299_(renderType) is returned in its place.
     */
    @Inject(method = "getArmorFoilBuffer",
            at = @At("HEAD"),
            cancellable = true)
    private static void turtlecore$tintArmor(MultiBufferSource buffer,
                                             RenderType renderType,
                                             boolean skipEntity,
                                             boolean withGlint,
                                             CallbackInfoReturnable<VertexConsumer> callback) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        if (EntitySnapshotRenderer.isCapturing() || TintRenderer.isActive(buffer)) {
            callback.setReturnValue(buffer.m_6299_(renderType));
        }
    }

    /**
     * One handler serves both foil methods. The bypass check runs before the colour lookup, so
     * capture and tinting take priority over coloured glint.
     */
    @Inject(method = {"getFoilBuffer", "getFoilBufferDirect"},
            at = @At("HEAD"),
            cancellable = true)
    private static void turtlecore$useColoredGlint(MultiBufferSource buffer,
                                                   RenderType renderType,
                                                   boolean entity,
                                                   boolean withGlint,
                                                   CallbackInfoReturnable<VertexConsumer> callback) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        if (EntitySnapshotRenderer.isCapturing() || TintRenderer.isActive(buffer)) {
            callback.setReturnValue(buffer.m_6299_(renderType));
            return;
        }
        // With no current context, or when ColoredGlintRenderer returns null for the stack, the
        // original method supplies the buffer.
        ItemRenderContext.Entry context = ItemRenderContext.getCurrent();
        if (context == null) {
            return;
        }
        VertexConsumer colored = ColoredGlintRenderer.getColoredBuffer(buffer, renderType, entity, context.getItemStack());
        if (colored != null) {
            callback.setReturnValue(colored);
        }
    }

    /**
     * shift AFTER places this right after the renderByItem call, so the custom outline is drawn
     * once that renderer finishes; it is skipped during snapshot capture.
     */
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/BlockEntityWithoutLevelRenderer;renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                    shift = At.Shift.AFTER))
    private void turtlecore$renderCustomOutline(ItemStack stack,
                                                ItemDisplayContext displayContext,
                                                boolean leftHand,
                                                PoseStack poseStack,
                                                MultiBufferSource buffer,
                                                int combinedLight,
                                                int combinedOverlay,
                                                BakedModel model,
                                                CallbackInfo callback) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        if (EntitySnapshotRenderer.isCapturing()) {
            return;
        }
        LuminousRenderer.renderCustomItemOutline(stack, displayContext, poseStack, buffer, combinedLight, combinedOverlay);
    }

    /**
     * The model draw through m_115189_ always runs first with the original arguments, so the item
     * appears whatever the module state; the outline follows only with visual effects on and
     * outside snapshot capture.
     */
    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"))
    private void turtlecore$renderRegisteredOutline(ItemRenderer renderer,
                                                    BakedModel model,
                                                    ItemStack stack,
                                                    int combinedLight,
                                                    int combinedOverlay,
                                                    PoseStack poseStack,
                                                    VertexConsumer buffer) {
        renderer.m_115189_(model, stack, combinedLight, combinedOverlay, poseStack, buffer);
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        if (EntitySnapshotRenderer.isCapturing()) {
            return;
        }

        // The outline goes to the MultiBufferSource stored in the context entry, since this call
        // holds only a single VertexConsumer.
        ItemRenderContext.Entry context = ItemRenderContext.getCurrent();
        if (context != null) {
            LuminousRenderer.renderItemOutline(stack, poseStack, context.getBufferSource(), model, combinedOverlay);
        }
    }
}
