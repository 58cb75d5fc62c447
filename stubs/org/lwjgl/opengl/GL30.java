// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL30 {
    public static final int GL_RGBA32F = 0x8814;
    public static final int GL_R32I = 0x8235;
    public static final int GL_RG32I = 0x823B;
}
