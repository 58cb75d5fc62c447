// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.SmoothDouble;
import net.albevia.turtlecore.api.IMouseHandlerAccessor;

/** Carries the accessor that MixinMouseHandler adds in the game, as no mixin is applied here. */
public class MouseHandler implements IMouseHandlerAccessor {
    private final Minecraft f_91503_;
    private final SmoothDouble f_91514_ = new SmoothDouble();
    private final SmoothDouble f_91515_ = new SmoothDouble();
    private double f_91516_;
    private double f_91517_;
    private boolean ignoreFirstMove = true;

    public MouseHandler(Minecraft minecraft) {
        this.f_91503_ = minecraft;
    }

    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    @Override
    public void setAccumulatedDeltaX(double deltaX) { f_91516_ = deltaX; }

    @Override
    public void setAccumulatedDeltaY(double deltaY) { f_91517_ = deltaY; }

    @Override
    public SmoothDouble getSmoothTurnX() { return f_91514_; }

    @Override
    public SmoothDouble getSmoothTurnY() { return f_91515_; }

    public void turnPlayer() {
        LocalPlayer player = f_91503_.f_91074_;
        double dx = f_91516_;
        double dy = f_91517_;
        f_91516_ = 0.0D;
        f_91517_ = 0.0D;
        if (player == null || ignoreFirstMove) {
            ignoreFirstMove = false;
            return;
        }
        // Turns by the raw deltas at a fixed 0.15 factor, with no sensitivity, inversion or
        // smooth-camera step, unlike the game, which scales by the sensitivity option first.
        player.m_146922_(player.m_146908_() + (float) dx * 0.15F);
        player.m_146926_(Math.max(-90.0F, Math.min(90.0F, player.m_146909_() + (float) dy * 0.15F)));
    }
}
