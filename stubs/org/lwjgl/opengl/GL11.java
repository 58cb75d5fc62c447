// Stand-in for the GL driver (LWJGL OpenGL), written from turtlecore's callers: a GL context with nothing enabled,
// no objects bound and no uniforms; the constants have the OpenGL specification's values.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_SCISSOR_BOX = 0x0C10;
    public static final int GL_SCISSOR_TEST = 0x0C11;
    public static final int GL_RGBA8 = 0x8058;
    private static int lastTexture;

    public static boolean glIsEnabled(int cap) {
        return false;
    }

    /** A limit answers the specification's minimum (of OpenGL 3.2 core, the context the game asks for); a binding, 0; the active texture unit, the first. */
    public static int glGetInteger(int pname) {
        return switch (pname) {
            case GL31.GL_MAX_TEXTURE_BUFFER_SIZE -> 65536;
            case GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS -> 48;
            case GL13.GL_ACTIVE_TEXTURE -> GL13.GL_TEXTURE0;
            default -> 0;
        };
    }

    public static void glGetIntegerv(int pname, int[] params) {
        params[0] = glGetInteger(pname);
    }

    public static int glGenTextures() {
        return ++lastTexture;
    }

    public static void glBindTexture(int target, int texture) {
    }

    public static void glDeleteTextures(int texture) {
    }
}
