/*
 * Holds the mod's key mappings as constants in one translated category; R and P are the only
 * default keys, and the others start unbound.
 */
package net.albevia.turtlecore.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/** Key mappings; each is registered by the client mod-bus handlers of its module. */
public final class CoreKeyBinding {
    /**
     * Translation key of the controls category shared by every mapping here.
     */
    private static final String CATEGORY = "key.categories.turtlecore";

    public static final KeyMapping LOCK_ON = new KeyMapping("key.turtlecore.lock_on", GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping OPEN_PARTY = new KeyMapping("key.turtlecore.open_party", GLFW.GLFW_KEY_P, CATEGORY);
    /**
     * GLFW_KEY_UNKNOWN leaves the action without a default key until the player assigns one.
     */
    public static final KeyMapping PLAY_CINEMATIC = new KeyMapping("key.turtlecore.play_cinematic", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);
    public static final KeyMapping TRIGGER_CAMERA_RUMBLE = new KeyMapping("key.turtlecore.trigger_camera_rumble", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);
    public static final KeyMapping TOGGLE_DYNAMIC_LIGHTING = new KeyMapping("key.turtlecore.toggle_dynamic_lighting", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);
    public static final KeyMapping TOGGLE_PERSONAL_LIGHT = new KeyMapping("key.turtlecore.toggle_personal_light", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);
    public static final KeyMapping LIGHTING_SETTINGS = new KeyMapping("key.turtlecore.lighting_settings", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);

    private CoreKeyBinding() {
    }
}
