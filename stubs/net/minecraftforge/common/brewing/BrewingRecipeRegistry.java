// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrewingRecipeRegistry {
    private static final List<IBrewingRecipe> RECIPES = new CopyOnWriteArrayList<>();

    public static boolean addRecipe(IBrewingRecipe recipe) { return RECIPES.add(recipe); }

    /** The first recipe that takes both stacks gives the output; none gives the empty stack. */
    public static ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        for (IBrewingRecipe recipe : RECIPES) {
            if (recipe.isInput(input) && recipe.isIngredient(ingredient)) {
                ItemStack output = recipe.getOutput(input, ingredient);
                if (!output.m_41619_()) return output;
            }
        }
        return ItemStack.f_41583_;
    }
}
