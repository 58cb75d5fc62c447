// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container f_40218_;
    public final Container container;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public int getSlotIndex() { return slot; }

    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }

    public ItemStack getItem() { return m_7993_(); }

    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(slot, stack); }

    /**
     * Takes any stack, so this stub's armour slots accept any item, unlike vanilla's.
     */
    public boolean m_5857_(ItemStack stack) { return true; }

    public boolean m_6659_() { return true; }
}
