/*
 * Hands first-person arm and item rendering to FirstPersonAnimator. At the start of
 * renderHandsWithItems, bindings are refreshed and the shadowed stack fields are resynced from the
 * player's held items while an arm is posed. At its end, first-person particles are drawn. In
 * renderArmWithItem, right after the pushPose call, an active arm's clip decides which vanilla
 * motions survive. Roots for both arms are then prepared, m_109346_ draws the selected arm, and
 * the vanilla remainder is cancelled. The two @Unique flags carry each arm's posed state from one
 * frame into the next.
 */
package net.albevia.turtlecore.mixin.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class MixinItemInHandRenderer {
    /**
     * The f_109300_ and f_109301_ stacks are overwritten in syncHeldPoses. The float pairs are
     * read for equip progress in applyFirstPersonAnimation.
     */
    @Shadow private ItemStack f_109300_;
    @Shadow private ItemStack f_109301_;
    @Shadow private float f_109302_;
    @Shadow private float f_109303_;
    @Shadow private float f_109304_;
    @Shadow private float f_109305_;
    /**
     * These flags hold whether each arm had a clip on the previous frame, so the frame in which a
     * pose ends still copies the stack once.
     */
    @Unique private boolean turtlecore$mainHandPosed;
    @Unique private boolean turtlecore$offHandPosed;

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void turtlecore$syncHeldPoses(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer,
                                          LocalPlayer player, int packedLight, CallbackInfo ci) {
        // The refresh happens before any getAnimationClip lookup, so this frame's posed checks see
        // current bindings.
        AnimationBindings.refresh(player);
        boolean mainPosed = FirstPersonAnimator.getAnimationClip(player.m_5737_()) != null;
        boolean offPosed = FirstPersonAnimator.getAnimationClip(player.m_5737_().m_20828_()) != null;
        // Keep the rendered stacks in sync while posed and for the frame after a pose ends
        if (mainPosed || this.turtlecore$mainHandPosed) {
            this.f_109300_ = player.m_21205_();
        }
        if (offPosed || this.turtlecore$offHandPosed) {
            this.f_109301_ = player.m_21206_();
        }
        // The flags are updated only after the copies above, so those checks saw last frame's
        // state. If a pose runs for frame 1 and ends on frame 2, frames 1 and 2 copy the stack and
        // frame 3 does not.
        this.turtlecore$mainHandPosed = mainPosed;
        this.turtlecore$offHandPosed = offPosed;
    }

    @Inject(method = "renderHandsWithItems", at = @At("TAIL"))
    private void turtlecore$renderLocalParticles(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer,
                                           LocalPlayer player, int packedLight, CallbackInfo ci) {
        // TAIL placement means this runs after both hands have been rendered.
        AnimationEmitterHandler.renderFirstPersonParticles(partialTicks);
    }

    /**
     * Injecting just after pushPose puts this hook's work inside the pose pushed for this arm.
     */
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER), cancellable = true)
    private void turtlecore$applyFirstPersonAnimation(AbstractClientPlayer player, float partialTick, float handPitch,
                                                      InteractionHand hand, float swingProgress, ItemStack heldItem,
                                                      float equippedProgress, PoseStack poseStack, MultiBufferSource buffer,
                                                      int packedLight, CallbackInfo ci) {
        HumanoidArm selectedArm = hand == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        // Arms with no active animation fall straight through to vanilla rendering.
        if (!FirstPersonAnimator.isActive(selectedArm)) {
            return;
        }

        AnimationClip clip = FirstPersonAnimator.getAnimationClip(selectedArm);
        // An active arm with no clip gets a default GripSettings.
        GripSettings activeGrip = clip == null ? new GripSettings() : clip.getGrip(selectedArm);
        // Both sides of the comparison encode a hand as 1 for main and -1 for off. The test is
        // therefore true only when the hand being rendered is the one m_7655_ returns.
        int currentHand = player.m_7655_() == InteractionHand.MAIN_HAND ? 1 : -1;
        // With vanillaUse set, m_6117_ true and this hand matching, the hook returns and vanilla
        // draws the hand.
        if (activeGrip.vanillaUse && player.m_6117_() && currentHand == (hand == InteractionHand.MAIN_HAND ? 1 : -1)) {
            return;
        }

        try {
            // Every arm is prepared on each call, not only the selected one, and each uses its own
            // grip flags.
            for (HumanoidArm arm : HumanoidArm.values()) {
                AnimationClip armClip = FirstPersonAnimator.getAnimationClip(arm);
                GripSettings armGrip = armClip == null ? new GripSettings() : armClip.getGrip(arm);
                InteractionHand currentHandEnum = arm == player.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                // The main hand uses the f_109303_/f_109302_ pair and the off hand uses the
                // f_109305_/f_109304_ pair. The m_14179_ result is subtracted from 1.
                float vanillaEquipProgress = currentHandEnum == InteractionHand.MAIN_HAND
                        ? 1.0F - Mth.m_14179_(partialTick, this.f_109303_, this.f_109302_)
                        : 1.0F - Mth.m_14179_(partialTick, this.f_109305_, this.f_109304_);
                // Swing comes from m_21324_ only when f_20912_ equals this arm's hand. Otherwise
                // it is 0.
                float vanillaSwingProgress = player.f_20912_ == currentHandEnum ? player.m_21324_(partialTick) : 0.0F;
                // A grip flag that is off passes 0, so prepareRoot applies no equip or swing for
                // that motion.
                FirstPersonAnimator.prepareRoot(poseStack, arm,
                        armGrip.vanillaEquip ? vanillaEquipProgress : 0.0F,
                        armGrip.vanillaSwing ? vanillaSwingProgress : 0.0F);
            }

            // The selected arm uses the equippedProgress and swingProgress passed to this method,
            // not the values recomputed in the loop.
            this.m_109346_(poseStack, buffer, packedLight,
                    activeGrip.vanillaEquip ? equippedProgress : 0.0F,
                    activeGrip.vanillaSwing ? swingProgress : 0.0F,
                    selectedArm);
        } finally {
            // This call sits in finally so it still runs when prepareRoot or m_109346_ throws.
            poseStack.m_85849_();
        }
        // The method is cancelled only after a normal render. An exception leaves before reaching
        // this line.
        ci.cancel();
    }

    @Shadow
    protected abstract void m_109346_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float equippedProgress, float swingProgress, HumanoidArm arm);
}
