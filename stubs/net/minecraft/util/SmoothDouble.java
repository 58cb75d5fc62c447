// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.util;

public class SmoothDouble {
    public void reset() {
    }
}
