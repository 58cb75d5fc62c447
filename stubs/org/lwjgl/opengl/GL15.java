// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL15 {
    public static final int GL_DYNAMIC_DRAW = 0x88E8;
    private static int lastBuffer;

    public static int glGenBuffers() {
        return ++lastBuffer;
    }

    public static void glBindBuffer(int target, int buffer) {
    }

    public static void glBufferData(int target, int[] data, int usage) {
    }

    public static void glBufferData(int target, float[] data, int usage) {
    }

    public static void glDeleteBuffers(int buffer) {
    }
}
