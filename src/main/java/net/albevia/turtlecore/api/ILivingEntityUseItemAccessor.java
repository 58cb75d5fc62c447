/*
 * Pairs getters and setters for a use-item ItemStack and its remaining integer value.
 */
package net.albevia.turtlecore.api;

import net.minecraft.world.item.ItemStack;

public interface ILivingEntityUseItemAccessor {
    ItemStack getUseItemValue();
    int getUseItemRemainingValue();
    void setUseItemValue(ItemStack stack);
    void setUseItemRemainingValue(int remainingValue);
}
