// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.resources.metadata.texture;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class TextureMetadataSection {
    public static final MetadataSectionSerializer<TextureMetadataSection> f_119108_ = new MetadataSectionSerializer<>() {
        @Override
        public String m_7991_() {
            return "texture";
        }

        @Override
        public TextureMetadataSection m_6322_(JsonObject json) {
            // The game throws a JSON syntax error for any non-primitive blur or clamp, but
            // one-element arrays pass here.
            return new TextureMetadataSection(json.has("blur") && json.get("blur").getAsBoolean(),
                    json.has("clamp") && json.get("clamp").getAsBoolean());
        }
    };
    private final boolean blur;
    private final boolean clamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        this.blur = blur;
        this.clamp = clamp;
    }

    public boolean m_119115_() {
        return this.blur;
    }

    public boolean m_119116_() {
        return this.clamp;
    }
}
