/*
 * Shared recipe data generation helpers for subclasses. One registers storage recipes in both
 * directions for nugget to ingot and for ingot to block. The other registers a smelting recipe and
 * a blasting recipe for the same input. Both build each recipe name by appending a child segment
 * to the path of the ResourceLocation passed as namespace, so one base location yields a family of
 * distinct names.
 */
package net.albevia.turtlecore.datagen;

import java.util.function.Consumer;

import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.FinishedRecipe;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.SimpleCookingRecipeBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public abstract class CoreRecipeProvider extends RecipeProvider {
    protected CoreRecipeProvider(PackOutput packOutput) {
        super(packOutput);
    }

    protected static void nineBlockCycle(Consumer<FinishedRecipe> writer, ItemLike nugget, ItemLike ingot, ItemLike block, ResourceLocation namespace) {
        // The first call pairs nugget and ingot, both in MISC; the second pairs ingot and block,
        // with the block in BUILDING_BLOCKS. With namespace modid:copper the names become
        // modid:copper/ingot_from_nuggets, modid:copper/nuggets_from_ingot,
        // modid:copper/block_from_ingots and modid:copper/ingots_from_block.
        m_247368_(writer, RecipeCategory.MISC, nugget, RecipeCategory.MISC, ingot,
                child(namespace, "ingot_from_nuggets").toString(), null,
                child(namespace, "nuggets_from_ingot").toString(), null);
        m_247368_(writer, RecipeCategory.MISC, ingot, RecipeCategory.BUILDING_BLOCKS, block,
                child(namespace, "block_from_ingots").toString(), null,
                child(namespace, "ingots_from_block").toString(), null);
    }

    protected static void smeltAndBlast(Consumer<FinishedRecipe> writer, ItemLike input, ItemLike  result, float experience, int smeltingTimeTicks, int blastingTimeTicks, ResourceLocation namespace) {
        // Rejects NaN, infinite or negative experience and zero or negative cook times before
        // either recipe reaches writer, so a bad call writes nothing at all.
        if (!Float.isFinite(experience) || experience < 0.0f || smeltingTimeTicks <= 0 || blastingTimeTicks <= 0) {
            throw new IllegalArgumentException("Cooking recipes require nonnegative experience and positive cooking times");
        }
        // Both recipes share the input ingredient and experience but take their own cook times,
        // and they are saved under namespace/smelting and namespace/blasting so the two never
        // share a name.
        SimpleCookingRecipeBuilder.m_246179_(Ingredient.m_43929_(input), RecipeCategory.MISC, result, experience, smeltingTimeTicks)
                .m_126132_(m_176602_(input), m_125977_(input))
                .m_126140_(writer, child(namespace, "smelting"));
        SimpleCookingRecipeBuilder.m_245681_(Ingredient.m_43929_(input), RecipeCategory.MISC, result, experience, blastingTimeTicks)
                .m_126132_(m_176602_(input), m_125977_(input))
                .m_126140_(writer, child(namespace, "blasting"));
    }

    private static ResourceLocation child(ResourceLocation namespace, String childName) {
        // The lambda appends a slash and childName to the path; for example, modid:iron_ore with
        // "smelting" gives modid:iron_ore/smelting.
        return namespace.m_247266_(path -> path + "/" + childName);
    }

}
