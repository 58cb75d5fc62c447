// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class VertexFormat {
    private final ImmutableList<VertexFormatElement> elements;

    /**
     * Keeps only the elements; the game's format also computes offsets and vertex size.
     */
    public VertexFormat(ImmutableMap<String, VertexFormatElement> elementMapping) {
        this.elements = elementMapping.values().asList();
    }

    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
