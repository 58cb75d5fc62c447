// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL20 {
    public static final int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = 0x8B4D;
    public static final int GL_CURRENT_PROGRAM = 0x8B8D;

    /** No program has uniforms here: every name answers -1. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        return -1;
    }

    public static void glUniform1i(int location, int v0) {
    }

    public static void glUniform1f(int location, float v0) {
    }

    public static void glUniform3i(int location, int v0, int v1, int v2) {
    }

    public static void glUniform3f(int location, float v0, float v1, float v2) {
    }

    public static void glUniformMatrix3fv(int location, boolean transpose, float[] value) {
    }
}
