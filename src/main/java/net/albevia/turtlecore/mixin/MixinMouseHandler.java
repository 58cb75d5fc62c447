/*
 * Cancels turnPlayer while Immobilization reports the client's player as immobilized, and exposes
 * the shadowed delta fields and SmoothDouble fields through IMouseHandlerAccessor. A cancel skips
 * the whole turnPlayer body for that call. The getters return the live SmoothDouble objects held
 * by the handler, not copies.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.SmoothDouble;
import net.albevia.turtlecore.api.IMouseHandlerAccessor;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MixinMouseHandler implements IMouseHandlerAccessor {
    @Shadow @Final private Minecraft f_91503_;
    @Shadow private double f_91516_;
    @Shadow private double f_91517_;
    @Shadow @Final private SmoothDouble f_91514_;
    @Shadow @Final private SmoothDouble f_91515_;

    /**
     * Checks CoreModules.isEnabled rather than isCommonEnabled, which the entity-side hooks use.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void turtlecore$preventLookWhileImmobilized(CallbackInfo ci) {
        if (!CoreModules.isEnabled(CoreModule.STATUS_EFFECTS)) return;

        LocalPlayer player = this.f_91503_.f_91074_;
        if (Immobilization.isImmobilized(player)) {
            ci.cancel();
        }
    }

    /**
     * Writing the delta fields directly lets other code discard pending mouse movement, for
     * example by setting both to 0.0.
     */
    @Override
    public void setAccumulatedDeltaX(double deltaX) {
        this.f_91516_ = deltaX;
    }

    @Override
    public void setAccumulatedDeltaY(double deltaY) {
        this.f_91517_ = deltaY;
    }

    @Override
    public SmoothDouble getSmoothTurnX() {
        return this.f_91514_;
    }

    @Override
    public SmoothDouble getSmoothTurnY() {
        return this.f_91515_;
    }
}
