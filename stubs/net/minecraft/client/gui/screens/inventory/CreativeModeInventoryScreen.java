// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(AbstractContainerMenu menu, Inventory playerInventory) {
        super(menu, playerInventory, Component.m_237119_());
    }

    /**
     * Empty here, so slot clicks do nothing; the game's method moves, picks and deletes creative
     * items.
     */
    protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
    }
}
