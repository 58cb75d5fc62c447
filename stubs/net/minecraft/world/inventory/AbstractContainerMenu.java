// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final List<Slot> slots = f_38839_;
    protected AbstractContainerMenu(int containerId) {
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /**
     * Only SWAP clicks act here; vanilla also handles pickup, quick-move, throw and every other
     * click type.
     */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (clickType != ClickType.SWAP || slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        Inventory inventory = player.m_150109_();
        ItemStack held = inventory.m_8020_(button);
        ItemStack inSlot = slot.m_7993_();
        if (held.m_41619_() && inSlot.m_41619_() || !held.m_41619_() && !slot.m_5857_(held)) return;
        inventory.m_6836_(button, inSlot);
        slot.m_5852_(held);
    }

    /**
     * Empty; vanilla sends changed slots to its listeners.
     */
    public void m_38946_() {}
}
