/*
 * Brewing recipe that turns one exact input potion plus one ingredient item into an output potion.
 * getOutput runs isInput and isIngredient again itself, so any pair that fails either check gets
 * ItemStack.f_41583_.
 */
package net.albevia.turtlecore.potion;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.common.brewing.IBrewingRecipe;

public final class PotionBrewingRecipe implements IBrewingRecipe {
    private final Potion inputPotion;
    private final Item ingredientItem;
    private final Potion outputPotion;

    public PotionBrewingRecipe(Potion inputPotion, Item ingredientItem, Potion outputPotion) {
        // All three parts are checked here, so the matching methods never compare against null.
        this.inputPotion = Objects.requireNonNull(inputPotion, "inputPotion");
        this.ingredientItem = Objects.requireNonNull(ingredientItem, "ingredientItem");
        this.outputPotion = Objects.requireNonNull(outputPotion, "outputPotion");
    }

    @Override
    public boolean isInput(ItemStack inputItemStack) {
        // The potion is compared by reference with ==, so only that same Potion instance matches,
        // and the stack must pass the PotionItem instanceof test first.
        return inputItemStack.m_41720_() instanceof PotionItem && PotionUtils.m_43579_(inputItemStack) == inputPotion;
    }

    @Override
    public boolean isIngredient(ItemStack ingredientItemStack) {
        // The stack is rejected when m_41619_ is true; otherwise its item must be the exact
        // ingredientItem instance.
        return !ingredientItemStack.m_41619_() && ingredientItemStack.m_41720_() == ingredientItem;
    }

    @Override
    public ItemStack getOutput(ItemStack inputItemStack, ItemStack ingredientItemStack) {
        if (isInput(inputItemStack) && isIngredient(ingredientItemStack)) {
            // The output is built from the copy that m_41777_ returns and not from inputItemStack
            // itself, so the caller's input stack is left as passed.
            ItemStack outputItemStack = inputItemStack.m_41777_();
            outputItemStack.m_41764_(1);
            return PotionUtils.m_43549_(outputItemStack, outputPotion);
        }

        return ItemStack.f_41583_;
    }
}
