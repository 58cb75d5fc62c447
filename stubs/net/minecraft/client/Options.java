// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public boolean f_92062_;
    public boolean f_92063_;
    /**
     * Every key binding and value here keeps a fixed default; nothing is read from an options
     * file, as the game's Options does when built.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, "key.categories.inventory");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = java.util.stream.IntStream.rangeClosed(1, 9)
            .mapToObj(slot -> new KeyMapping("key.hotbar." + slot, GLFW.GLFW_KEY_0 + slot, "key.categories.inventory")).toArray(KeyMapping[]::new);
    public KeyMapping[] f_92059_ = java.util.stream.Stream.concat(java.util.stream.Stream.of(keyAttack, keyUse, keyUp, keyLeft,
            keyDown, keyRight, keyJump, keyShift, keySwapOffhand, keyTogglePerspective), java.util.Arrays.stream(keyHotbarSlots)).toArray(KeyMapping[]::new);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public int renderDistance = 12;

    public int m_193772_() {
        return renderDistance;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
