// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.world.level.block.state.properties.Property;

public class MultiPartBlockStateBuilder {
    private final List<PartBuilder> parts = new ArrayList<>();

    public ConfiguredModel.Builder<PartBuilder> part() {
        return new ConfiguredModel.Builder<>(models -> {
            PartBuilder part = new PartBuilder(models);
            parts.add(part);
            return part;
        });
    }

    JsonObject toJson() {
        JsonArray multipart = new JsonArray();
        parts.forEach(part -> multipart.add(part.toJson()));
        JsonObject json = new JsonObject();
        json.add("multipart", multipart);
        return json;
    }

    public class PartBuilder {
        private final ConfiguredModel[] models;
        private final Map<String, String> conditions = new LinkedHashMap<>();

        PartBuilder(ConfiguredModel[] models) { this.models = models; }

        @SafeVarargs
        public final <T extends Comparable<T>> PartBuilder condition(Property<T> property, T... values) {
            // With no owner block, this does not check that the property belongs to the block as
            // Forge does, and a repeated property throws IllegalStateException rather than
            // IllegalArgumentException.
            if (conditions.putIfAbsent(property.m_61708_(), Arrays.stream(values).map(property::m_6940_).collect(Collectors.joining("|"))) != null) {
                throw new IllegalStateException("Duplicate condition for " + property.m_61708_());
            }
            return this;
        }

        public MultiPartBlockStateBuilder end() { return MultiPartBlockStateBuilder.this; }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (!conditions.isEmpty()) {
                JsonObject when = new JsonObject();
                conditions.forEach(when::addProperty);
                json.add("when", when);
            }
            if (models.length == 1) {
                json.add("apply", models[0].toJson());
            } else {
                JsonArray apply = new JsonArray();
                for (ConfiguredModel model : models) apply.add(model.toJson());
                json.add("apply", apply);
            }
            return json;
        }
    }
}
