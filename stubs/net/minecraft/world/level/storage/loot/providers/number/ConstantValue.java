// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonObject;

public class ConstantValue implements NumberProvider {
    private final float value;

    private ConstantValue(float value) { this.value = value; }

    public static ConstantValue m_165692_(float value) { return new ConstantValue(value); }

    /**
     * An object here; the game serializes a bare number.
     */
    @Override public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:constant");
        json.addProperty("value", value);
        return json;
    }
}
