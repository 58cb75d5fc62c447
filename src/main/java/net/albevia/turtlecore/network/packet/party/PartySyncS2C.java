/*
 * Carries a party snapshot from server to client: leader, members, mob UUIDs, name, colour, pets,
 * each member's displayed pets and favourite pets. The buffer constructor reads the fields in
 * exactly the order toBytes writes them and then runs them through the full constructor. Decoded
 * packets therefore get the same copying and the same at-most-two displayed pets check as packets
 * built on the server. The shorter constructors fill the parts they omit with empty lists, an
 * empty map or the party default colour. handle passes the packet straight to ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.party;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

import org.jetbrains.annotations.Nullable;

public class PartySyncS2C {
    @Nullable
    private final UUID leaderUUID;
    private final List<MemberEntry> members;
    private final List<UUID> mobUUIDs;
    private final List<PetEntry> pets;
    /**
     * Keyed by member UUID, with each list holding at most two pet UUIDs; insertion order is kept
     * so toBytes writes entries in the order they were supplied.
     */
    private final Map<UUID, List<UUID>> displayedPets;
    private final List<UUID> favoritePets;
    /**
     * Never null, because the constructor turns a null name into an empty string.
     */
    private final String partyName;
    private final int partyColorRgb;

    public PartySyncS2C(@Nullable UUID leaderUUID, List<MemberEntry> members, List<UUID> mobUUIDs,
                        @Nullable String partyName, int partyColorRgb) {
        // Pets, displayed pets and favourite pets all start empty.
        this(leaderUUID, members, mobUUIDs, partyName, partyColorRgb, List.of(), Map.of());
    }

    public PartySyncS2C(@Nullable UUID leaderUUID, List<MemberEntry> members, List<UUID> mobUUIDs,
                        @Nullable String partyName, int partyColorRgb, List<PetEntry> pets,
                        Map<UUID, List<UUID>> displayedPets) {
        this(leaderUUID, members, mobUUIDs, partyName, partyColorRgb, pets, displayedPets, List.of());
    }

    public PartySyncS2C(@Nullable UUID leaderUUID, List<MemberEntry> members, List<UUID> mobUUIDs,
                        @Nullable String partyName, int partyColorRgb, List<PetEntry> pets,
                        Map<UUID, List<UUID>> displayedPets, List<UUID> favoritePets) {
        this.leaderUUID = leaderUUID;
        // List.copyOf gives unmodifiable lists, so the getters can return them without copying
        // again; it also throws on a null list or element.
        this.members = List.copyOf(members);
        this.mobUUIDs = List.copyOf(mobUUIDs);
        this.pets = List.copyOf(pets);
        Map<UUID, List<UUID>> choices = new LinkedHashMap<>();
        // Each member's selection is checked before it is copied. A member with three displayed
        // pets throws, so no packet holding more than two can be built or decoded.
        displayedPets.forEach((member, selected) -> {
            if (selected.size() > 2) {
                throw new IllegalArgumentException("Too many displayed party pets");
            }
            choices.put(member, List.copyOf(selected));
        });
        this.displayedPets = Collections.unmodifiableMap(choices);
        this.favoritePets = List.copyOf(favoritePets);
        this.partyName = (partyName == null) ? "" : partyName;
        this.partyColorRgb = partyColorRgb;
    }

    public PartySyncS2C(@Nullable UUID leaderUUID, List<MemberEntry> members, List<UUID> mobUUIDs) {
        // Uses an empty name and the party default colour, and sends no pets.
        this(leaderUUID, members, mobUUIDs, "", Parties.DEFAULT_COLOR_RGB);
    }

    public PartySyncS2C(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the reads follow the order toBytes writes:
        // leader flag and leader, members, mobs, name, colour, pets, displayed pets, then
        // favourites. Favourites reuse readMobs because they are a plain UUID list of the same
        // shape.
        this(buffer.readBoolean() ? buffer.m_130259_() : null,
                readMembers(buffer), readMobs(buffer), buffer.m_130277_(), buffer.readInt(),
                readPets(buffer), readDisplayedPets(buffer), readMobs(buffer));
    }

    /**
     * Any change to the order or content here must be matched in the buffer constructor and the
     * read helpers below, or every later field is read from the wrong bytes.
     */
    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(leaderUUID != null);
        if (leaderUUID != null) buffer.m_130077_(leaderUUID);
        buffer.m_130130_(members.size());
        for (MemberEntry memberEntry : members) { buffer.m_130077_(memberEntry.uuid()); buffer.m_130070_(memberEntry.name()); }
        buffer.m_130130_(mobUUIDs.size());
        for (UUID mobUUID : mobUUIDs) buffer.m_130077_(mobUUID);
        buffer.m_130070_(partyName); buffer.writeInt(partyColorRgb); buffer.m_130130_(pets.size());
        for (PetEntry pet : pets) {
            buffer.m_130077_(pet.uuid()); buffer.m_130070_(pet.name());
            // Each optional pet field is preceded by a presence flag, which the two readBoolean
            // checks in readPets mirror.
            buffer.writeBoolean(pet.ownerUUID() != null); if (pet.ownerUUID() != null) buffer.m_130077_(pet.ownerUUID());
            buffer.writeBoolean(pet.type() != null); if (pet.type() != null) buffer.m_130085_(pet.type());
        }
        // Writes each member followed by that member's own count and pets; readDisplayedPets reads
        // that inner count with readMobs.
        buffer.m_130130_(displayedPets.size());
        displayedPets.forEach((member, selected) -> {
            buffer.m_130077_(member); buffer.m_130130_(selected.size()); selected.forEach(buffer::m_130077_);
        });
        buffer.m_130130_(favoritePets.size()); favoritePets.forEach(buffer::m_130077_);
    }

    @Nullable public UUID getLeaderUUID() { return leaderUUID; }
    public List<MemberEntry> getMembers() { return members; }
    public List<UUID> getMobUUIDs() { return mobUUIDs; }
    public String getPartyName() { return partyName; }
    public int getPartyColorRgb() { return partyColorRgb; }
    public List<PetEntry> getPets() { return pets; }
    public Map<UUID, List<UUID>> getDisplayedPets() { return displayedPets; }
    public List<UUID> getFavoritePets() { return favoritePets; }
    /**
     * Builds a new packet instead of changing this one, so the new favourites go through the same
     * copying constructor and every other field carries over.
     */
    public PartySyncS2C withFavoritePets(List<UUID> favorites) {
        return new PartySyncS2C(leaderUUID, members, mobUUIDs, partyName, partyColorRgb, pets, displayedPets, favorites);
    }

    public static void handle(PartySyncS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handlePartySyncPacket(packet);
    }
    public record PetEntry(UUID uuid, String name, @Nullable UUID ownerUUID, @Nullable ResourceLocation type) {}
    public record MemberEntry(UUID uuid, String name) {}

    private static List<MemberEntry> readMembers(FriendlyByteBuf buffer) {
        // 17 is passed as the minimum bytes per member, so readCount can reject a count the
        // remaining bytes could not hold.
        int count = readCount(buffer, 17);
        List<MemberEntry> members = new ArrayList<>(count);
        for (int memberIndex = 0; memberIndex < count; memberIndex++) {
            members.add(new MemberEntry(buffer.m_130259_(), buffer.m_130277_()));
        }
        return members;
    }

    private static List<UUID> readMobs(FriendlyByteBuf buffer) {
        int count = readCount(buffer, 16);
        List<UUID> mobUUIDs = new ArrayList<>(count);
        for (int mobIndex = 0; mobIndex < count; mobIndex++) mobUUIDs.add(buffer.m_130259_());
        return mobUUIDs;
    }

    private static List<PetEntry> readPets(FriendlyByteBuf buffer) {
        int count = readCount(buffer, 19);
        List<PetEntry> pets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            pets.add(new PetEntry(buffer.m_130259_(), buffer.m_130277_(),
                    buffer.readBoolean() ? buffer.m_130259_() : null,
                    buffer.readBoolean() ? buffer.m_130281_() : null));
        }
        return pets;
    }

    private static Map<UUID, List<UUID>> readDisplayedPets(FriendlyByteBuf buffer) {
        int count = readCount(buffer, 17);
        Map<UUID, List<UUID>> choices = new java.util.LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            UUID member = buffer.m_130259_();
            List<UUID> pets = readMobs(buffer);
            // Checked here as well as in the constructor, so an oversized selection fails while
            // the buffer is still being read.
            if (pets.size() > 2) {
                throw new IllegalArgumentException("Too many displayed party pets");
            }
            choices.put(member, pets);
        }
        return choices;
    }

    // Rejects counts that could not fit in the bytes still left in the buffer.
    private static int readCount(FriendlyByteBuf buffer, int minimumEntryBytes) {
        int count = buffer.m_130242_();
        // With 40 readable bytes and a 16-byte minimum at most 40 / 16 = 2 entries pass, so a
        // count of 3 throws. This runs before any list is sized from count, and a negative count
        // is rejected too.
        if (count < 0 || count > buffer.readableBytes() / minimumEntryBytes) {
            throw new IllegalArgumentException("Invalid party entry count: " + count);
        }
        return count;
    }
}
