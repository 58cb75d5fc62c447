/*
 * Changes first-person arm rendering and the player model's arm poses, based on TintRenderer and
 * EffectStatusData. Both renderHand hooks run at HEAD. One swaps the buffer source for a
 * TintRenderer wrapper, and the other cancels the arm render when the tint alpha is zero or below.
 * After setModelProperties returns, a frozen player's arm poses are replaced from a stored
 * snapshot. The renderHand hooks depend on VISUAL_EFFECTS and the pose hook on STATUS_EFFECTS.
 */
package net.albevia.turtlecore.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class MixinPlayerRenderer {
    /**
     * argsOnly selects renderHand's only MultiBufferSource argument, so all later uses of it in
     * the method draw through the wrapper. When VISUAL_EFFECTS is off, the argument passes through
     * unchanged.
     */
    @ModifyVariable(method = "renderHand", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource turtlecore$styleArm(MultiBufferSource buffer,
                                                  PoseStack poseStack, MultiBufferSource source, int light,
                                                  AbstractClientPlayer player) {
        return CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)
                ? TintRenderer.wrap(player, Minecraft.m_91087_().m_91296_(), buffer)
                : buffer;
    }

    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void turtlecore$hideArm(PoseStack poseStack, MultiBufferSource source, int light,
                                    AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        if (!CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)) return;
        // A null alpha means the hand renders as usual. A non-null alpha at or below 0.0F skips
        // the whole arm, while 0.5F still lets it render.
        Float alpha = TintRenderer.getAlpha(player, Minecraft.m_91087_().m_91296_());
        if (alpha != null && alpha <= 0.0F) ci.cancel();
    }

    @Inject(method = "setModelProperties", at = @At("RETURN"))
    private void turtlecore$applyFrozenPlayerArmPoses(AbstractClientPlayer player, CallbackInfo ci) {
        if (!CoreModules.isEnabled(CoreModule.STATUS_EFFECTS)) return;
        EffectStatusData.FrozenPoseSnapshot frozen = EffectStatusData.getFrozenPose(player.m_19879_());
        // Needs both a stored snapshot and an isFrozen result of true. A snapshot still stored
        // after isFrozen turns false is ignored, so the arms keep the poses that were just
        // computed.
        if (frozen == null || !EffectStatusData.isFrozen(player.m_19879_())) return;

        PlayerModel<AbstractClientPlayer> model =
                ((PlayerRenderer) (Object) this).m_7200_();
        // Runs at RETURN, so these assignments overwrite whatever setModelProperties has just
        // written to the two fields.
        model.f_102815_ = frozen.leftArmPose();
        model.f_102816_ = frozen.rightArmPose();
    }
}
