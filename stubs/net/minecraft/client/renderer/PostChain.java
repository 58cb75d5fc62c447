// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final List<String> passes = new ArrayList<>();

    /**
     * Only pass names are read here; the game's chain also builds its targets and loads each
     * pass's shader program.
     */
    public PostChain(ResourceManager resourceManager, ResourceLocation location) throws IOException {
        try (Reader reader = new InputStreamReader(resourceManager.m_215595_(location), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("passes")) {
                for (JsonElement pass : json.getAsJsonArray("passes")) {
                    this.passes.add(pass.getAsJsonObject().get("name").getAsString());
                }
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid post effect " + location, invalid);
        }
    }

    @Override
    public void close() {
        this.passes.clear();
    }
}
