// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super((byte) 6, value);
    }

    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }
}
