/*
 * Hooks PlayerRenderer so the player model in render and the first-person arms in renderHand
 * follow the mod's animators. In render, the model-properties call is redirected so the model
 * parts f_102808_ and f_102809_ can be hidden for the local player while
 * CameraAnimator.shouldHidePlayerHead() holds. A RETURN hook on render shows those parts again and
 * calls ModelPoseSnapshot.restore. In renderHand, setupAnim is replaced by
 * FirstPersonAnimator.setupHand, the first buffer's RenderType may be swapped, the arm pose is
 * applied just before the first ModelPart render, and the held item is drawn at the end.
 * renderRightHand and renderLeftHand wrap each renderHand call so that the pose stack and the arm
 * visibility flags changed inside it are put back afterwards.
 */
package net.albevia.turtlecore.mixin.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.client.screen.animation.AnimatorScreen;
import net.albevia.turtlecore.data.animation.AnimationClip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class MixinPlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Exists only so the class compiles against the LivingEntityRenderer superclass; at run time
     * the mixin's this is the PlayerRenderer doing the drawing.
     */
    public MixinPlayerRenderer(EntityRendererProvider.Context pContext, PlayerModel<AbstractClientPlayer> pModel, float pShadowRadius) {
        super(pContext, pModel, pShadowRadius);
    }

    /**
     * Every setupAnim call in renderHand goes to FirstPersonAnimator.setupHand with the same
     * arguments, so setupAnim itself does not run there. The cast is needed because the redirected
     * call hands the player over as a LivingEntity.
     */
    @Redirect(
            method = "renderHand",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/PlayerModel;setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V"))
    private void turtlecore$setupFirstPersonModel(PlayerModel<AbstractClientPlayer> instance, LivingEntity pPlayer,
                                                  float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks,
                                                  float pNetHeadYaw, float pHeadPitch) {
        FirstPersonAnimator.setupHand(instance, (AbstractClientPlayer) pPlayer, pLimbSwing, pLimbSwingAmount, pAgeInTicks, pNetHeadYaw, pHeadPitch);
    }

    @Redirect(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/player/PlayerRenderer;setModelProperties(Lnet/minecraft/client/player/AbstractClientPlayer;)V")
    )
    private void turtlecore$setModelPropertiesRedirect(PlayerRenderer renderer, AbstractClientPlayer player, AbstractClientPlayer pEntity, float pEntityYaw, float pPartialTicks, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
        // m_117818_ runs first, so the visibility writes below come after it and are the values
        // left in place for drawing.
        m_117818_(player);
        // Only the local player (f_91074_) is affected; every other player's model keeps the flags
        // that m_117818_ set.
        if (player == Minecraft.m_91087_().f_91074_ && CameraAnimator.shouldHidePlayerHead()) {
            this.m_7200_().f_102808_.f_104207_ = false;
            this.m_7200_().f_102809_.f_104207_ = false;
        }
    }

    /**
     * Runs at every return of render and undoes the per-frame changes made to the shared model.
     */
    @Inject(
            method = "render",
            at = @At("RETURN")
    )
    private void turtlecore$restorePlayerHead(AbstractClientPlayer pEntity, float pEntityYaw, float pPartialTicks, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight, CallbackInfo ci) {
        // The model pose is left untouched while EntitySnapshotRenderer is capturing.
        if (!EntitySnapshotRenderer.isCapturing()) {
            ModelPoseSnapshot.restore(this.m_7200_());
        }
        // Same test as in the redirect. The first part is made visible again; the second is
        // visible only when m_5833_() is true or m_36170_ reports PlayerModelPart.HAT.
        if (pEntity == Minecraft.m_91087_().f_91074_ && CameraAnimator.shouldHidePlayerHead()) {
            this.m_7200_().f_102808_.f_104207_ = true;
            this.m_7200_().f_102809_.f_104207_ = pEntity.m_5833_() || pEntity.m_36170_(PlayerModelPart.HAT);
        }
    }
    /**
     * ordinal 0 selects only the first getBuffer call in renderHand; any later getBuffer calls
     * keep their own RenderType.
     */
    @ModifyArg(
            method = "renderHand",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
                    ordinal = 0)
    )
    private RenderType turtlecore$useUnculledFirstPersonArmSkin(RenderType renderType) {
        AbstractClientPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        // Builds the replacement from the local player's m_108560_, even when renderHand is
        // drawing a different player. If the local player is null or the animator is inactive, the
        // original type is passed through.
        if (localPlayer != null && FirstPersonAnimator.isActive()) {
            return RenderType.m_110458_(localPlayer.m_108560_());
        }
        return renderType;
    }

    @Inject(
            method = "renderHand",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V",
                    ordinal = 0)
    )
    private void turtlecore$applyFirstPersonArmAnimation(PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
                                                         AbstractClientPlayer pPlayer, ModelPart pRendererArm,
                                                         ModelPart pRendererArmwear, CallbackInfo ci) {
        // Any arm other than the model's f_102812_ is treated as the right arm.
        AnimationClip.AnimationPart part = pRendererArm == this.m_7200_().f_102812_
                ? AnimationClip.AnimationPart.LEFT_ARM
                : AnimationClip.AnimationPart.RIGHT_ARM;
        // For an animated side, both parts are forced shown before applyArm, whatever visibility
        // they arrived with.
        if (FirstPersonAnimator.isActive(part == AnimationClip.AnimationPart.LEFT_ARM
                ? HumanoidArm.LEFT : HumanoidArm.RIGHT)) {
            pRendererArm.f_104207_ = true;
            pRendererArm.f_233556_ = false;
            pRendererArmwear.f_104207_ = true;
            pRendererArmwear.f_233556_ = false;
        }
        // The model bases are prepared before applyArm reads them for this arm.
        FirstPersonAnimator.prepareModelBases(this.m_7200_());
        // editorPreview is true only while the open screen is an AnimatorScreen set to the
        // FIRST_PERSON perspective.
        boolean editorPreview = Minecraft.m_91087_().f_91080_ instanceof AnimatorScreen editor
                && editor.getPerspective() == AnimationClip.AnimationPerspective.FIRST_PERSON;
        FirstPersonAnimator.applyArm(poseStack, buffer, pRendererArm, part, editorPreview);
        // The armwear copies whatever f_233556_ value applyArm left on the arm, so the two always
        // match when drawn.
        pRendererArmwear.f_233556_ = pRendererArm.f_233556_;
        // Called after applyArm, so the anchor is taken from the pose stack as applyArm left it.
        FirstPersonAnimator.captureHandAnchor(poseStack, pRendererArm, part == AnimationClip.AnimationPart.LEFT_ARM
                ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
    }

    /**
     * Runs after renderHand has drawn the arm. The side is chosen by the same f_102812_ test as
     * the arm animation.
     */
    @Inject(
            method = "renderHand",
            at = @At("TAIL")
    )
    private void turtlecore$renderAnimatedHeldItem(PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
                                                   AbstractClientPlayer player, ModelPart arm, ModelPart armWear,
                                                   CallbackInfo ci) {
        FirstPersonAnimator.renderHeldItem(poseStack, buffer, combinedLight, player, this.m_7200_(),
                arm == this.m_7200_().f_102812_ ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
    }

    @Redirect(
            method = {"renderRightHand", "renderLeftHand"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/player/PlayerRenderer;renderHand(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/geom/ModelPart;Lnet/minecraft/client/model/geom/ModelPart;)V")
    )
    private void turtlecore$renderRestoredHand(PlayerRenderer renderer, PoseStack poseStack, MultiBufferSource buffer,
                                               int combinedLight, AbstractClientPlayer player, ModelPart arm,
                                               ModelPart armWear) {
        // The four flags are saved because the renderHand injections above may rewrite them for
        // this one draw.
        boolean armInvisible = arm.f_233556_;
        boolean armwearInvisible = armWear.f_233556_;
        boolean armVisible = arm.f_104207_;
        boolean armwearVisible = armWear.f_104207_;
        // The pose stack is wrapped around the call so that matrices pushed during the hand draw
        // do not leak into later drawing.
        poseStack.m_85836_();
        try {
            m_117775_(poseStack, buffer, combinedLight, player, arm, armWear);
        } finally {
            poseStack.m_85849_();
            arm.f_233556_ = armInvisible;
            armWear.f_233556_ = armwearInvisible;
            arm.f_104207_ = armVisible;
            armWear.f_104207_ = armwearVisible;
        }
    }

    @Shadow// Just for the compiler
    private void m_117775_(PoseStack poseStack, MultiBufferSource buffer, int combinedLight, AbstractClientPlayer player, ModelPart arm, ModelPart armWear) {}

    /**
     * Bound to the PlayerRenderer method of the same name; called at the start of the render
     * redirect.
     */
    @Shadow
    protected abstract void m_117818_(AbstractClientPlayer pClientPlayer);
}
