/*
 * Collects vertices per render type into pooled BufferBuilders, tracks the screen-space rectangle
 * that the submitted positions cover, then draws and recycles the builders. Callers get consumers
 * from m_6299_, which wraps each builder so that every position call also widens the bounds. draw
 * submits every builder in first-request order and always closes the batch, even if a submission
 * throws. close resets each builder and returns it to a static pool shared by all batches, or
 * frees its native memory when the pool is full or the buffer is too large; clearPool empties that
 * pool.
 */
package net.albevia.turtlecore.client.renderer.buffer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;
import net.albevia.turtlecore.api.IBufferBuilderAccessor;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class RenderBatch implements MultiBufferSource, AutoCloseable {
    /**
     * At most 128 idle builders are kept. A builder whose native buffer has grown past 1 MiB is
     * freed instead of pooled.
     */
    private static final int MAX_POOLED_BUFFERS = 128;
    private static final int MAX_POOLED_BUFFER_BYTES = 1 << 20; // 1 MiB
    private static final Deque<BufferBuilder> POOL = new ArrayDeque<>();

    private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
    /**
     * Projection times model-view, captured once at construction, so vertices are projected with
     * the matrices active when the batch was created, not when it is drawn.
     */
    private final Matrix4f clipMatrix = new Matrix4f(RenderSystem.getProjectionMatrix())
            .mul(RenderSystem.getModelViewMatrix());
    private final Vector4f clipPosition = new Vector4f();

    /**
     * Bounds start inverted (min 1, max 0) so the first on-screen vertex sets them; with no
     * vertices, getScreenBounds returns {1, 1, 0, 0}.
     */
    private float minX = 1.0f;
    private float minY = 1.0f;
    private float maxX = 0.0f;
    private float maxY = 0.0f;

    public boolean isEmpty() {
        return this.buffers.isEmpty();
    }

    public float[] getScreenBounds() {
        return new float[]{this.minX, this.minY, this.maxX, this.maxY};
    }

    @Override
    public @NotNull VertexConsumer m_6299_(@NotNull RenderType renderType) {
        // There is one builder per render type: a pooled one is reused if available, otherwise a
        // new one with initial size 4096 is made, and either is started with the type's m_173186_
        // and m_110508_ values.
        VertexConsumer delegate = this.buffers.computeIfAbsent(renderType, type -> {
            BufferBuilder builder = POOL.pollFirst();
            if (builder == null) {
                builder = new BufferBuilder(4096);
            }
            builder.m_166779_(type.m_173186_(), type.m_110508_());
            return builder;
        });
        // Each call returns a fresh wrapper, but every wrapper for a type shares one builder;
        // returning this keeps chained calls inside the wrapper.
        return new VertexConsumerWrapper(delegate) {
            @Override
            public @NotNull VertexConsumer m_5483_(double x, double y, double z) {
                RenderBatch.this.clipPosition.set((float) x, (float) y, (float) z, 1.0F)
                        .mul(RenderBatch.this.clipMatrix);
                // A w at or near zero or below means the point is at or behind the camera plane,
                // where dividing by w is meaningless, so the bounds become the whole screen; later
                // vertices cannot shrink them back.
                if (RenderBatch.this.clipPosition.w <= 0.001F) {
                    RenderBatch.this.minX = 0.0F;
                    RenderBatch.this.minY = 0.0F;
                    RenderBatch.this.maxX = 1.0F;
                    RenderBatch.this.maxY = 1.0F;
                } else {
                    // Maps clip space to 0..1 screen space: x/w = -0.5 gives 0.25 and x/w = 1
                    // gives 1. Off-screen vertices give values outside 0..1, which are not
                    // clamped.
                    float screenX = (RenderBatch.this.clipPosition.x / RenderBatch.this.clipPosition.w) * 0.5F + 0.5F;
                    float screenY = (RenderBatch.this.clipPosition.y / RenderBatch.this.clipPosition.w) * 0.5F + 0.5F;
                    RenderBatch.this.minX = Math.min(RenderBatch.this.minX, screenX);
                    RenderBatch.this.minY = Math.min(RenderBatch.this.minY, screenY);
                    RenderBatch.this.maxX = Math.max(RenderBatch.this.maxX, screenX);
                    RenderBatch.this.maxY = Math.max(RenderBatch.this.maxY, screenY);
                }
                delegate.m_5483_(x, y, z);
                return this;
            }
        };
    }

    public void draw() {
        try {
            for (Map.Entry<RenderType, BufferBuilder> entry : this.buffers.entrySet()) {
                // Because buffers is a LinkedHashMap, types are submitted in the order they were
                // first requested.
                entry.getKey().m_276775_(entry.getValue(), RenderSystem.getVertexSorting());
            }
        } finally {
            this.close();
        }
    }

    @Override
    public void close() {
        // Each builder goes through m_85729_ and m_141991_ before it is pooled or freed; one for
        // which m_85732_ is true is first passed through m_231175_ and m_231200_.
        for (BufferBuilder builder : this.buffers.values()) {
            if (builder.m_85732_()) {
                builder.m_231175_().m_231200_();
            }
            builder.m_85729_();
            builder.m_141991_();
            if (POOL.size() < MAX_POOLED_BUFFERS && getNativeBuffer(builder).capacity() <= MAX_POOLED_BUFFER_BYTES) {
                POOL.addLast(builder);
            } else {
                releaseBuffer(builder);
            }
        }
        // Clearing the map makes a second close do nothing and lets the batch be filled again.
        this.buffers.clear();
    }

    /**
     * Frees the native memory of every idle pooled builder; later batches then allocate new
     * builders.
     */
    public static void clearPool() {
        BufferBuilder pooledBuffer;
        while ((pooledBuffer = POOL.pollFirst()) != null) {
            releaseBuffer(pooledBuffer);
        }
    }

    /**
     * The reference is cleared before freeing so the builder keeps no pointer to released memory,
     * and a repeated release returns early on null.
     */
    private static void releaseBuffer(BufferBuilder builder) {
        IBufferBuilderAccessor accessor = (IBufferBuilderAccessor) builder;
        ByteBuffer nativeBuffer = accessor.getNativeBuffer();
        if (nativeBuffer == null) {
            return;
        }
        accessor.setNativeBuffer(null);
        MemoryUtil.getAllocator(false).free(MemoryUtil.memAddress0(nativeBuffer));
    }

    private static ByteBuffer getNativeBuffer(BufferBuilder builder) {
        return ((IBufferBuilderAccessor) builder).getNativeBuffer();
    }
}
