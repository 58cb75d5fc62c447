/*
 * Tells a client that a party leader, given by UUID and display name, has invited them;
 * ClientPacketHandler.handlePartyInviteNotifyPacket consumes it, and the getters expose both
 * values. The buffer constructor reads the UUID before the name, the same order in which toBytes
 * writes them.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class PartyInviteNotifyS2C {
    private final UUID leaderUUID;
    private final String leaderName;

    public PartyInviteNotifyS2C(UUID leaderUUID, String leaderName) {
        this.leaderUUID = Objects.requireNonNull(leaderUUID);
        this.leaderName = Objects.requireNonNull(leaderName);
    }

    public PartyInviteNotifyS2C(FriendlyByteBuf buffer) {
        this.leaderUUID = buffer.m_130259_();
        this.leaderName = buffer.m_130277_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.leaderUUID);
        // The name is written with m_130070_ and read back with m_130277_, neither given an
        // explicit length argument, unlike the 32-character bounds used by the other name fields
        // in these packets.
        buffer.m_130070_(this.leaderName);
    }

    public UUID getLeaderUUID() {
        return leaderUUID;
    }

    public String getLeaderName() {
        return leaderName;
    }

    public static void handle(PartyInviteNotifyS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handlePartyInviteNotifyPacket(packet);
    }
}
