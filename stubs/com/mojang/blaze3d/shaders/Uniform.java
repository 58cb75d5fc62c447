// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.shaders;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class Uniform {
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;

    /**
     * Values are only stored, never uploaded, unlike the game, whose uniforms mark themselves
     * dirty and upload to their shader program.
     */
    public Uniform(int count) {
        this.intValues = IntBuffer.allocate(count);
        // Direct, as the game's are: JOML writes a matrix into a buffer by its address.
        this.floatValues = ByteBuffer.allocateDirect(Math.max(count, 16) * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public IntBuffer m_166760_() {
        return intValues;
    }

    public void m_5985_(float x) {
        floatValues.put(0, x);
    }

    public void m_5889_(float x, float y, float z) {
        floatValues.put(0, x).put(1, y).put(2, z);
    }

    public void m_5805_(float x, float y, float z, float w) {
        floatValues.put(0, x).put(1, y).put(2, z).put(3, w);
    }

    public void m_142617_(int x) {
        intValues.put(0, x);
    }

    public void m_7971_(float x, float y) {
        floatValues.put(0, x).put(1, y);
    }

    public void m_142558_(Vector4f vector) {
        m_5805_(vector.x(), vector.y(), vector.z(), vector.w());
    }

    public void m_5679_(Matrix4f matrix) {
        matrix.get(0, floatValues);
    }
}
