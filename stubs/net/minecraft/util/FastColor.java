// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int m_13655_(int argb) {
            return argb >>> 24;
        }

        public static int m_13665_(int argb) {
            return argb >> 16 & 255;
        }

        public static int m_13667_(int argb) {
            return argb >> 8 & 255;
        }

        public static int m_13669_(int argb) {
            return argb & 255;
        }
    }
}
