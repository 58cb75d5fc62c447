// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
    }

    public String getName() {
        return name;
    }

    public boolean m_90832_(int keysym, int scancode) {
        return keysym == key && key != -1;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        // In this stub going down counts a click; in the game setDown only sets the state, and
        // KeyMapping.click counts presses.
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean consumeClick() {
        return m_90859_();
    }

    public Component m_90863_() {
        return key >= 32 && key < 127 ? Component.m_237113_(String.valueOf((char) key))
                : Component.m_237115_("key.keyboard.unknown");
    }
}
