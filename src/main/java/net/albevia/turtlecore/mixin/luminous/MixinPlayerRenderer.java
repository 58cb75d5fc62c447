/*
 * At the end of PlayerRenderer.renderHand, this passes the player, the pose stack, the arm part
 * and the sleeve part to LuminousRenderer.captureArms. Vanilla hand rendering is not changed. The
 * buffer source and packed light are received but not used. The capture sees the pose stack as
 * renderHand leaves it at its tail.
 */
package net.albevia.turtlecore.mixin.luminous;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class MixinPlayerRenderer {
    /**
     * TAIL places the call just before the method's final return, after the arm and sleeve have
     * been drawn.
     */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void turtlecore$captureArmVertices(PoseStack poseStack,
                                               MultiBufferSource buffers,
                                               int packedLight,
                                               AbstractClientPlayer player,
                                               ModelPart arm,
                                               ModelPart sleeve,
                                               CallbackInfo ci) {
        LuminousRenderer.captureArms(player, poseStack, arm, sleeve);
    }
}
