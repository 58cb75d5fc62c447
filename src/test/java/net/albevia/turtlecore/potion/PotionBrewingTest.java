/*
 * Registers fresh potions and items with Forge, adds one PotionBrewingRecipe to
 * BrewingRecipeRegistry, and asks getOutput for the matching input and three inputs that must not
 * brew. The potion helper registers each new Potion under the brewtest namespace before it is used
 * in a recipe or stack.
 */
package net.albevia.turtlecore.potion;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class PotionBrewingTest {
    /** C7: a dependent's recipe, registered with Forge, brews its exact input potion into the output. */
    @Test
    void recipeBrewsOnlyItsInputPotionWithItsIngredient() {
        Potion water = potion("water");
        Potion awkward = potion("awkward");
        Potion strong = potion("strong");
        // A PotionItem so PotionUtils can put a potion on its stacks; wart is a plain item used as
        // the ingredient.
        Item bottle = new PotionItem(new Item.Properties());
        Item wart = new Item(new Item.Properties());
        BrewingRecipeRegistry.addRecipe(new PotionBrewingRecipe(water, wart, awkward));

        // The input is a stack of 3 water bottles.
        ItemStack brewed = BrewingRecipeRegistry.getOutput(PotionUtils.m_43549_(new ItemStack(bottle, 3), water), new ItemStack(wart));
        assertSame(awkward, PotionUtils.m_43579_(brewed));
        // The brewed stack holds one item even though the input stack held 3.
        assertTrue(brewed.m_41613_() == 1);
        // Another potion, another ingredient, or a plain item as input brews nothing.
        assertTrue(BrewingRecipeRegistry.getOutput(PotionUtils.m_43549_(new ItemStack(bottle), strong), new ItemStack(wart)).m_41619_());
        // The right potion with the wrong ingredient, here another bottle, gives an empty stack.
        assertTrue(BrewingRecipeRegistry.getOutput(PotionUtils.m_43549_(new ItemStack(bottle), water), new ItemStack(bottle)).m_41619_());
        // A plain item carrying no potion as input also gives an empty stack.
        assertTrue(BrewingRecipeRegistry.getOutput(new ItemStack(wart), new ItemStack(wart)).m_41619_());
    }

    private static Potion potion(String name) {
        Potion potion = new Potion();
        ForgeRegistries.POTIONS.register(new ResourceLocation("brewtest", name), potion);
        return potion;
    }
}
