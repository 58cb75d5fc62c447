// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;
    public static final int KEY_F10 = GLFW.GLFW_KEY_F10;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    private static final Set<Integer> HELD_KEYS = new HashSet<>();

    public static boolean m_84830_(long window, int key) {
        synchronized (HELD_KEYS) {
            return HELD_KEYS.contains(key);
        }
    }

    public static void setKeyHeld(int key, boolean held) {
        synchronized (HELD_KEYS) {
            if (held) HELD_KEYS.add(key);
            else HELD_KEYS.remove(key);
        }
    }
}
