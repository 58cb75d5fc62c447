// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

public class LootItemRandomChanceWithLootingCondition {
    public static LootItemCondition.Builder m_81963_(float chance, float lootingMultiplier) {
        return () -> {
            JsonObject json = new JsonObject();
            json.addProperty("condition", "minecraft:random_chance_with_looting");
            json.addProperty("chance", chance);
            json.addProperty("looting_multiplier", lootingMultiplier);
            return json;
        };
    }
}
