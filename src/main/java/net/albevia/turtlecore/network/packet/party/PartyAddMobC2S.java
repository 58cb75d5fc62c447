/*
 * Client request naming an entity by id that the sending player wants added to their party; the
 * server passes the sender, the id and the sender's m_20194_ value to Parties.addMobToParty.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;

public class PartyAddMobC2S {
    private final int entityId;

    public PartyAddMobC2S(int entityId) {
        this.entityId = entityId;
    }

    public PartyAddMobC2S(FriendlyByteBuf buffer) {
        this.entityId = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
    }

    public static void handle(PartyAddMobC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Packets without a sending player are dropped before any party change.
        if (player == null) return;
        Parties.addMobToParty(player, packet.entityId, player.m_20194_());
    }
}
