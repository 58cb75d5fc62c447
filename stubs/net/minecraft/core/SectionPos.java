// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.core;

public class SectionPos {
    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
    public static long m_175568_(BlockPos p) { return m_123209_(p.m_123341_() >> 4, p.m_123342_() >> 4, p.m_123343_() >> 4); }
    public static int m_123213_(long l) { return (int) (l >> 42); }
    public static int m_123225_(long l) { return (int) (l << 44 >> 44); }
    public static int m_123230_(long l) { return (int) (l << 22 >> 42); }
}
