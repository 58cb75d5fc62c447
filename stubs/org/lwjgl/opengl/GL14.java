// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_FUNC_ADD = 0x8006;
}
