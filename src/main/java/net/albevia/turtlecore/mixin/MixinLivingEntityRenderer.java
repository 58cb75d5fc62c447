/*
 * Draws third-person living entities with two independent additions to
 * LivingEntityRenderer.render. With VISUAL_EFFECTS enabled, a luminous capture frame is opened at
 * HEAD and its root matrix stored, then the glow is drawn just before the model draws, and the
 * frame is closed at RETURN. The glow hook depends on that earlier root and skips itself when none
 * is available. With STATUS_EFFECTS enabled and the entity frozen, seven expression hooks swap the
 * values render computes each frame for the ones in the entity's frozen snapshot. All seven hooks
 * look up that snapshot through turtlecore$frozenPose, so a missing snapshot leaves vanilla
 * animation untouched.
 */
package net.albevia.turtlecore.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Third-person body rendering: luminous part capture and body glow with VISUAL_EFFECTS, and the
 * frozen pose replay with STATUS_EFFECTS. Each hook tests its own module.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> {
    /**
     * The capture frame opens at HEAD, with the pose at the entity's feet as its root, and closes
     * at RETURN, which also covers an early return.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void turtlecore$beginLuminousCapture(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                                 MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // The module is checked on each call, so disabling it stops new frames from opening but
        // still lets RETURN close one under the same check.
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) return;
        LuminousRenderer.beginPartCapture(entity, partialTick, false);
        // Taken at HEAD, before render pushes any transforms, so the root is the stack's state on
        // entry to render.
        LuminousRenderer.setRenderRoot(poseStack.m_85850_().m_252922_());
    }

    /**
     * Runs just before the model draws: the model's parts are mapped for capture and the
     * full-body glow is drawn with the same pose and texture.
     */
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void turtlecore$renderLuminousBody(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                               MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        Matrix4f root = LuminousRenderer.getRenderRoot();
        // Returns early when no root is available, so the glow is never drawn without a frame to
        // anchor it.
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS) || root == null) return;
        @SuppressWarnings("unchecked")
        LivingEntityRenderer<T, M> renderer = (LivingEntityRenderer<T, M>) (Object) this;
        // The model and the renderer's m_5478_ value are read fresh each frame, and the same pair
        // goes to both calls below.
        M model = renderer.m_7200_();
        // selectModel runs before renderBeforeBody so the part mapping is in place when the glow
        // is drawn.
        LuminousRenderer.selectModel(entity, model, renderer.m_5478_(entity));
        LuminousRenderer.renderBeforeBody(poseStack, buffer, entity, model, renderer.m_5478_(entity), partialTick, root);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void turtlecore$finishLuminousCapture(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        if (CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) {
            // Flushes the captured parts into this frame's buffer source after the model and its
            // layers have drawn.
            LuminousRenderer.finishPartCapture(buffer);
        }
    }

    /**
     * A frozen entity is drawn with the values captured when it froze, in place of the ones
     * render computes this frame. Needs both the frozen flag and a snapshot.
     */
    @Unique
    private static EffectStatusData.FrozenPoseSnapshot turtlecore$frozenPose(LivingEntity entity) {
        // The module test comes first, so nothing in EffectStatusData is queried while
        // STATUS_EFFECTS is off. A null result tells each hook to keep the vanilla value.
        if (!CoreModules.isEnabled(CoreModule.STATUS_EFFECTS) || !EffectStatusData.isFrozen(entity.m_19879_())) {
            return null;
        }
        // The snapshot can still be null for a frozen id, and callers treat that case like an
        // unfrozen entity.
        return EffectStatusData.getFrozenPose(entity.m_19879_());
    }

    /**
     * ordinal 0 selects the first Mth.rotLerp call in render; the ordinals are what tie each
     * snapshot field to its call site. Each hook repeats the lookup, so a frozen entity costs
     * seven lookups per frame.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;rotLerp(FFF)F", ordinal = 0))
    private float turtlecore$frozenBodyYaw(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.bodyYaw();
    }

    /**
     * ordinal 1 selects the second rotLerp call in render, which receives the head yaw.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;rotLerp(FFF)F", ordinal = 1))
    private float turtlecore$frozenHeadYaw(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.headYaw();
    }

    /**
     * The first Mth.lerp call in render is replaced by the snapshot pitch.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(FFF)F", ordinal = 0))
    private float turtlecore$frozenPitch(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.pitch();
    }

    /**
     * A fixed bob value holds the model's idle motion at the value it had when it froze.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getBob(Lnet/minecraft/world/entity/LivingEntity;F)F"))
    private float turtlecore$frozenBob(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.bob();
    }

    /**
     * Walk speed and walk position below are both replaced, so the limb swing stays at its frozen
     * phase and amplitude.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/WalkAnimationState;speed(F)F"))
    private float turtlecore$frozenWalkSpeed(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.walkSpeed();
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/WalkAnimationState;position(F)F"))
    private float turtlecore$frozenWalkPosition(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.walkPosition();
    }

    /**
     * The attack swing is held at its frozen progress.
     */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getAttackAnim(Lnet/minecraft/world/entity/LivingEntity;F)F"))
    private float turtlecore$frozenAttackAnim(float value, @Local(argsOnly = true) LivingEntity entity) {
        EffectStatusData.FrozenPoseSnapshot frozen = turtlecore$frozenPose(entity);
        return frozen == null ? value : frozen.attackAnim();
    }
}
