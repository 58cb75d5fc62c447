// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Reads only the sampler and uniform names from the JSON under shaders/core; unlike the game's
 * class, it compiles nothing, takes program ids from a counter and touches no OpenGL.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AtomicInteger NEXT_PROGRAM = new AtomicInteger(1);
    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId = NEXT_PROGRAM.getAndIncrement();
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private final Uniform dummyUniform = new Uniform(16);

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat vertexFormat) throws IOException {
        this.name = name.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation definition = new ResourceLocation(name.m_135827_(), "shaders/core/" + name.m_135815_() + ".json");
        try (Reader reader = new InputStreamReader(resources.m_215595_(definition), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("samplers")) {
                for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                    this.samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
                }
            }
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = element.getAsJsonObject();
                    int count = uniform.has("count") ? uniform.get("count").getAsInt() : 1;
                    this.uniforms.put(uniform.get("name").getAsString(), new Uniform(Math.max(count, 16)));
                }
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid shader definition " + definition, invalid);
        }
    }

    public String m_173365_() {
        return this.name;
    }

    public int m_108943_() {
        return this.programId;
    }

    public Uniform m_173348_(String name) {
        return this.uniforms.get(name);
    }

    public Uniform m_173356_(String name) {
        Uniform uniform = this.m_173348_(name);
        return uniform == null ? this.dummyUniform : uniform;
    }

    public void m_173350_(String name, Object texture) {
        if (this.samplers.containsKey(name)) {
            this.samplers.put(name, texture);
        }
    }

    /**
     * This method and the next have empty bodies in this stub, while the game's versions bind and
     * unbind the program.
     */
    public void m_173363_() {
    }

    public void m_173362_() {
    }

    @Override
    public void close() {
        // Clears the maps only, since there is no GL program to delete.
        this.uniforms.clear();
        this.samplers.clear();
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + this.name + ", " + this.vertexFormat + "]";
    }
}
