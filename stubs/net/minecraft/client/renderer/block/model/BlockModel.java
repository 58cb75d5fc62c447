// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

/**
 * Reads only the display transforms and the model's own literal textures; parents, elements,
 * ambient occlusion, gui light and overrides are ignored, unlike in the game's loader.
 */
public class BlockModel {
    private static final Map<String, ItemDisplayContext> DISPLAY_KEYS = Map.of(
            "thirdperson_righthand", ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
            "thirdperson_lefthand", ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
            "firstperson_righthand", ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
            "firstperson_lefthand", ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            "head", ItemDisplayContext.HEAD, "gui", ItemDisplayContext.GUI,
            "ground", ItemDisplayContext.GROUND, "fixed", ItemDisplayContext.FIXED);
    private final ItemTransforms transforms;
    private final Map<String, Material> textures;
    private final List<BlockElement> elements;

    public BlockModel(ItemTransforms transforms, Map<String, Material> textures, List<BlockElement> elements) {
        this.transforms = transforms;
        this.textures = textures;
        this.elements = elements;
    }

    public static BlockModel m_111461_(Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        Map<ItemDisplayContext, ItemTransform> transforms = new EnumMap<>(ItemDisplayContext.class);
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : new JsonObject();
        for (Map.Entry<String, ItemDisplayContext> key : DISPLAY_KEYS.entrySet()) {
            if (display.has(key.getKey())) {
                JsonObject entry = display.getAsJsonObject(key.getKey());
                Vector3f translation = vector(entry, "translation", 0.0F).mul(0.0625F);
                translation.set(clamp(translation.x()), clamp(translation.y()), clamp(translation.z()));
                Vector3f scale = vector(entry, "scale", 1.0F);
                // Capped only from above, where the game also floors it at -4, so a scale of -10
                // stays -10 here.
                scale.set(Math.min(scale.x(), 4.0F), Math.min(scale.y(), 4.0F), Math.min(scale.z(), 4.0F));
                transforms.put(key.getValue(), new ItemTransform(vector(entry, "rotation", 0.0F), translation, scale,
                        vector(entry, "right_rotation", 0.0F)));
            }
        }
        mirror(transforms, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
        mirror(transforms, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
        // The model's own textures (a parent's are not looked up); "#name" references are left out.
        Map<String, Material> textures = new HashMap<>();
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> texture : json.getAsJsonObject("textures").entrySet()) {
                String name = texture.getValue().getAsString();
                if (!name.startsWith("#")) textures.put(texture.getKey(), new Material(TextureAtlas.f_118259_, new ResourceLocation(name)));
            }
        }
        return new BlockModel(new ItemTransforms(transforms), textures, List.of());
    }

    public ItemTransforms m_111491_() {
        return this.transforms;
    }

    public boolean m_111477_(String name) {
        return this.textures.containsKey(name);
    }

    /**
     * An unknown name gives null here, where the game falls back to the missing-texture material.
     */
    public Material m_111480_(String name) {
        return this.textures.get(name);
    }

    public List<BlockElement> m_111436_() {
        return this.elements;
    }

    private static void mirror(Map<ItemDisplayContext, ItemTransform> transforms, ItemDisplayContext right, ItemDisplayContext left) {
        if (!transforms.containsKey(left) && transforms.containsKey(right)) {
            transforms.put(left, transforms.get(right));
        }
    }

    private static float clamp(float value) {
        return Math.max(-5.0F, Math.min(5.0F, value));
    }

    private static Vector3f vector(JsonObject json, String name, float fallback) {
        if (!json.has(name)) {
            return new Vector3f(fallback);
        }
        JsonArray array = json.getAsJsonArray(name);
        if (array.size() != 3) {
            // Throws IllegalArgumentException where the game throws JsonParseException.
            throw new IllegalArgumentException("Expected 3 " + name + " values, found: " + array.size());
        }
        float[] values = new float[3];
        int i = 0;
        for (JsonElement element : array) {
            values[i++] = element.getAsFloat();
        }
        return new Vector3f(values[0], values[1], values[2]);
    }

    public enum GuiLight {
        FRONT, SIDE
    }
}
