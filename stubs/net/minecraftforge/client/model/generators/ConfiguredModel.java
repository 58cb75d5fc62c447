// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonObject;

/**
 * Holds only a model and a Y rotation, whereas Forge's ConfiguredModel also carries X rotation,
 * uvlock and weight, which this stub can neither set nor write to JSON.
 */
public final class ConfiguredModel {
    public final ModelFile model;
    public final int rotationY;

    public ConfiguredModel(ModelFile model, int rotationY) {
        this.model = model;
        this.rotationY = rotationY;
    }

    public ConfiguredModel(ModelFile model) { this(model, 0); }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("model", model.getLocation().toString());
        if (rotationY != 0) json.addProperty("y", rotationY);
        return json;
    }

    public static Builder<?> builder() { return new Builder<>(models -> null); }

    public static class Builder<T> {
        private final Function<ConfiguredModel[], T> callback;
        private final List<ConfiguredModel> done = new ArrayList<>();
        private ModelFile model;
        private int rotationY;

        Builder(Function<ConfiguredModel[], T> callback) { this.callback = callback; }

        public Builder<T> modelFile(ModelFile model) {
            model.assertExistence();
            this.model = model;
            return this;
        }

        public Builder<T> rotationY(int value) {
            if (value < 0 || value >= 360 || value % 90 != 0) throw new IllegalArgumentException("Invalid rotation " + value);
            this.rotationY = value;
            return this;
        }

        private ConfiguredModel buildLast() {
            if (model == null) throw new IllegalStateException("No model file set");
            return new ConfiguredModel(model, rotationY);
        }

        public Builder<T> nextModel() {
            done.add(buildLast());
            model = null;
            rotationY = 0;
            return this;
        }

        public ConfiguredModel[] build() {
            List<ConfiguredModel> models = new ArrayList<>(done);
            models.add(buildLast());
            return models.toArray(ConfiguredModel[]::new);
        }

        public T addModel() { return callback.apply(build()); }
    }
}
