// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

import java.util.Optional;

/** The sections of a resource's .mcmeta file. */
public class ResourceMetadata {
    private final JsonObject json;

    public ResourceMetadata(JsonObject json) {
        this.json = json;
    }

    public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
        String name = serializer.m_7991_();
        return json.has(name) && json.get(name).isJsonObject()
                ? Optional.ofNullable(serializer.m_6322_(json.getAsJsonObject(name))) : Optional.empty();
    }
}
