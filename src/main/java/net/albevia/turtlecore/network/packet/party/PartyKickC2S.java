/*
 * Client request, sent by a party leader, to remove the member with the given UUID. The server
 * hands the sender, the target and the sender's m_20194_ value to Parties.kickMember, and this
 * handler itself does not check who leads the party.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

public class PartyKickC2S {
    private final UUID targetMemberUUID;

    public PartyKickC2S(UUID targetMemberUUID) {
        this.targetMemberUUID = Objects.requireNonNull(targetMemberUUID);
    }

    public PartyKickC2S(FriendlyByteBuf buffer) {
        this.targetMemberUUID = buffer.m_130259_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.targetMemberUUID);
    }

    public static void handle(PartyKickC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer leader = context.getSender();
        // A packet with no sender has no leader to act for and is ignored.
        if (leader == null) return;
        Parties.kickMember(leader, packet.targetMemberUUID, leader.m_20194_());
    }
}
