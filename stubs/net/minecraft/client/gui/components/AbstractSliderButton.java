// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    /**
     * Draws nothing here; the game draws the track, the handle and the message.
     */
    @Override
    public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        m_168802_(narrationElementOutput);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93585_(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        m_93585_(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT) return false;
        float step = keyCode == GLFW.GLFW_KEY_LEFT ? -1.0F : 1.0F;
        m_93611_(f_93577_ + step / (f_93618_ - 8));
        return true;
    }

    private void m_93585_(double mouseX) {
        m_93611_((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void m_93611_(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (previous != f_93577_) m_5697_();
        m_5695_();
    }
}
