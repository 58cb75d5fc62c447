// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int textureId, int mipmapLevel, int width, int height) {
    }
}
