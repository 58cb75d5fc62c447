/*
 * Client answer to a party invite, naming the inviting leader by UUID and saying whether it was
 * accepted. On the server the accepted flag picks Parties.acceptInvite or Parties.declineInvite,
 * both given the responder, the leader UUID and the responder's m_20194_ value. Packets without a
 * sender are dropped.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

public class PartyRespondC2S {
    private final UUID leaderUUID;
    private final boolean accepted;

    public PartyRespondC2S(UUID leaderUUID, boolean accepted) {
        this.leaderUUID = Objects.requireNonNull(leaderUUID);
        this.accepted = accepted;
    }

    public PartyRespondC2S(FriendlyByteBuf buffer) {
        this.leaderUUID = buffer.m_130259_();
        // Read in the same order toBytes writes them: leader UUID first, then the flag.
        this.accepted = buffer.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.leaderUUID);
        buffer.writeBoolean(this.accepted);
    }

    public static void handle(PartyRespondC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer responder = context.getSender();
        if (responder == null) return;
        if (packet.accepted) {
            Parties.acceptInvite(responder, packet.leaderUUID, responder.m_20194_());
        } else {
            Parties.declineInvite(responder, packet.leaderUUID, responder.m_20194_());
        }
    }
}
