// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

public class BlockModel {
    private static final Map<String, ItemDisplayContext> DISPLAY_KEYS = Map.of(
            "thirdperson_righthand", ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
            "thirdperson_lefthand", ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
            "firstperson_righthand", ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
            "firstperson_lefthand", ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            "head", ItemDisplayContext.HEAD, "gui", ItemDisplayContext.GUI,
            "ground", ItemDisplayContext.GROUND, "fixed", ItemDisplayContext.FIXED);
    private final ItemTransforms transforms;

    private BlockModel(ItemTransforms transforms) {
        this.transforms = transforms;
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
                scale.set(Math.min(scale.x(), 4.0F), Math.min(scale.y(), 4.0F), Math.min(scale.z(), 4.0F));
                transforms.put(key.getValue(), new ItemTransform(vector(entry, "rotation", 0.0F), translation, scale,
                        vector(entry, "right_rotation", 0.0F)));
            }
        }
        mirror(transforms, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
        mirror(transforms, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
        return new BlockModel(new ItemTransforms(transforms));
    }

    public ItemTransforms m_111491_() {
        return this.transforms;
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
