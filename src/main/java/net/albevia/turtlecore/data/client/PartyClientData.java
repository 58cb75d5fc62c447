/*
 * Keeps the client's copy of party state in static fields: the leader, name, colour, members, mob
 * UUIDs, pets and pending invites. syncFromPacket replaces the party state from a server packet,
 * the invite methods edit the invite list, and clearAll resets everything, also clearing
 * PartyColorsClientData and GuildClientData. Every one of these mutators increments revision, so a
 * caller that stored an earlier value can tell whether anything has changed since.
 */
package net.albevia.turtlecore.data.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class PartyClientData {
    /**
     * Only ever incremented and never reset, not even by clearAll.
     */
    private static long revision;
    @Nullable
    private static UUID leaderUUID;
    private static String partyName = "";
    private static int partyColorRgb = Parties.DEFAULT_COLOR_RGB;
    private static final List<PartySyncS2C.MemberEntry> members = new ArrayList<>();
    private static final List<UUID> mobUUIDs = new ArrayList<>();
    /**
     * These three are replaced by whatever collections the packet or clearAll supplies, whereas
     * members and mobUUIDs are cleared and refilled in place.
     */
    private static List<PartySyncS2C.PetEntry> pets = List.of();
    private static Map<UUID, List<UUID>> displayedPets = Map.of();
    private static List<UUID> favoritePets = List.of();
    /**
     * Holds at most one invite per leader UUID, because addPendingInvite removes matching entries
     * before adding.
     */
    private static final List<InviteEntry> pendingInvites = new ArrayList<>();
    public record InviteEntry(UUID leaderUUID, String leaderName) {}

    public static long getRevision() {
        return revision;
    }

    /**
     * Pending invites are left untouched. When the packet has no leader, the name and colour fall
     * back to the defaults instead of taking the packet's values.
     */
    public static void syncFromPacket(PartySyncS2C packet) {
        revision++;
        leaderUUID = packet.getLeaderUUID();
        members.clear();
        members.addAll(packet.getMembers());
        mobUUIDs.clear();
        mobUUIDs.addAll(packet.getMobUUIDs());
        pets = packet.getPets();
        displayedPets = packet.getDisplayedPets();
        favoritePets = packet.getFavoritePets();
        if (leaderUUID == null) {
            partyName = "";
            partyColorRgb = Parties.DEFAULT_COLOR_RGB;
        } else {
            partyName = packet.getPartyName();
            partyColorRgb = packet.getPartyColorRgb();
        }
    }

    public static void addPendingInvite(UUID inviteLeaderUUID, String inviteLeaderName) {
        revision++;
        // Removing first keeps one entry per leader, so a repeat invite from the same leader
        // replaces the old entry and moves to the end with the newer name.
        pendingInvites.removeIf(entry -> entry.leaderUUID().equals(inviteLeaderUUID));
        pendingInvites.add(new InviteEntry(inviteLeaderUUID, inviteLeaderName));
    }

    public static void removePendingInvite(UUID inviteLeaderUUID) {
        // The revision is bumped even when no invite matched.
        revision++;
        pendingInvites.removeIf(entry -> entry.leaderUUID().equals(inviteLeaderUUID));
    }

    @Nullable
    public static UUID getLeaderUUID() {
        return leaderUUID;
    }

    public static String getPartyName() {
        return partyName;
    }

    public static int getPartyColor() {
        return partyColorRgb;
    }

    public static List<PartySyncS2C.MemberEntry> getMembers() {
        // Read-only views over the live lists, so later syncs show through them.
        return Collections.unmodifiableList(members);
    }

    public static List<UUID> getMobUUIDs() {
        return Collections.unmodifiableList(mobUUIDs);
    }

    public static List<PartySyncS2C.PetEntry> getPets() {
        return pets;
    }

    public static Map<UUID, List<UUID>> getDisplayedPets() {
        return displayedPets;
    }

    public static List<InviteEntry> getPendingInvites() {
        return Collections.unmodifiableList(pendingInvites);
    }

    public static List<UUID> getFavoritePets() {
        return favoritePets;
    }

    public static boolean isInParty() {
        // A leader with only one member listed, such as a party of one, does not count as being in
        // a party.
        return leaderUUID != null && members.size() > 1;
    }

    public static boolean isLocalPlayerLeader() {
        Minecraft minecraft = Minecraft.m_91087_();
        // False whenever either side of the comparison is missing.
        if (minecraft.f_91074_ == null || leaderUUID == null) {
            return false;
        }
        return leaderUUID.equals(minecraft.f_91074_.m_20148_());
    }

    public static void clearAll() {
        PartyColorsClientData.clear();
        GuildClientData.clear();
        revision++;
        leaderUUID = null;
        partyName = "";
        partyColorRgb = Parties.DEFAULT_COLOR_RGB;
        members.clear();
        mobUUIDs.clear();
        pets = List.of();
        displayedPets = Map.of();
        favoritePets = List.of();
        pendingInvites.clear();
    }
}
