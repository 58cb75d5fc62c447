// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators.loaders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.model.generators.CustomLoaderBuilder;
import net.minecraftforge.client.model.generators.ModelBuilder;
import net.minecraftforge.common.data.ExistingFileHelper;

public class SeparateTransformsModelBuilder<T extends ModelBuilder<T>> extends CustomLoaderBuilder<T> {
    private T base;
    private final Map<ItemDisplayContext, T> perspectives = new LinkedHashMap<>();

    protected SeparateTransformsModelBuilder() {
        super(new ResourceLocation("forge", "separate_transforms"));
    }

    /**
     * Ignores both arguments, whereas Forge passes the parent builder and file helper into the new
     * loader builder.
     */
    public static <T extends ModelBuilder<T>> SeparateTransformsModelBuilder<T> begin(T parent, ExistingFileHelper existingFileHelper) {
        return new SeparateTransformsModelBuilder<>();
    }

    public SeparateTransformsModelBuilder<T> base(T modelBuilder) {
        this.base = modelBuilder;
        return this;
    }

    public SeparateTransformsModelBuilder<T> perspective(ItemDisplayContext perspective, T modelBuilder) {
        perspectives.put(perspective, modelBuilder);
        return this;
    }

    @Override
    public JsonObject toJson(JsonObject json) {
        super.toJson(json);
        if (base != null) json.add("base", base.toJson());
        JsonObject perspectivesJson = new JsonObject();
        perspectives.forEach((perspective, model) -> perspectivesJson.add(perspectiveName(perspective), model.toJson()));
        json.add("perspectives", perspectivesJson);
        return json;
    }
}
