// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import net.albevia.turtlecore.api.IBufferBuilderAccessor;
import org.lwjgl.system.MemoryUtil;

/** Carries the accessor that MixinBufferBuilder adds in the game; its buffer is native memory, as callers free it. */
public class BufferBuilder implements VertexConsumer, IBufferBuilderAccessor {
    private ByteBuffer buffer;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean defaultColorSet;
    private final int[] defaultColor = new int[4];

    public BufferBuilder(int capacity) {
        this.buffer = MemoryUtil.memAlloc(capacity);
    }

    @Override
    public ByteBuffer getNativeBuffer() { return buffer; }

    @Override
    public void setNativeBuffer(ByteBuffer buffer) { this.buffer = buffer; }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public boolean m_85732_() {
        return building;
    }

    /**
     * Returns only mode, format and vertex count; the game's rendered buffer holds the vertex
     * bytes.
     */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    public void m_85729_() {
        building = false;
        vertices = 0;
    }

    /**
     * Writes nothing, like the other element setters here; the game's builder writes each element
     * into its buffer.
     */
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    /**
     * Only counts; the game's builder also moves its write position on to the next vertex.
     */
    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColorSet = true;
        defaultColor[0] = red;
        defaultColor[1] = green;
        defaultColor[2] = blue;
        defaultColor[3] = alpha;
    }

    @Override
    public void m_141991_() {
        defaultColorSet = false;
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public void m_231200_() {
            released = true;
        }
    }
}
