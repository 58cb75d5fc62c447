/*
 * Carries an entity's sleep flag to the client: toBytes writes the id and then the flag, the
 * buffer constructor reads them in that order, and handle hands the packet to ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.effects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

/** Sleep state of an entity, by id. */
public class SleepDataS2C {
    private final int entityId;
    private final boolean asleep;

    public SleepDataS2C(int entityId, boolean asleep) {
        this.entityId = entityId;
        this.asleep = asleep;
    }

    public SleepDataS2C(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the id is read before the flag, mirroring
        // toBytes.
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.writeBoolean(this.asleep);
    }

    public int getEntityId() {
        return this.entityId;
    }

    public boolean isAsleep() {
        return this.asleep;
    }

    public static void handle(SleepDataS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleSleepPacket(packet);
    }
}
