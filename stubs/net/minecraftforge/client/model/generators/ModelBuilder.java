// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.math.Transformation;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.common.data.ExistingFileHelper;

/**
 * Serializes only parent, render type, GUI light, root transform, display, textures and loader
 * data, whereas Forge's builder also handles elements and ambient occlusion, which this stub
 * cannot set or write.
 */
public class ModelBuilder<T extends ModelBuilder<T>> extends ModelFile {
    protected final ExistingFileHelper existingFileHelper;
    protected ModelFile parent;
    protected final Map<String, String> textures = new LinkedHashMap<>();
    protected final TransformsBuilder transforms = new TransformsBuilder();
    protected final RootTransformsBuilder rootTransforms = new RootTransformsBuilder();
    protected String renderType;
    protected BlockModel.GuiLight guiLight;
    protected CustomLoaderBuilder<T> customLoader;

    protected ModelBuilder(ResourceLocation outputLocation, ExistingFileHelper existingFileHelper) {
        super(outputLocation);
        this.existingFileHelper = existingFileHelper;
    }

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }

    @Override
    protected boolean exists() { return true; }

    public T parent(ModelFile parent) {
        parent.assertExistence();
        this.parent = parent;
        return self();
    }

    public T texture(String key, ResourceLocation texture) {
        if (!existingFileHelper.exists(texture, PackType.CLIENT_RESOURCES, ".png", "textures")) {
            throw new IllegalArgumentException("Texture " + texture + " does not exist in any known resource pack");
        }
        textures.put(key, texture.toString());
        return self();
    }

    public T renderType(ResourceLocation renderType) {
        this.renderType = renderType.toString();
        return self();
    }

    public T guiLight(BlockModel.GuiLight light) {
        this.guiLight = light;
        return self();
    }

    public TransformsBuilder transforms() { return transforms; }

    public RootTransformsBuilder rootTransforms() { return rootTransforms; }

    public <L extends CustomLoaderBuilder<T>> L customLoader(BiFunction<T, ExistingFileHelper, L> factory) {
        L loader = factory.apply(self(), existingFileHelper);
        this.customLoader = loader;
        return loader;
    }

    static JsonArray array(float... values) {
        JsonArray array = new JsonArray();
        for (float value : values) array.add(value);
        return array;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (parent != null) json.addProperty("parent", parent.getLocation().toString());
        if (renderType != null) json.addProperty("render_type", renderType);
        if (guiLight != null) json.addProperty("gui_light", guiLight.name().toLowerCase(Locale.ROOT));
        if (rootTransforms.transformation != null) json.add("transform", rootTransforms.toJson());
        if (!transforms.views.isEmpty()) {
            JsonObject display = new JsonObject();
            transforms.views.forEach((context, vec) -> display.add(CustomLoaderBuilder.perspectiveName(context), vec.toJson()));
            json.add("display", display);
        }
        if (!textures.isEmpty()) {
            JsonObject textureJson = new JsonObject();
            textures.forEach(textureJson::addProperty);
            json.add("textures", textureJson);
        }
        if (customLoader != null) customLoader.toJson(json);
        return json;
    }

    public class TransformsBuilder {
        private final Map<ItemDisplayContext, TransformVecBuilder> views = new LinkedHashMap<>();

        public TransformVecBuilder transform(ItemDisplayContext context) {
            return views.computeIfAbsent(context, c -> new TransformVecBuilder());
        }
    }

    public class TransformVecBuilder {
        private float[] rotation;
        private float[] translation;
        private float[] scale;
        private float[] rightRotation;

        public TransformVecBuilder rotation(float x, float y, float z) {
            rotation = new float[]{x, y, z};
            return this;
        }

        public TransformVecBuilder translation(float x, float y, float z) {
            translation = new float[]{x, y, z};
            return this;
        }

        public TransformVecBuilder scale(float x, float y, float z) {
            scale = new float[]{x, y, z};
            return this;
        }

        public TransformVecBuilder rightRotation(float x, float y, float z) {
            rightRotation = new float[]{x, y, z};
            return this;
        }

        public TransformsBuilder end() { return transforms; }

        /**
         * Writes each vector that was set, even one equal to the default, whereas Forge leaves out
         * vectors that match the default values.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (rotation != null) json.add("rotation", array(rotation));
            if (translation != null) json.add("translation", array(translation));
            if (scale != null) json.add("scale", array(scale));
            if (rightRotation != null) json.add("right_rotation", array(rightRotation));
            return json;
        }
    }

    public class RootTransformsBuilder {
        private Transformation transformation;

        public RootTransformsBuilder transform(Transformation transformation) {
            this.transformation = transformation;
            return this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            var t = transformation.getTranslation();
            var l = transformation.getLeftRotation();
            var s = transformation.getScale();
            var r = transformation.getRightRotation();
            json.add("translation", array(t.x(), t.y(), t.z()));
            json.add("left_rotation", array(l.x(), l.y(), l.z(), l.w()));
            json.add("scale", array(s.x(), s.y(), s.z()));
            json.add("right_rotation", array(r.x(), r.y(), r.z(), r.w()));
            return json;
        }
    }
}
