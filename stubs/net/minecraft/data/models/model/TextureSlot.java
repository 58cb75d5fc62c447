// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.models.model;

public final class TextureSlot {
    public static final TextureSlot f_125867_ = new TextureSlot("all");
    public static final TextureSlot f_125858_ = new TextureSlot("fire");
    public static final TextureSlot f_125863_ = new TextureSlot("layer0");

    private final String id;

    private TextureSlot(String id) { this.id = id; }

    public String m_125897_() { return id; }
}
