// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

public class LootItemKilledByPlayerCondition {
    public static LootItemCondition.Builder m_81901_() {
        return () -> {
            JsonObject json = new JsonObject();
            json.addProperty("condition", "minecraft:killed_by_player");
            return json;
        };
    }
}
