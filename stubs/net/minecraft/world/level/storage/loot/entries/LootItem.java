// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem {
    public static Builder m_79579_(ItemLike item) { return new Builder(item); }

    public static class Builder {
        private final ItemLike item;
        private final JsonArray functions = new JsonArray();

        Builder(ItemLike item) { this.item = item; }

        public Builder m_79078_(LootItemFunction.Builder function) {
            functions.add(function.toJson());
            return this;
        }

        /**
         * Writes JSON itself, whereas Minecraft's entry builder returns an entry object for a
         * separate serializer.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "minecraft:item");
            json.addProperty("name", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(item.m_5456_())));
            if (!functions.isEmpty()) json.add("functions", functions);
            return json;
        }
    }
}
