/*
 * Keeps the world's parties, guilds and per-player favorite pets in one saved object, and writes
 * and reads them as tag lists. Parties are keyed by leader UUID. Each party holds its members, its
 * mobs, who owns each companion, the up to two pets shown per member, and its pending invites with
 * invite rate limits. Guilds group party leaders. Every mutator that changes state calls m_77762_
 * before returning. load rebuilds the maps from tags, then repairs the data: it drops invalid
 * links, splits parties that are too large and recomputes the displayed pets.
 */
package net.albevia.turtlecore.capabilities.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class PartySavedData extends SavedData {
    private static final String DATA_NAME = "turtlecore_parties";
    private static final String TAG_PARTIES = "parties";
    private static final String TAG_GUILDS = "guilds";
    private static final String TAG_LEADER = "leader";
    private static final String TAG_NAME = "name";
    private static final String TAG_COLOR = "color";
    private static final String TAG_MEMBERS = "members";
    private static final String TAG_MOBS = "mobs";
    private static final String TAG_COMPANION_OWNERS = "companionOwners";
    private static final String TAG_DISPLAYED_PETS = "displayedPets";
    private static final String TAG_FAVORITE_PETS = "favoritePets";
    private static final String TAG_UNIFIED_FAVORITES = "favoritePetsShowInParty";
    private static final String TAG_OWNER = "owner";
    private static final String TAG_TYPE = "type";
    private static final String TAG_INVITES = "invites";
    private static final String TAG_INVITE_RATE_LIMITS = "inviteRateLimits";
    private static final String TAG_UUID = "uuid";
    private static final String TAG_EXPIRES_AT = "expiresAt";
    private static final String TAG_LAST_INVITE_TICK = "lastInviteTick";
    /**
     * 20 × 60 = 1200 ticks from the invite tick until an invite expires; party and guild invites
     * both use it.
     */
    private static final long INVITE_LIFETIME_TICKS = 20L * 60L;
    /**
     * 5 × 20 = 100 ticks that must pass before the same invitee can be invited again by the same
     * party or guild.
     */
    private static final long INVITE_RATE_LIMIT_TICKS = 5L * 20L;

    /**
     * Mutable state for one party. Fields are private, so only the outer class changes them, and
     * the getters return unmodifiable views.
     */
    public static final class PartyRecord {
        private final UUID leaderUUID;
        private String name = "";
        private int colorRgb = Parties.DEFAULT_COLOR_RGB;
        /**
         * Always holds the leader: the constructor, getOrCreate and load each add it, and
         * removeMember refuses to remove it.
         */
        private final Set<UUID> members = new LinkedHashSet<>();
        private final Set<UUID> mobs = new LinkedHashSet<>();
        private final Map<UUID, CompanionAppearance> companionAppearances = new LinkedHashMap<>();
        private final Map<UUID, UUID> companionOwners = new LinkedHashMap<>();
        private final Map<UUID, List<UUID>> displayedPets = new LinkedHashMap<>();
        /**
         * Invitee to expiry tick. An invite counts only while its expiry is greater than the
         * current tick.
         */
        private final Map<UUID, Long> pendingInvites = new LinkedHashMap<>();
        /**
         * Invitee to the tick of the last invite, used for the 100-tick rate limit.
         * pruneExpiredInvites keeps an entry while an invite for the same UUID is still pending.
         */
        private final Map<UUID, Long> lastInviteTicks = new LinkedHashMap<>();

        private PartyRecord(UUID leaderUUID) {
            this.leaderUUID = leaderUUID;
            members.add(leaderUUID);
        }

        public UUID getLeaderUUID() {
            return leaderUUID;
        }

        public String getName() {
            return name;
        }

        public int getColor() {
            return colorRgb;
        }

        public Set<UUID> getMembers() {
            return Collections.unmodifiableSet(members);
        }

        public Set<UUID> getMobs() {
            return Collections.unmodifiableSet(mobs);
        }

        public Map<UUID, CompanionAppearance> getCompanionAppearances() {
            return Collections.unmodifiableMap(companionAppearances);
        }

        public Map<UUID, UUID> getCompanionOwners() {
            return Collections.unmodifiableMap(companionOwners);
        }

        public Map<UUID, List<UUID>> getDisplayedPets() {
            return Collections.unmodifiableMap(displayedPets);
        }

        public Map<UUID, Long> getPendingInvites() {
            return Collections.unmodifiableMap(pendingInvites);
        }

        /**
         * A party of only its leader has size 1 and is not an actual party.
         */
        public boolean isActualParty() {
            return members.size() > 1;
        }
    }

    /**
     * One guild, identified by a random UUID and listing party leaders. Its leader can change when
     * the leading party leaves.
     */
    public static final class GuildRecord {
        private final UUID uuid;
        private UUID leaderUUID;
        private final String name;
        private final Set<UUID> parties = new LinkedHashSet<>();
        /**
         * Guild invites keyed by party leader UUID, mapped to their expiry tick. lastInvites holds
         * the last invite tick for the rate limit.
         */
        private final Map<UUID, Long> invites = new LinkedHashMap<>();
        private final Map<UUID, Long> lastInvites = new LinkedHashMap<>();

        private GuildRecord(UUID uuid, UUID leaderUUID, String name) {
            this.uuid = uuid;
            this.leaderUUID = leaderUUID;
            // A blank name becomes "Guild", and longer names are cut to 32 characters after
            // stripping. For example, a 40-character name keeps its first 32 characters.
            String label = Objects.requireNonNull(name).strip();
            this.name = label.isEmpty() ? "Guild" : label.substring(0, Math.min(32, label.length()));
            // The founding party's leader is always the guild's first party, so it is the first in
            // line if leadership passes on.
            parties.add(leaderUUID);
        }

        public UUID getUUID() {
            return uuid;
        }

        public UUID getLeaderUUID() {
            return leaderUUID;
        }

        public String getName() {
            return name;
        }

        public Set<UUID> getParties() {
            return Collections.unmodifiableSet(parties);
        }
    }

    /**
     * Name and entity type of a remembered companion. It is saved alongside the companion owner
     * entry.
     */
    public record CompanionAppearance(String name, ResourceLocation type) {}

    /**
     * Insertion order matters: the find methods return the first match in this order.
     */
    private final Map<UUID, PartyRecord> partiesByLeader = new LinkedHashMap<>();
    private final Map<UUID, GuildRecord> guilds = new LinkedHashMap<>();
    /**
     * Player UUID to favorite pet UUIDs, in the order they were chosen. A player with no favorites
     * has no entry.
     */
    private final Map<UUID, Set<UUID>> favoritePets = new LinkedHashMap<>();

    /**
     * Fetches the instance stored under DATA_NAME. It passes load to read existing data and the
     * constructor to make a fresh, empty one.
     */
    public static PartySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PartySavedData::load, PartySavedData::new, DATA_NAME);
    }

    public @Nullable PartyRecord findByLeader(UUID leaderUUID) {
        return partiesByLeader.get(leaderUUID);
    }

    /**
     * Linear scan over every party, so the cost grows with the party count. It returns the first
     * party holding the member.
     */
    public @Nullable PartyRecord findByMember(UUID memberUUID) {
        for (PartyRecord party : partiesByLeader.values()) {
            if (party.members.contains(memberUUID)) return party;
        }
        return null;
    }

    public @Nullable PartyRecord findByMob(UUID mobUUID) {
        for (PartyRecord party : partiesByLeader.values()) {
            if (party.mobs.contains(mobUUID)) return party;
        }
        return null;
    }

    public Collection<PartyRecord> getParties() {
        return java.util.Collections.unmodifiableCollection(partiesByLeader.values());
    }

    /**
     * The leader is re-added even to an existing record. m_77762_ is called whether or not
     * anything was created.
     */
    public PartyRecord getOrCreate(UUID leaderUUID) {
        Objects.requireNonNull(leaderUUID, "Party leader is required");
        PartyRecord party = partiesByLeader.computeIfAbsent(leaderUUID, PartyRecord::new);
        party.members.add(leaderUUID);
        m_77762_();
        return party;
    }

    public void removeParty(UUID leaderUUID) {
        // The party's guild is detached first, which may pass guild leadership on or delete an
        // emptied guild.
        removeGuildParty(leaderUUID);
        if (partiesByLeader.remove(leaderUUID) != null) {
            m_77762_();
        }
    }

    /**
     * A guild's parties set includes its leader, so this also finds a guild by its leading party.
     */
    public @Nullable GuildRecord findGuildByParty(UUID partyLeaderUUID) {
        return guilds.values().stream()
                .filter(guild -> guild.parties.contains(partyLeaderUUID))
                .findFirst().orElse(null);
    }

    public @Nullable GuildRecord findGuildByLeader(UUID leaderUUID) {
        return guilds.values().stream()
                .filter(guild -> guild.leaderUUID.equals(leaderUUID))
                .findFirst().orElse(null);
    }

    /**
     * The leader must head a known party that is in no guild yet; otherwise this throws instead of
     * returning null.
     */
    public GuildRecord createGuild(UUID partyLeaderUUID, String name) {
        if (findByLeader(partyLeaderUUID) == null || findGuildByParty(partyLeaderUUID) != null) {
            throw new IllegalArgumentException("A guild requires an unaffiliated party");
        }
        GuildRecord guild = new GuildRecord(UUID.randomUUID(), partyLeaderUUID, name);
        guilds.put(guild.uuid, guild);
        m_77762_();
        return guild;
    }

    public boolean addGuildParty(GuildRecord guild, UUID partyLeaderUUID) {
        // Returns false instead of throwing when the guild is not registered, the party is missing
        // or already in a guild, or the guild already has Guilds.MAX_PARTIES parties.
        if (!guilds.containsKey(guild.uuid) || findByLeader(partyLeaderUUID) == null
                || findGuildByParty(partyLeaderUUID) != null || guild.parties.size() >= Guilds.MAX_PARTIES) {
            return false;
        }
        guild.parties.add(partyLeaderUUID);
        m_77762_();
        return true;
    }

    public void removeGuildParty(UUID partyLeaderUUID) {
        GuildRecord guild = findGuildByParty(partyLeaderUUID);
        if (guild == null) return;
        guild.parties.remove(partyLeaderUUID);
        // A guild with no parties left is deleted. If the leading party left, leadership passes to
        // the earliest-added remaining party.
        if (guild.parties.isEmpty()) {
            guilds.remove(guild.uuid);
        } else if (guild.leaderUUID.equals(partyLeaderUUID)) {
            guild.leaderUUID = guild.parties.iterator().next();
        }
        m_77762_();
    }

    public void removeGuild(GuildRecord guild) {
        if (guilds.remove(guild.uuid) != null) {
            m_77762_();
        }
    }

    public boolean addGuildInvite(GuildRecord guild, UUID leaderUUID, long gameTick) {
        // Expired invites (expiry <= tick) are dropped first, so they no longer block a new
        // invite.
        guild.invites.entrySet().removeIf(entry -> entry.getValue() <= gameTick);
        // A rate-limit entry is dropped only after 100 ticks and only when no invite is pending.
        // Example: an invite at tick 1000 that is consumed at 1050 blocks a re-invite at 1080 (80
        // < 100) and allows one at 1100.
        guild.lastInvites.entrySet().removeIf(entry -> gameTick - entry.getValue() >= INVITE_RATE_LIMIT_TICKS
                && !guild.invites.containsKey(entry.getKey()));
        Long lastInviteTick = guild.lastInvites.get(leaderUUID);
        if (guild.invites.containsKey(leaderUUID)
                || (lastInviteTick != null && gameTick - lastInviteTick < INVITE_RATE_LIMIT_TICKS)) {
            return false;
        }
        guild.invites.put(leaderUUID, gameTick + INVITE_LIFETIME_TICKS);
        guild.lastInvites.put(leaderUUID, gameTick);
        m_77762_();
        return true;
    }

    /**
     * The invite is removed even when it has expired, so it can be used only once. It counts only
     * while expiry > gameTick; the rate-limit entry stays.
     */
    public boolean consumeGuildInvite(GuildRecord guild, UUID leaderUUID, long gameTick) {
        Long expiryTick = guild.invites.remove(leaderUUID);
        if (expiryTick != null) m_77762_();
        return expiryTick != null && expiryTick > gameTick;
    }

    public void setPartyDetails(PartyRecord party, String name, int colorRgb) {
        party.name = Objects.requireNonNull(name, "Party name is required");
        // Keeps the low 24 RGB bits. For example, 0xFF123456 is stored as 0x123456.
        party.colorRgb = colorRgb & 0xFFFFFF;
        m_77762_();
    }

    public void addMember(PartyRecord party, UUID memberUUID) {
        Objects.requireNonNull(memberUUID, "Party member is required");
        // The size cap applies only to new members, so re-adding an existing member at capacity
        // does not throw.
        if (!party.members.contains(memberUUID) && party.members.size() >= Parties.MAX_MEMBERS) {
            throw new IllegalStateException("A party can have at most 4 members");
        }
        // A player may be in only one party. Other parties drop this member and any party left
        // empty is removed. This runs after the cap check, so a rejected add changes nothing.
        removeMemberFromOtherParties(memberUUID, party.leaderUUID);
        if (party.members.add(memberUUID)) {
            m_77762_();
        }
    }

    public boolean removeMember(PartyRecord party, UUID memberUUID) {
        // Returns false for the leader or a non-member. On removal, the member's pending invite
        // and displayed pets go too.
        if (party.leaderUUID.equals(memberUUID) || !party.members.remove(memberUUID)) return false;
        party.pendingInvites.remove(memberUUID);
        party.displayedPets.remove(memberUUID);
        m_77762_();
        return true;
    }

    public void addMob(PartyRecord party, UUID mobUUID) {
        addMob(party, mobUUID, null);
    }

    /**
     * A mob can be in only one party, so it is first removed from every other party with that
     * party's owner and appearance data.
     */
    public void addMob(PartyRecord party, UUID mobUUID, @Nullable UUID ownerUUID) {
        Objects.requireNonNull(mobUUID, "Party mob is required");
        for (PartyRecord existingParty : partiesByLeader.values()) {
            if (existingParty != party) {
                removeMob(existingParty, mobUUID);
            }
        }
        boolean changed = party.mobs.add(mobUUID);
        // A null owner keeps any existing owner mapping. Otherwise, a changed owner counts as a
        // change.
        if (ownerUUID != null && !ownerUUID.equals(party.companionOwners.put(mobUUID, ownerUUID))) {
            changed = true;
        }
        // Runs even when nothing changed. It does not call m_77762_ itself; that depends on
        // changed.
        refreshDisplayedPets(party);
        if (changed) m_77762_();
    }

    /**
     * Returns false if the mob is not in this party. Otherwise, its owner and appearance entries
     * are removed too.
     */
    public boolean removeMob(PartyRecord party, UUID mobUUID) {
        if (!party.mobs.remove(mobUUID)) return false;
        party.companionOwners.remove(mobUUID);
        party.companionAppearances.remove(mobUUID);
        // The mob is filtered out of every member's displayed list. Lists left empty are then
        // removed, so displayedPets never holds an empty list.
        party.displayedPets.replaceAll((member, pets) -> pets.stream()
                .filter(pet -> !pet.equals(mobUUID)).toList());
        party.displayedPets.values().removeIf(List::isEmpty);
        m_77762_();
        return true;
    }

    /**
     * Does not add the pet to mobs. The owner and appearance are stored regardless, but
     * refreshDisplayedPets only shows pets that are in mobs.
     */
    public void rememberCompanion(PartyRecord party, UUID petUUID, UUID ownerUUID, String name, ResourceLocation type) {
        CompanionAppearance appearance = new CompanionAppearance(name, type);
        // put returns the previous value, so a change is detected when the old owner or appearance
        // differs from, or was missing before, the new one.
        boolean changed = !ownerUUID.equals(party.companionOwners.put(petUUID, ownerUUID));
        changed |= !appearance.equals(party.companionAppearances.put(petUUID, appearance));
        if (changed) {
            refreshDisplayedPets(party);
            m_77762_();
        }
    }

    /**
     * Rebuilds displayedPets from the favorites instead of editing it. For each member it takes,
     * in favorite order, at most 2 pets that are in this party's mobs and owned by that member.
     */
    public void refreshDisplayedPets(PartyRecord party) {
        party.displayedPets.clear();
        for (UUID member : party.members) {
            List<UUID> selected = getFavoritePets(member).stream()
                    .filter(party.mobs::contains)
                    .filter(pet -> member.equals(party.companionOwners.getOrDefault(pet, party.leaderUUID)))
                    .limit(2).toList();
            if (!selected.isEmpty()) {
                party.displayedPets.put(member, selected);
            }
        }
    }

    /**
     * Pass the party leader to keep to exempt that party, or null to remove the member from every
     * party.
     */
    public void removeMemberFromOtherParties(UUID memberUUID, @Nullable UUID exceptLeaderUUID) {
        boolean changed = false;
        for (PartyRecord party : partiesByLeader.values()) {
            if (!party.leaderUUID.equals(exceptLeaderUUID) && party.members.remove(memberUUID)) {
                party.pendingInvites.remove(memberUUID);
                party.displayedPets.remove(memberUUID);
                changed = true;
            }
        }
        if (changed) {
            // Parties left with no members are removed only when something was actually removed
            // here.
            removeEmptyParties();
            m_77762_();
        }
    }

    /**
     * Returns an empty set for a player with no favorites.
     */
    public Set<UUID> getFavoritePets(UUID playerUUID) {
        return Collections.unmodifiableSet(favoritePets.getOrDefault(playerUUID, Set.of()));
    }

    /**
     * Throws when adding a new favorite beyond Parties.MAX_FAVORITE_PETS. Re-favoriting a pet that
     * is already a favorite is allowed at the cap.
     */
    public void setPetFavorite(UUID playerUUID, UUID petUUID, boolean favorite) {
        Set<UUID> favorites = favoritePets.computeIfAbsent(playerUUID, ignored -> new LinkedHashSet<>());
        if (favorite && !favorites.contains(petUUID) && favorites.size() >= Parties.MAX_FAVORITE_PETS) {
            throw new IllegalStateException("Unfavorite a pet before choosing another favorite");
        }
        boolean changed = favorite ? favorites.add(petUUID) : favorites.remove(petUUID);
        // An emptied set is removed so favoritePets never keeps an empty entry.
        if (favorites.isEmpty()) favoritePets.remove(playerUUID);
        // The player's party display is refreshed even when the set did not change.
        PartyRecord party = findByMember(playerUUID);
        if (party != null) refreshDisplayedPets(party);
        if (changed) m_77762_();
    }

    public boolean addInvite(PartyRecord party, UUID inviteeUUID, long gameTick) {
        // Pruning runs over every party, not only this one, before the checks.
        pruneExpiredInvites(gameTick);
        Long existingExpiryTick = party.pendingInvites.get(inviteeUUID);
        Long lastInviteTick = party.lastInviteTicks.get(inviteeUUID);
        // Rejected while an unexpired invite exists or within 100 ticks of the last invite. For
        // example, invites at tick 500 and tick 560 fail the second time because 60 < 100.
        if ((existingExpiryTick != null && existingExpiryTick > gameTick)
                || (lastInviteTick != null && gameTick - lastInviteTick < INVITE_RATE_LIMIT_TICKS)) {
            return false;
        }
        long expiryTick = gameTick + INVITE_LIFETIME_TICKS;
        party.pendingInvites.put(inviteeUUID, expiryTick);
        party.lastInviteTicks.put(inviteeUUID, gameTick);
        m_77762_();
        return true;
    }

    public boolean consumeInvite(PartyRecord party, UUID inviteeUUID, long gameTick) {
        // Pruning first removes an expired invite, so an expired invite is treated like a missing
        // one and returns false.
        pruneExpiredInvites(gameTick);
        Long expiryTick = party.pendingInvites.remove(inviteeUUID);
        if (expiryTick != null) m_77762_();
        return expiryTick != null && expiryTick > gameTick;
    }

    /**
     * Removes a pending invite without checking expiry. The rate-limit entry stays.
     */
    public void removeInvite(PartyRecord party, UUID inviteeUUID) {
        if (party.pendingInvites.remove(inviteeUUID) != null) m_77762_();
    }

    public void pruneExpiredInvites(long gameTick) {
        boolean changed = false;
        for (PartyRecord party : partiesByLeader.values()) {
            changed |= party.pendingInvites.entrySet().removeIf(entry -> entry.getValue() <= gameTick);
            // Rate-limit entries are kept while an invite is pending. Keeping both entries means
            // the invitee stays blocked until the invite expires or is consumed.
            changed |= party.lastInviteTicks.entrySet().removeIf(entry -> gameTick - entry.getValue() >= INVITE_RATE_LIMIT_TICKS
                    && !party.pendingInvites.containsKey(entry.getKey()));
        }
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag partiesTag = new ListTag();
        for (PartyRecord party : partiesByLeader.values()) {
            CompoundTag partyTag = new CompoundTag();
            partyTag.m_128362_(TAG_LEADER, party.leaderUUID);
            partyTag.m_128359_(TAG_NAME, party.name);
            partyTag.m_128405_(TAG_COLOR, party.colorRgb);
            partyTag.m_128365_(TAG_MEMBERS, writeUuidSet(party.members));
            partyTag.m_128365_(TAG_MOBS, writeUuidSet(party.mobs));
            ListTag ownersTag = new ListTag();
            party.companionOwners.forEach((petUUID, ownerUUID) -> {
                CompoundTag ownerTag = new CompoundTag();
                ownerTag.m_128362_(TAG_UUID, petUUID);
                ownerTag.m_128362_(TAG_OWNER, ownerUUID);
                CompanionAppearance appearance = party.companionAppearances.get(petUUID);
                // Appearance name and type are written only for companions that also have an owner
                // entry.
                if (appearance != null) {
                    ownerTag.m_128359_(TAG_NAME, appearance.name());
                    ownerTag.m_128359_(TAG_TYPE, appearance.type().toString());
                }
                ownersTag.add(ownerTag);
            });
            partyTag.m_128365_(TAG_COMPANION_OWNERS, ownersTag);
            ListTag invitesTag = new ListTag();
            party.pendingInvites.forEach((inviteeUUID, expiryTick) -> {
                CompoundTag inviteTag = new CompoundTag();
                inviteTag.m_128362_(TAG_UUID, inviteeUUID);
                inviteTag.m_128356_(TAG_EXPIRES_AT, expiryTick);
                invitesTag.add(inviteTag);
            });
            partyTag.m_128365_(TAG_INVITES, invitesTag);
            ListTag inviteRateLimitsTag = new ListTag();
            party.lastInviteTicks.forEach((inviteeUUID, lastInviteTick) -> {
                CompoundTag inviteTag = new CompoundTag();
                inviteTag.m_128362_(TAG_UUID, inviteeUUID);
                inviteTag.m_128356_(TAG_LAST_INVITE_TICK, lastInviteTick);
                inviteRateLimitsTag.add(inviteTag);
            });
            partyTag.m_128365_(TAG_INVITE_RATE_LIMITS, inviteRateLimitsTag);
            partiesTag.add(partyTag);
        }
        tag.m_128365_(TAG_PARTIES, partiesTag);
        ListTag guildsTag = new ListTag();
        for (GuildRecord guild : guilds.values()) {
            CompoundTag guildTag = new CompoundTag();
            guildTag.m_128362_(TAG_UUID, guild.uuid);
            guildTag.m_128362_(TAG_LEADER, guild.leaderUUID);
            guildTag.m_128359_(TAG_NAME, guild.name);
            guildTag.m_128365_("parties", writeUuidSet(guild.parties));
            ListTag invitesTag = new ListTag();
            guild.invites.forEach((uuid, expires) -> {
                CompoundTag inviteTag = new CompoundTag();
                inviteTag.m_128362_(TAG_UUID, uuid);
                inviteTag.m_128356_(TAG_EXPIRES_AT, expires);
                // A guild invite with no rate-limit entry is written with last tick 0. Rate-limit
                // entries with no pending invite are not written at all.
                inviteTag.m_128356_(TAG_LAST_INVITE_TICK, guild.lastInvites.getOrDefault(uuid, 0L));
                invitesTag.add(inviteTag);
            });
            guildTag.m_128365_(TAG_INVITES, invitesTag);
            guildsTag.add(guildTag);
        }
        tag.m_128365_(TAG_GUILDS, guildsTag);
        ListTag favoritesTag = new ListTag();
        favoritePets.forEach((playerUUID, pets) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_(TAG_UUID, playerUUID);
            playerTag.m_128365_(TAG_MOBS, writeUuidSet(pets));
            favoritesTag.add(playerTag);
        });
        tag.m_128365_(TAG_FAVORITE_PETS, favoritesTag);
        // The flag tells load that favorites are stored directly, so load skips deriving them from
        // displayed pets.
        tag.m_128379_(TAG_UNIFIED_FAVORITES, true);
        return tag;
    }

    /**
     * Reads in a fixed order: favorites, then parties, then guilds, then the legacy favorites
     * step, then splitting and the display refresh. Guild checks need the parties loaded, and the
     * refresh needs the favorites.
     */
    private static PartySavedData load(CompoundTag tag) {
        PartySavedData data = new PartySavedData();
        ListTag favoritesTag = tag.m_128437_(TAG_FAVORITE_PETS, 10);
        for (int i = 0; i < favoritesTag.size(); i++) {
            CompoundTag playerTag = favoritesTag.m_128728_(i);
            if (playerTag.m_128403_(TAG_UUID)) {
                Set<UUID> favorites = readUuidSet(playerTag.m_128437_(TAG_MOBS, 10));
                // Oversized favorite sets keep their first Parties.MAX_FAVORITE_PETS entries. The
                // call to m_77762_ means the trimmed set is written back.
                if (favorites.size() > Parties.MAX_FAVORITE_PETS) {
                    favorites = new LinkedHashSet<>(favorites.stream().limit(Parties.MAX_FAVORITE_PETS).toList());
                    data.m_77762_();
                }
                if (!favorites.isEmpty()) data.favoritePets.put(playerTag.m_128342_(TAG_UUID), favorites);
            }
        }
        ListTag partiesTag = tag.m_128437_(TAG_PARTIES, 10);
        for (int i = 0; i < partiesTag.size(); i++) {
            CompoundTag partyTag = partiesTag.m_128728_(i);
            // A party entry without a leader is skipped entirely.
            if (!partyTag.m_128403_(TAG_LEADER)) continue;
            UUID leaderUUID = partyTag.m_128342_(TAG_LEADER);
            PartyRecord party = new PartyRecord(leaderUUID);
            party.name = partyTag.m_128461_(TAG_NAME);
            party.colorRgb = partyTag.m_128441_(TAG_COLOR) ? partyTag.m_128451_(TAG_COLOR) & 0xFFFFFF : Parties.DEFAULT_COLOR_RGB;
            party.members.addAll(readUuidSet(partyTag.m_128437_(TAG_MEMBERS, 10)));
            // The leader is re-added in case the stored members list left it out.
            party.members.add(leaderUUID);
            party.mobs.addAll(readUuidSet(partyTag.m_128437_(TAG_MOBS, 10)));
            ListTag ownersTag = partyTag.m_128437_(TAG_COMPANION_OWNERS, 10);
            for (int ownerIndex = 0; ownerIndex < ownersTag.size(); ownerIndex++) {
                CompoundTag ownerTag = ownersTag.m_128728_(ownerIndex);
                // Owner entries are kept only for mobs in this party. An appearance is stored only
                // when the type tag exists and parses to a non-null location.
                if (ownerTag.m_128403_(TAG_UUID) && ownerTag.m_128403_(TAG_OWNER) && party.mobs.contains(ownerTag.m_128342_(TAG_UUID))) {
                    UUID petUUID = ownerTag.m_128342_(TAG_UUID);
                    party.companionOwners.put(petUUID, ownerTag.m_128342_(TAG_OWNER));
                    ResourceLocation type = ownerTag.m_128441_(TAG_TYPE) ? ResourceLocation.m_135820_(ownerTag.m_128461_(TAG_TYPE)) : null;
                    if (type != null) {
                        party.companionAppearances.put(petUUID, new CompanionAppearance(ownerTag.m_128461_(TAG_NAME), type));
                    }
                }
            }
            // Only older saves carry displayed pets. They are filtered to current members and
            // party mobs, at most 2 each, and are used only to derive favorites below.
            ListTag displayedTag = partyTag.m_128437_(TAG_DISPLAYED_PETS, 10);
            for (int displayIndex = 0; displayIndex < displayedTag.size(); displayIndex++) {
                CompoundTag displayTag = displayedTag.m_128728_(displayIndex);
                if (displayTag.m_128403_(TAG_UUID) && party.members.contains(displayTag.m_128342_(TAG_UUID))) {
                    List<UUID> pets = readUuidSet(displayTag.m_128437_(TAG_MOBS, 10)).stream()
                            .filter(party.mobs::contains).limit(2).toList();
                    if (!pets.isEmpty()) {
                        party.displayedPets.put(displayTag.m_128342_(TAG_UUID), pets);
                    }
                }
            }
            // Invites are read as stored, even if expired; later calls prune them against the
            // current tick.
            ListTag invitesTag = partyTag.m_128437_(TAG_INVITES, 10);
            for (int inviteIndex = 0; inviteIndex < invitesTag.size(); inviteIndex++) {
                CompoundTag inviteTag = invitesTag.m_128728_(inviteIndex);
                if (inviteTag.m_128403_(TAG_UUID)) {
                    party.pendingInvites.put(inviteTag.m_128342_(TAG_UUID), inviteTag.m_128454_(TAG_EXPIRES_AT));
                }
            }
            ListTag inviteRateLimitsTag = partyTag.m_128437_(TAG_INVITE_RATE_LIMITS, 10);
            for (int inviteIndex = 0; inviteIndex < inviteRateLimitsTag.size(); inviteIndex++) {
                CompoundTag inviteTag = inviteRateLimitsTag.m_128728_(inviteIndex);
                if (inviteTag.m_128403_(TAG_UUID)) {
                    party.lastInviteTicks.put(inviteTag.m_128342_(TAG_UUID), inviteTag.m_128454_(TAG_LAST_INVITE_TICK));
                }
            }
            data.partiesByLeader.put(leaderUUID, party);
        }
        ListTag guildsTag = tag.m_128437_(TAG_GUILDS, 10);
        for (int i = 0; i < guildsTag.size(); i++) {
            CompoundTag guildTag = guildsTag.m_128728_(i);
            // Guilds without a UUID or leader, or whose leading party is missing or already in an
            // earlier guild, are dropped.
            if (!guildTag.m_128403_(TAG_UUID) || !guildTag.m_128403_(TAG_LEADER)) continue;
            UUID leader = guildTag.m_128342_(TAG_LEADER);
            if (data.findByLeader(leader) == null || data.findGuildByParty(leader) != null) continue;
            GuildRecord guild = new GuildRecord(guildTag.m_128342_(TAG_UUID), leader, guildTag.m_128461_(TAG_NAME));
            for (UUID partyLeader : readUuidSet(guildTag.m_128437_("parties", 10))) {
                // Other parties join only if they exist, are in no earlier guild and the guild has
                // room; parties beyond Guilds.MAX_PARTIES are dropped.
                if (data.findByLeader(partyLeader) != null && data.findGuildByParty(partyLeader) == null && guild.parties.size() < Guilds.MAX_PARTIES) {
                    guild.parties.add(partyLeader);
                }
            }
            ListTag invites = guildTag.m_128437_(TAG_INVITES, 10);
            for (int inviteIndex = 0; inviteIndex < invites.size(); inviteIndex++) {
                CompoundTag invite = invites.m_128728_(inviteIndex);
                if (invite.m_128403_(TAG_UUID)) {
                    UUID invited = invite.m_128342_(TAG_UUID);
                    guild.invites.put(invited, invite.m_128454_(TAG_EXPIRES_AT));
                    guild.lastInvites.put(invited, invite.m_128454_(TAG_LAST_INVITE_TICK));
                }
            }
            data.guilds.put(guild.uuid, guild);
        }
        // Saves without the unified-favorites flag: derive favorites from the displayed pets.
        if (!tag.m_128471_(TAG_UNIFIED_FAVORITES)) {
            // For each member with no stored favorites, the first up to Parties.MAX_FAVORITE_PETS
            // displayed pets become favorites. m_77762_ then has the new form written.
            for (PartyRecord party : data.partiesByLeader.values()) {
                party.displayedPets.forEach((member, pets) -> {
                    if (!data.favoritePets.containsKey(member) && !pets.isEmpty()) {
                        data.favoritePets.put(member, new LinkedHashSet<>(pets.stream().limit(Parties.MAX_FAVORITE_PETS).toList()));
                    }
                });
            }
            data.m_77762_();
        }
        // Splitting must come before the refresh, because it moves members and pets between
        // parties.
        data.splitOversizedParties();
        // Recomputes every party's display from the favorites, replacing any displayed pets read
        // or moved above.
        for (PartyRecord party : data.partiesByLeader.values()) {
            data.refreshDisplayedPets(party);
        }
        return data;
    }

    /**
     * Splits any party with more than Parties.MAX_MEMBERS members into several parties. Each split
     * party keeps the original name and color and is kept in or placed into a guild.
     */
    private void splitOversizedParties() {
        for (PartyRecord original : new ArrayList<>(partiesByLeader.values())) {
            if (original.members.size() <= Parties.MAX_MEMBERS) continue;
            List<UUID> members = new ArrayList<>();
            // The leader goes first so it stays in the original party, followed by the other
            // members in stored order.
            members.add(original.leaderUUID);
            original.members.stream().filter(member -> !member.equals(original.leaderUUID)).forEach(members::add);
            List<PartyRecord> groups = new ArrayList<>();
            original.members.clear();
            // The members are cut into chunks of Parties.MAX_MEMBERS. With a cap of 4, members L,
            // a, b, c, d, e give L, a, b, c in the original party and d, e in a new party led by
            // d.
            for (int offset = 0; offset < members.size(); offset += Parties.MAX_MEMBERS) {
                PartyRecord group = offset == 0 ? original : new PartyRecord(members.get(offset));
                group.members.addAll(members.subList(offset, Math.min(members.size(), offset + Parties.MAX_MEMBERS)));
                group.name = original.name;
                group.colorRgb = original.colorRgb;
                partiesByLeader.put(group.leaderUUID, group);
                groups.add(group);
            }
            // Each pet moves to the party now holding its owner. Pets with no recorded owner count
            // as the leader's and stay in the original party.
            for (UUID pet : new LinkedHashSet<>(original.mobs)) {
                UUID owner = original.companionOwners.getOrDefault(pet, original.leaderUUID);
                PartyRecord target = findByMember(owner);
                if (target != null && target != original) {
                    target.mobs.add(pet);
                    target.companionOwners.put(pet, owner);
                    CompanionAppearance appearance = original.companionAppearances.get(pet);
                    if (appearance != null) target.companionAppearances.put(pet, appearance);
                    original.mobs.remove(pet);
                    original.companionOwners.remove(pet);
                    original.companionAppearances.remove(pet);
                }
            }
            // Displayed lists move with their member. The refresh in load rebuilds them afterwards
            // anyway.
            for (UUID member : new LinkedHashSet<>(original.displayedPets.keySet())) {
                PartyRecord target = findByMember(member);
                if (target != null && target != original) {
                    target.displayedPets.put(member, original.displayedPets.remove(member));
                }
            }
            // The original party's guild takes the new parties while it has room. If it has none
            // or is full, a new guild is created under the original name, or "Guild" if the name
            // is blank, and later parties join that guild.
            GuildRecord guild = findGuildByParty(original.leaderUUID);
            for (PartyRecord group : groups) {
                // The original party is skipped when it is already in a guild. If it is not, it is
                // the first to get a new guild.
                if (findGuildByParty(group.leaderUUID) != null) continue;
                if (guild != null && guild.parties.size() < Guilds.MAX_PARTIES) addGuildParty(guild, group.leaderUUID);
                else guild = createGuild(group.leaderUUID, original.name.isBlank() ? "Guild" : original.name);
            }
            m_77762_();
        }
    }

    /**
     * Guild links are removed before the parties, because removeGuildParty must still find each
     * party's guild to update it.
     */
    private void removeEmptyParties() {
        for (PartyRecord party : new ArrayList<>(partiesByLeader.values())) {
            if (party.members.isEmpty()) removeGuildParty(party.leaderUUID);
        }
        partiesByLeader.values().removeIf(party -> party.members.isEmpty());
    }

    /**
     * Each UUID is wrapped in its own compound under the "uuid" key, in iteration order.
     */
    private static ListTag writeUuidSet(Set<UUID> uuids) {
        ListTag listTag = new ListTag();
        for (UUID uuid : uuids) {
            CompoundTag uuidTag = new CompoundTag();
            uuidTag.m_128362_(TAG_UUID, uuid);
            listTag.add(uuidTag);
        }
        return listTag;
    }

    /**
     * Entries without a "uuid" are skipped. Duplicate UUIDs collapse into one, and the first-seen
     * order is kept.
     */
    private static Set<UUID> readUuidSet(ListTag listTag) {
        Set<UUID> uuids = new LinkedHashSet<>();
        for (int i = 0; i < listTag.size(); i++) {
            CompoundTag uuidTag = listTag.m_128728_(i);
            if (uuidTag.m_128403_(TAG_UUID)) {
                uuids.add(uuidTag.m_128342_(TAG_UUID));
            }
        }
        return uuids;
    }
}
