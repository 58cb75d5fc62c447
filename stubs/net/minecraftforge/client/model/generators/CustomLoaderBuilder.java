// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.model.generators;

import java.util.Locale;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class CustomLoaderBuilder<T extends ModelBuilder<T>> {
    protected final ResourceLocation loaderId;

    /**
     * Unlike Forge's constructor, takes no parent builder or file helper.
     */
    protected CustomLoaderBuilder(ResourceLocation loaderId) { this.loaderId = loaderId; }

    protected static String perspectiveName(ItemDisplayContext context) {
        return context.name().toLowerCase(Locale.ROOT).replace("_person_", "person_").replace("_hand", "hand");
    }

    public JsonObject toJson(JsonObject json) {
        json.addProperty("loader", loaderId.toString());
        return json;
    }
}
