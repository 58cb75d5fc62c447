// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

/**
 * Key events as GLFW would deliver them: with a screen open a press goes to the screen; otherwise
 * the key mappings bound to the key are pressed (a click), and F3 let go toggles the debug screen; a
 * release always releases them. InputEvent.Key follows. Typed characters go to the open screen.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_90893_(long window, int key, int scancode, int action, int modifiers) {
        if (minecraft.f_91080_ != null && action != GLFW.GLFW_RELEASE) {
            minecraft.f_91080_.m_7933_(key, scancode, modifiers);
        } else {
            if (key == GLFW.GLFW_KEY_F3 && action == GLFW.GLFW_RELEASE && minecraft.f_91080_ == null) {
                minecraft.f_91066_.f_92063_ = !minecraft.f_91066_.f_92063_;
            }
            // A key let go is up even when a screen took its press.
            for (KeyMapping mapping : minecraft.f_91066_.f_92059_) {
                if (mapping.m_90832_(key, scancode)) mapping.setDown(action != GLFW.GLFW_RELEASE);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
    }

    public void m_90889_(long window, int codePoint, int modifiers) {
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_5534_((char) codePoint, modifiers);
    }
}
