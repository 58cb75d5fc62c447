// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    public static void glActiveTexture(int texture) {
    }
}
