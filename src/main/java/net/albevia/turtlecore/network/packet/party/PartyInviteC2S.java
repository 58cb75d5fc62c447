/*
 * Client request to invite another player, identified by UUID, into the sender's party. The server
 * looks the target up through the sender's m_20194_ and m_6846_ chain. It stops silently if either
 * player is missing and otherwise calls Parties.sendInvite.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

public class PartyInviteC2S {
    private final UUID targetPlayerUUID;

    public PartyInviteC2S(UUID targetPlayerUUID) {
        this.targetPlayerUUID = Objects.requireNonNull(targetPlayerUUID);
    }

    public PartyInviteC2S(FriendlyByteBuf buffer) {
        this.targetPlayerUUID = buffer.m_130259_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.targetPlayerUUID);
    }

    public static void handle(PartyInviteC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer inviter = context.getSender();
        if (inviter == null) return;
        ServerPlayer invitee = inviter.m_20194_()
                .m_6846_().m_11259_(packet.targetPlayerUUID);
        if (invitee == null) return;
        // Only the PARTY_FULL result produces feedback, a chat message to the inviter; every other
        // result is ignored here.
        if (Parties.sendInvite(inviter, invitee) == Parties.InviteResult.PARTY_FULL) {
            inviter.m_5661_(Component.m_237113_("Your party is full (4/4)."), false);
        }
    }
}
