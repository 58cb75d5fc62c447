/*
 * Sends the client a single lock-on flag as one boolean, read by the buffer constructor in the
 * order toBytes writes it. handle gives the packet to the client handler, which reads the flag
 * with isLockedOn.
 */
package net.albevia.turtlecore.network.packet.targeting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class ToggleLockS2C {
    private final boolean lockedOn;

    public ToggleLockS2C(boolean lockedOn) {
        this.lockedOn = lockedOn;
    }

    public ToggleLockS2C(FriendlyByteBuf buf) {
        this.lockedOn = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(lockedOn);
    }

    public boolean isLockedOn() {
        return lockedOn;
    }

    public static void handle(ToggleLockS2C pkt, Supplier<NetworkEvent.Context> ctx) {
        ClientPacketHandler.handleToggleLockPacket(pkt);
    }
}
