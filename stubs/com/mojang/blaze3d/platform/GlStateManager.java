// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor {
        ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ZERO
    }

    public enum DestFactor {
        ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ZERO
    }
}
