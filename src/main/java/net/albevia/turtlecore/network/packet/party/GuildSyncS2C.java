/*
 * Snapshot of one guild, holding its id, name, leader and member parties, sent to the client and
 * handed to ClientPacketHandler.handleGuildSyncPacket. The canonical constructor validates every
 * snapshot, whether built on the server or decoded from a buffer, and stores an immutable copy of
 * the party list. A guild with no id counts as the empty snapshot. Such a guild must also lack a
 * leader and carry no parties, which is what empty() produces.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Guilds;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

import org.jetbrains.annotations.Nullable;

public record GuildSyncS2C(
        @Nullable UUID uuid,
        String name,
        @Nullable UUID leaderUUID,
        List<PartySyncS2C> parties ) {
    public GuildSyncS2C(@Nullable UUID uuid, String name, @Nullable UUID leaderUUID,
                        List<PartySyncS2C> parties) {
        // Rejects more than Guilds.MAX_PARTIES parties, names over 32 characters, an id without a
        // leader or a leader without an id, and any parties attached to an id-less guild.
        if (parties.size() > Guilds.MAX_PARTIES || name.length() > 32
                || (uuid == null) != (leaderUUID == null) || uuid == null && !parties.isEmpty()) {
            throw new IllegalArgumentException("Invalid guild snapshot");
        }
        // Each party needs a non-null leader, at most Parties.MAX_MEMBERS members, and a leader
        // not already seen; a second party led by the same UUID makes add return false and throws.
        HashSet<UUID> leaders = new HashSet<>();
        for (PartySyncS2C party : parties) {
            if (party.getLeaderUUID() == null || party.getMembers().size() > Parties.MAX_MEMBERS
                    || !leaders.add(party.getLeaderUUID())) {
                throw new IllegalArgumentException("Invalid guild party");
            }
        }

        // Copied after validation so later changes to the caller's list cannot reach the record.
        parties = List.copyOf(parties);
        this.uuid = uuid;
        this.name = name;
        this.leaderUUID = leaderUUID;
        this.parties = parties;
    }

    public GuildSyncS2C(FriendlyByteBuf buffer) {
        this(buffer.readBoolean() ? buffer.m_130259_() : null, buffer.m_130136_(32),
                buffer.readBoolean() ? buffer.m_130259_() : null,
                readParties(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.uuid != null);
        if (this.uuid != null) buffer.m_130077_(this.uuid);
        buffer.m_130072_(this.name, 32);
        buffer.writeBoolean(this.leaderUUID != null);
        if (this.leaderUUID != null) buffer.m_130077_(this.leaderUUID);
        buffer.m_130130_(this.parties.size());
        this.parties.forEach(party -> party.toBytes(buffer));
    }

    public static GuildSyncS2C empty() {
        return new GuildSyncS2C(null, "", null, List.of());
    }

    public static void handle(GuildSyncS2C packet, Supplier<NetworkEvent.Context> context) {
        ClientPacketHandler.handleGuildSyncPacket(packet);
    }

    private static List<PartySyncS2C> readParties(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Bounds the count before allocating. Besides the MAX_PARTIES cap, each party must be
        // backed by at least 24 readable bytes, so with 100 readable bytes at most 4 parties are
        // accepted.
        if (count < 0 || count > Guilds.MAX_PARTIES || count > buffer.readableBytes() / 24) {
            throw new IllegalArgumentException("Invalid guild party count");
        }
        List<PartySyncS2C> parties = new ArrayList<>(count);
        for (int index = 0; index < count; index++) parties.add(new PartySyncS2C(buffer));
        return parties;
    }
}
