// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VariantBlockStateBuilder {
    private final Block owner;
    private final Map<String, ConfiguredModel[]> variants = new LinkedHashMap<>();

    VariantBlockStateBuilder(Block owner) { this.owner = owner; }

    void setModels(String key, ConfiguredModel... models) {
        if (variants.putIfAbsent(key, models) != null) throw new IllegalArgumentException("Variant '" + key + "' of " + owner + " is already set");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String key(BlockState state) {
        return state.m_61148_().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().m_61708_()))
                .map(entry -> entry.getKey().m_61708_() + "=" + ((Property) entry.getKey()).m_6940_((Comparable) entry.getValue()))
                .collect(Collectors.joining(","));
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        for (BlockState state : owner.m_49965_().m_61056_()) setModels(key(state), mapper.apply(state));
        return this;
    }

    /**
     * Writes whatever variants were set without checking that they cover every block state,
     * whereas Forge's builder throws when a state is missing.
     */
    JsonObject toJson() {
        JsonObject variantsJson = new JsonObject();
        variants.forEach((key, models) -> {
            if (models.length == 1) {
                variantsJson.add(key, models[0].toJson());
            } else {
                JsonArray array = new JsonArray();
                for (ConfiguredModel model : models) array.add(model.toJson());
                variantsJson.add(key, array);
            }
        });
        JsonObject json = new JsonObject();
        json.add("variants", variantsJson);
        return json;
    }
}
