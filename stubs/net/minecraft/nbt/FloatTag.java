// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super((byte) 5, value);
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }
}
