/*
 * Declares one getter returning the ItemStack of a thrown trident.
 */
package net.albevia.turtlecore.api;

import net.minecraft.world.item.ItemStack;

public interface IThrownTridentAccessor {
    ItemStack getTridentItem();
}
