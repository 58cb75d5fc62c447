// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final int index;
    private final Usage usage;

    public VertexFormatElement(int index, Usage usage) {
        this.index = index;
        this.usage = usage;
    }

    public Usage m_86048_() {
        return usage;
    }

    public int m_86049_() {
        return index;
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
    }
}
