// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int slot;
    private final ItemStack itemStack;

    /**
     * containerId and stateId are dropped here; Minecraft's packet keeps both.
     */
    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.slot = slot;
        this.itemStack = itemStack.m_41777_();
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleContainerSetSlot(this);
    }
}
