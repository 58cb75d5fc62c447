// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Locale;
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

    /** A keyboard key by its name in the options ("key.keyboard.f3", or just "f3"; a letter or digit as itself); -1 if unknown. */
    public static int keyByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replace("key.keyboard.", "");
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) return Character.toUpperCase(key.charAt(0));
        return switch (key) {
            case "f3" -> GLFW.GLFW_KEY_F3;
            case "f5" -> GLFW.GLFW_KEY_F5;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            default -> -1;
        };
    }

    /**
     * Ignores the window and answers only from keys set through setKeyHeld, unlike the game, which
     * asks GLFW.
     */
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
