package net.albevia.turtlecore.network.packet.party;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

/**
 * Client request to leave its party. Carries no fields; a leader leaving disbands the party.
 */
public class PartyLeaveC2S {
    public void toBytes(FriendlyByteBuf buffer) {}

    public static void handle(PartyLeaveC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ServerPlayer player = contextSupplier.get().getSender();
        if (player == null) return;
        Parties.leaveParty(player, player.m_20194_());
    }
}
