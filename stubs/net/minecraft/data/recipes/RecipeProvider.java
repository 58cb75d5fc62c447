// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class RecipeProvider implements DataProvider {
    protected final PackOutput output;

    protected RecipeProvider(PackOutput output) { this.output = output; }

    protected abstract void buildRecipes(Consumer<FinishedRecipe> writer);

    /**
     * Only recipe files are written, while Minecraft's provider also saves each recipe's
     * advancement, which this FinishedRecipe has no way to supply.
     */
    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        List<CompletableFuture<?>> writes = new ArrayList<>();
        List<ResourceLocation> seen = new ArrayList<>();
        buildRecipes(recipe -> {
            if (seen.contains(recipe.getId())) throw new IllegalStateException("Duplicate recipe " + recipe.getId());
            seen.add(recipe.getId());
            writes.add(DataProvider.saveStable(cache, recipe.serializeRecipe(), output.json(PackOutput.Target.DATA_PACK, "recipes", recipe.getId())));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() { return "Recipes"; }

    static String id(ItemLike item) { return ForgeRegistries.ITEMS.getKey(item.m_5456_()).toString(); }

    static FinishedRecipe recipe(ResourceLocation id, JsonObject json) {
        return new FinishedRecipe() {
            @Override
            public ResourceLocation getId() { return id; }

            @Override
            public JsonObject serializeRecipe() { return json; }
        };
    }

    private static JsonObject item(ItemLike item, int count) {
        JsonObject json = new JsonObject();
        json.addProperty("item", id(item));
        if (count > 1) json.addProperty("count", count);
        return json;
    }

    /**
     * Unlike Minecraft's helper, neither recipe gets an unlock criterion or advancement, and both
     * go straight to the given consumer.
     */
    public static void m_247368_(Consumer<FinishedRecipe> writer, RecipeCategory unpackedCategory, ItemLike unpacked,
                                 RecipeCategory packedCategory, ItemLike packed, String packedName, String packedGroup,
                                 String unpackedName, String unpackedGroup) {
        JsonObject shapeless = new JsonObject();
        shapeless.addProperty("type", "minecraft:crafting_shapeless");
        shapeless.addProperty("category", unpackedCategory.name().toLowerCase(Locale.ROOT));
        if (unpackedGroup != null) shapeless.addProperty("group", unpackedGroup);
        JsonArray ingredients = new JsonArray();
        ingredients.add(item(packed, 1));
        shapeless.add("ingredients", ingredients);
        shapeless.add("result", item(unpacked, 9));
        writer.accept(recipe(new ResourceLocation(unpackedName), shapeless));

        JsonObject shaped = new JsonObject();
        shaped.addProperty("type", "minecraft:crafting_shaped");
        shaped.addProperty("category", packedCategory.name().toLowerCase(Locale.ROOT));
        if (packedGroup != null) shaped.addProperty("group", packedGroup);
        JsonArray pattern = new JsonArray();
        for (int row = 0; row < 3; row++) pattern.add("###");
        shaped.add("pattern", pattern);
        JsonObject key = new JsonObject();
        key.add("#", item(unpacked, 1));
        shaped.add("key", key);
        shaped.add("result", item(packed, 1));
        writer.accept(recipe(new ResourceLocation(packedName), shaped));
    }

    protected static String m_176602_(ItemLike item) {
        return "has_" + ForgeRegistries.ITEMS.getKey(item.m_5456_()).m_135815_();
    }

    /**
     * Builds the inventory_changed criterion as raw JSON, while Minecraft returns a trigger
     * instance object.
     */
    protected static JsonObject m_125977_(ItemLike item) {
        JsonObject predicate = new JsonObject();
        JsonArray items = new JsonArray();
        items.add(id(item));
        predicate.add("items", items);
        JsonArray predicates = new JsonArray();
        predicates.add(predicate);
        JsonObject conditions = new JsonObject();
        conditions.add("items", predicates);
        JsonObject criterion = new JsonObject();
        criterion.addProperty("trigger", "minecraft:inventory_changed");
        criterion.add("conditions", conditions);
        return criterion;
    }
}
