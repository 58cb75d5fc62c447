// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

public class Timer {
    public float f_92518_;
    public float f_92519_;
    private long lastMs;
    private final float msPerTick;

    public Timer(float ticksPerSecond, long nowMs) {
        this.msPerTick = 1000.0F / ticksPerSecond;
        this.lastMs = nowMs;
    }

    public int m_92525_(long nowMs) {
        f_92519_ = (nowMs - lastMs) / msPerTick;
        lastMs = nowMs;
        f_92518_ += f_92519_;
        int ticks = (int) f_92518_;
        f_92518_ -= ticks;
        return ticks;
    }
}
