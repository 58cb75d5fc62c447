// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private int width;
    private int height;
    /**
     * Fixed at 2; the game sets it from the options and window size.
     */
    private double guiScale = 2.0D;

    public Window(long window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
    }

    public long m_85439_() {
        return window;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }
}
