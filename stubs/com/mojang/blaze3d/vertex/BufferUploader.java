// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.LinkedHashMap;
import java.util.Map;

/** Draws nothing on a GPU here; it counts the vertices drawn, for the frame's record (Minecraft.lastFrame). */
public class BufferUploader {
    /** The vertices drawn since the frame began, by what drew them: a render type and its texture, or a direct draw's shader. */
    public static final Map<String, Integer> DRAWN = new LinkedHashMap<>();

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        draw("shader " + (RenderSystem.getShader() == null ? "none" : RenderSystem.getShader().m_173365_()), buffer);
    }

    /** Draws a finished buffer: its vertices are counted under this name, and the buffer is released. */
    public static void draw(String drawn, BufferBuilder.RenderedBuffer buffer) {
        if (buffer.vertexCount > 0) DRAWN.merge(drawn, buffer.vertexCount, Integer::sum);
        buffer.m_231200_();
    }
}
