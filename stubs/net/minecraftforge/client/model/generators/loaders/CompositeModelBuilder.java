// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators.loaders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.model.generators.CustomLoaderBuilder;
import net.minecraftforge.client.model.generators.ModelBuilder;
import net.minecraftforge.common.data.ExistingFileHelper;

public class CompositeModelBuilder<T extends ModelBuilder<T>> extends CustomLoaderBuilder<T> {
    private final Map<String, T> children = new LinkedHashMap<>();

    protected CompositeModelBuilder() {
        super(new ResourceLocation("forge", "composite"));
    }

    /**
     * Ignores both arguments, whereas Forge passes the parent builder and file helper into the new
     * loader builder.
     */
    public static <T extends ModelBuilder<T>> CompositeModelBuilder<T> begin(T parent, ExistingFileHelper existingFileHelper) {
        return new CompositeModelBuilder<>();
    }

    public CompositeModelBuilder<T> child(String name, T modelBuilder) {
        children.put(name, modelBuilder);
        return this;
    }

    @Override
    public JsonObject toJson(JsonObject json) {
        super.toJson(json);
        JsonObject childrenJson = new JsonObject();
        children.forEach((name, child) -> childrenJson.add(name, child.toJson()));
        json.add("children", childrenJson);
        return json;
    }
}
