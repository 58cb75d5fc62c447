// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36);
    public final List<ItemStack> f_35975_ = filled(4);
    public final List<ItemStack> f_35976_ = filled(1);
    public final Player f_35978_;
    public int f_35977_;
    public int selected;
    private int syncedSelected;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> filled(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    /** Keeps the two spellings of the selected slot in step; the one written last wins. */
    int selected() {
        if (selected != syncedSelected) f_35977_ = selected;
        else selected = f_35977_;
        syncedSelected = selected;
        return f_35977_;
    }

    /** Takes the other inventory's contents (as copies, where they differ) and selected slot. */
    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) {
            if (!ItemStack.m_41728_(m_8020_(i), other.m_8020_(i))) m_6836_(i, other.m_8020_(i).m_41777_());
        }
        f_35977_ = selected = syncedSelected = other.selected();
    }

    public ItemStack m_36056_() {
        int slot = selected();
        return slot >= 0 && slot < 9 ? f_35974_.get(slot) : ItemStack.f_41583_;
    }

    public int m_6643_() { return 41; }

    /**
     * An index past 40 throws here; Minecraft returns the empty stack for it.
     */
    public ItemStack m_8020_(int index) {
        if (index < 36) return f_35974_.get(index);
        if (index < 40) return f_35975_.get(index - 36);
        return f_35976_.get(index - 40);
    }

    public void m_6836_(int index, ItemStack stack) {
        if (index < 36) f_35974_.set(index, stack);
        else if (index < 40) f_35975_.set(index - 36, stack);
        else f_35976_.set(index - 40, stack);
    }

    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Tops up main-slot stacks in order; Minecraft tries the selected slot, then the offhand,
        // before the main slots.
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)
                    && existing.m_41613_() < existing.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                existing.m_41769_(moved);
                stack.m_41774_(moved);
                if (stack.m_41619_()) return true;
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }

    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /**
     * Only syncs the selected slot; Minecraft's inventory tick also ticks every held stack.
     */
    public void m_36068_() {
        selected();
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            // Stores Slot as an int; Minecraft writes it as a byte.
            entry.m_128405_("Slot", i < 36 ? i : i < 40 ? 100 + i - 36 : 150);
            stack.m_41739_(entry);
            list.add(entry);
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        Collections.fill(f_35975_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            ItemStack stack = ItemStack.m_41712_(entry);
            if (slot < 36) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 104) f_35975_.set(slot - 100, stack);
            else if (slot == 150) f_35976_.set(0, stack);
        }
    }
}
