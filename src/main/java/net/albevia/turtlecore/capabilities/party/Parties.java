/*
 * Server-side party logic that sits between player requests and PartySavedData. Each public action
 * finds a PartyRecord by leader, member or mob UUID, changes it, then sends the new state out
 * through PartySyncS2C, PartyColorsS2C and the Guilds sync calls. The public actions first call
 * CoreModules.requireCommonEnabled for SOCIAL, while query helpers such as isPartyAffiliated and
 * isAlly check isCommonEnabled and fall back to non-party answers. A player outside any party may
 * still hold a solo record from getOrCreate that keeps their companions, and isActualParty tells
 * those apart from real parties. Companions follow their owner between records on join, leave,
 * kick and disband.
 */
package net.albevia.turtlecore.capabilities.party;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.albevia.turtlecore.entity.EntityOwners;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.party.PartyColorsS2C;
import net.albevia.turtlecore.network.packet.party.PartyInviteNotifyS2C;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; all persistent state comes from PartySavedData.get(server) on each
 * call.
 */
public final class Parties {
    /**
     * Checked both when an invite is sent and when it is accepted, so a party that filled up in
     * between still turns away the later accepter; with 4 members both paths refuse.
     */
    public static final int MAX_MEMBERS = 4;
    /**
     * Caps favourites per player in setPetFavorite; removing a favourite is never blocked by it.
     */
    public static final int MAX_FAVORITE_PETS = 2;
    /**
     * Colour given to a player with no record at all, in syncPlayerParty and syncNameColorTo.
     */
    public static final int DEFAULT_COLOR_RGB = 0x55FF55;
    /**
     * 8.0 squared, i.e. 64.0, compared directly with entity.m_20280_(player) in addMobToParty.
     */
    private static final double MOB_ADD_RANGE_SQR = 8.0 * 8.0;

    /**
     * Results of sendInvite in the order its checks run; only SENT means an invite was stored and
     * the invitee notified.
     */
    public enum InviteResult { SENT, SELF_INVITE, NOT_LEADER, PARTY_FULL, INVITEE_IN_PARTY, INVITE_PENDING }

    /**
     * Checks run in a fixed order: self, leadership, capacity, the invitee's state, then a
     * duplicate invite. A player with only a solo record, or none, may invite, and the record is
     * created only after every rejection has been ruled out, so a refused invite leaves no new
     * record. An invitee holding just a solo record is accepted, since only isActualParty rejects
     * them.
     */
    public static InviteResult sendInvite(ServerPlayer inviter, ServerPlayer invitee) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        if (inviter == invitee) {
            return InviteResult.SELF_INVITE;
        }
        MinecraftServer server = inviter.m_20194_();
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord inviterRecord = data.findByMember(inviter.m_20148_());
        if (inviterRecord != null && !inviterRecord.getLeaderUUID().equals(inviter.m_20148_())) {
            return InviteResult.NOT_LEADER;
        }
        if (inviterRecord != null && inviterRecord.getMembers().size() >= MAX_MEMBERS) {
            return InviteResult.PARTY_FULL;
        }
        PartySavedData.PartyRecord inviteeRecord = data.findByMember(invitee.m_20148_());
        if (inviteeRecord != null && inviteeRecord.isActualParty()) {
            return InviteResult.INVITEE_IN_PARTY;
        }
        if (inviterRecord == null) {
            inviterRecord = data.getOrCreate(inviter.m_20148_());
        }
        // A false from addInvite is reported as INVITE_PENDING; the current time value is stored
        // with the invite, and syncPlayerParty later compares the stored expiry against the same
        // clock.
        if (!data.addInvite(inviterRecord, invitee.m_20148_(), server.m_129783_().m_46467_())) {
            return InviteResult.INVITE_PENDING;
        }
        CoreNetworking.sendToPlayer(new PartyInviteNotifyS2C(inviter.m_20148_(), inviter.m_7755_().getString()), invitee);
        // Resyncs the inviter's side, which may be a solo record created a few lines above.
        syncPartyToAll(inviterRecord, server);
        return InviteResult.SENT;
    }

    /**
     * Returns without a message when the accepter is already in a real party, the leader has no
     * record, or consumeInvite rejects the invite; only the full-party case tells the player why.
     * Capacity is checked before consumeInvite, so an accept refused for a full party leaves the
     * invite stored.
     */
    public static void acceptInvite(ServerPlayer serverPlayer, UUID leaderUUID, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord accepterRecord = data.findByMember(serverPlayer.m_20148_());
        if (accepterRecord != null && accepterRecord.isActualParty()) {
            return;
        }
        PartySavedData.PartyRecord inviterRecord = data.findByLeader(leaderUUID);
        if (inviterRecord != null && inviterRecord.getMembers().size() >= MAX_MEMBERS) {
            serverPlayer.m_5661_(Component.m_237113_("That party is full (" + MAX_MEMBERS + "/" + MAX_MEMBERS + ")."), false);
            return;
        }
        if (inviterRecord == null || !data.consumeInvite(inviterRecord, serverPlayer.m_20148_(), server.m_129783_().m_46467_())) {
            return;
        }
        // Captured before removeParty deletes the accepter's old record, so the guild that record
        // belonged to can still be resynced at the end.
        PartySavedData.GuildRecord oldGuild = accepterRecord == null ? null : data.findGuildByParty(accepterRecord.getLeaderUUID());
        data.addMember(inviterRecord, serverPlayer.m_20148_());
        // Carry the accepter's solo companions over into the joined party
        if (accepterRecord != null && accepterRecord != inviterRecord) {
            // Loops over a copy so changes made through data to the old record's mob set cannot
            // disturb the iteration.
            for (UUID mobUUID : new HashSet<>(accepterRecord.getMobs())) {
                // A mob with no stored owner is attributed to the old record's leader UUID.
                UUID owner = accepterRecord.getCompanionOwners().getOrDefault(mobUUID, accepterRecord.getLeaderUUID());
                PartySavedData.CompanionAppearance appearance = accepterRecord.getCompanionAppearances().get(mobUUID);
                data.addMob(inviterRecord, mobUUID, owner);
                // The appearance is copied only when one was stored, so the joined party can still
                // show the companion's name and type while createSync cannot find the entity.
                if (owner != null && appearance != null) {
                    data.rememberCompanion(inviterRecord, mobUUID, owner, appearance.name(), appearance.type());
                }
            }
            // The identity check above keeps this from deleting the party that was just joined.
            data.removeParty(accepterRecord.getLeaderUUID());
        }
        syncPartyToAll(inviterRecord, server);
        // Only a guild that still has parties left is resynced.
        if (oldGuild != null && !oldGuild.getParties().isEmpty()) {
            Guilds.sync(oldGuild, server);
        }
    }

    /**
     * findByLeader finds nothing for non-leaders, so their rename is ignored without feedback;
     * name and colour are stored as given.
     */
    public static void renameParty(ServerPlayer leader, String name, int color, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByLeader(leader.m_20148_());
        if (record == null) {
            return;
        }
        data.setPartyDetails(record, name, color);
        syncPartyToAll(record, server);
    }

    /**
     * Only removes the invite and syncs nobody; an unknown leader makes this a no-op.
     */
    public static void declineInvite(ServerPlayer serverPlayer, UUID leaderUUID, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord inviterRecord = data.findByLeader(leaderUUID);
        if (inviterRecord != null) {
            data.removeInvite(inviterRecord, serverPlayer.m_20148_());
        }
    }

    /**
     * Three cases: no record just resends the solo view; the leader leaving disbands the whole
     * party; a plain member is removed, takes the companions they own into a solo record, and the
     * remaining members are resynced.
     */
    public static void leaveParty(ServerPlayer serverPlayer, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByMember(serverPlayer.m_20148_());
        if (record == null) {
            resetPlayerToSolo(serverPlayer);
            return;
        }
        if (record.getLeaderUUID().equals(serverPlayer.m_20148_())) {
            disbandParty(record, data, server);
            return;
        }
        data.removeMember(record, serverPlayer.m_20148_());
        moveCompanionsToSolo(serverPlayer.m_20148_(), record, data, server);
        // Runs after removeMember and moveCompanionsToSolo so its findByMember lookup reflects the
        // player's new standing.
        resetPlayerToSolo(serverPlayer);
        syncPartyToAll(record, server);
    }

    /**
     * removeMember's result refuses kicks of UUIDs not in the leader's record. The kicked member's
     * companions move even when m_11259_ finds no ServerPlayer for them, but the solo view is sent
     * only when it does.
     */
    public static void kickMember(ServerPlayer leader, UUID memberUUID, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByLeader(leader.m_20148_());
        if (record == null || !data.removeMember(record, memberUUID)) {
            return;
        }
        moveCompanionsToSolo(memberUUID, record, data, server);
        ServerPlayer kicked = server.m_6846_().m_11259_(memberUUID);
        if (kicked != null) {
            resetPlayerToSolo(kicked);
        }
        syncPartyToAll(record, server);
    }

    /**
     * Does no eligibility, range or ownership checks; addMobToParty does those before calling
     * here. The owner is the entity's OwnableEntity owner when it is found and set, otherwise the
     * calling player. oldRecord is read before addMob so the mob's previous holder can be resynced
     * afterwards.
     */
    public static void addMobToPartyDirect(ServerPlayer player, UUID mobUUID, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByMember(player.m_20148_());
        if (record == null) {
            record = data.getOrCreate(player.m_20148_());
        }
        PartySavedData.PartyRecord oldRecord = data.findByMob(mobUUID);
        Entity mob = findMob(server, mobUUID);
        UUID owner = mob instanceof OwnableEntity ownable && ownable.m_21805_() != null
                ? ownable.m_21805_() : player.m_20148_();
        data.addMob(record, mobUUID, owner);
        if (oldRecord != null && oldRecord != record) {
            syncPartyToAll(oldRecord, server);
        }
        syncPartyToAll(record, server);
    }

    /**
     * Returns without feedback for anything that is not a living non-player, fails m_6084_, passes
     * m_5833_, lies beyond MOB_ADD_RANGE_SQR or fails player.m_142582_. A mob held by another
     * record is refused, including when the player has no record at all; a mob already in the
     * player's own record passes and is re-added.
     */
    public static void addMobToParty(ServerPlayer player, int entityId, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        Entity entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof LivingEntity mob) || mob instanceof Player ||
                !mob.m_6084_() || mob.m_5833_() || entity.m_20280_(player) > MOB_ADD_RANGE_SQR ||
                !player.m_142582_(entity)) {
            return;
        }
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord oldRecord = data.findByMob(entity.m_20148_());
        PartySavedData.PartyRecord playerRecord = data.findByMember(player.m_20148_());
        if (oldRecord != null && oldRecord != playerRecord) {
            return;
        }
        // Tamed animals must be owned by the player; other mobs need a custom name
        boolean eligible = mob instanceof TamableAnimal tamable && tamable.m_21824_() ? tamable.m_21830_(player) : mob.m_8077_();
        if (!eligible) {
            return;
        }
        addMobToPartyDirect(player, entity.m_20148_(), server);
    }

    /**
     * Any member may remove any mob in the record; ownership is not checked. Colour -1 is
     * broadcast for the mob, the same value syncNameColorTo gives a non-player with no party.
     */
    public static void removeMobFromParty(ServerPlayer player, UUID mobUUID, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByMember(player.m_20148_());
        if (record == null || !data.removeMob(record, mobUUID)) {
            return;
        }
        syncPartyToAll(record, server);
        CoreNetworking.sendToAllPlayers(new PartyColorsS2C(Map.of(mobUUID, -1)));
    }

    /**
     * Unfavouriting a pet already in the player's favourites always succeeds, even with no record
     * or after the pet left it. Favouriting needs the mob in the player's record and the player as
     * its display owner, and is capped: holding 2 favourites a third returns false, while
     * re-favouriting one already set skips the cap.
     */
    public static boolean setPetFavorite(ServerPlayer player, UUID mobUUID, boolean favorite, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord record = data.findByMember(player.m_20148_());
        Set<UUID> favorites = data.getFavoritePets(player.m_20148_());
        if (!favorite && favorites.contains(mobUUID)) {
            data.setPetFavorite(player.m_20148_(), mobUUID, false);
            if (record != null) {
                syncPartyToAll(record, server);
            } else {
                // With no record the player still gets a full refresh through syncPlayerParty.
                syncPlayerParty(player, server);
            }
            return true;
        }
        if (record == null || !record.getMobs().contains(mobUUID) ||
                !player.m_20148_().equals(getDisplayOwner(record, mobUUID, findMob(server, mobUUID)))) {
            return false;
        }
        if (favorite && !favorites.contains(mobUUID) && favorites.size() >= MAX_FAVORITE_PETS) {
            return false;
        }
        data.setPetFavorite(player.m_20148_(), mobUUID, favorite);
        syncPartyToAll(record, server);
        return true;
    }

    /**
     * Any effect is allowed with no source, on oneself, or from a source outside parties.
     * Otherwise m_19486_ must equal ally status: a party player applying an effect whose m_19486_
     * is false to an ally gives false == true, so it is refused.
     */
    public static boolean canApplyEffect(@Nullable LivingEntity source, LivingEntity target, MobEffect effect) {
        return source == null || source == target || !isPartyAffiliated(source) ||
                effect.m_19486_() == isAlly(source, target);
    }

    /**
     * Every Player counts while SOCIAL is enabled, even with no party; other entities count only
     * when a record holds them as a mob. A level whose m_7654_ returns null gives false.
     */
    public static boolean isPartyAffiliated(LivingEntity entity) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            return false;
        }
        if (entity instanceof Player) {
            return true;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        return server != null && PartySavedData.get(server).findByMob(entity.m_20148_()) != null;
    }

    /**
     * The player's own UUID alone is returned when SOCIAL is off or they have no record; otherwise
     * the record's member set.
     */
    public static Set<UUID> getPartyMemberUUIDs(ServerPlayer player) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            return Set.of(player.m_20148_());
        }
        PartySavedData.PartyRecord record = PartySavedData.get(player.m_20194_()).findByMember(player.m_20148_());
        return record == null ? Set.of(player.m_20148_()) : record.getMembers();
    }

    /**
     * Cheaper tests run first: identity, m_7307_ both ways, ownership links, the owners' m_7307_,
     * and only then party records. Example: two wolves owned by one player share aOwner and match
     * at the ownership test; a player and their wolf match because the player's UUID equals
     * bOwner. A level where m_5776_ is true, or entities on different servers, give false.
     */
    public static boolean isAlly(LivingEntity a, LivingEntity b) {
        if (a == b) {
            return true;
        }
        if (a.m_7307_(b) || b.m_7307_(a)) {
            return true;
        }
        if (a.m_9236_().m_5776_()) {
            return false;
        }
        MinecraftServer server = a.m_9236_().m_7654_();
        if (server == null || b.m_9236_().m_7654_() != server) {
            return false;
        }
        UUID aOwner = EntityOwners.getOwnerUUID(a);
        UUID bOwner = EntityOwners.getOwnerUUID(b);
        if (a.m_20148_().equals(bOwner) || b.m_20148_().equals(aOwner) ||
                (aOwner != null && aOwner.equals(bOwner))) {
            return true;
        }
        // Compare the owners' team allegiance when the entities are owned
        Entity aAlly = aOwner == null ? a : findMob(server, aOwner);
        Entity bAlly = bOwner == null ? b : findMob(server, bOwner);
        // findMob returns null for an owner not found in any level, which skips this test rather
        // than failing.
        if (aAlly != null && bAlly != null && (aAlly.m_7307_(bAlly) || bAlly.m_7307_(aAlly))) {
            return true;
        }
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            return false;
        }
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord aRecord = findEntityParty(data, a);
        PartySavedData.PartyRecord bRecord = findEntityParty(data, b);
        // The null check stops two entities with no party from matching as null == null.
        return aRecord != null && aRecord == bRecord;
    }

    @Nullable
    public static ServerPlayer findPartyLeaderForMob(LivingEntity mob) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            return null;
        }
        MinecraftServer server = mob.m_9236_().m_7654_();
        if (server == null) return null;
        PartySavedData.PartyRecord record = PartySavedData.get(server).findByMob(mob.m_20148_());
        return record != null ? server.m_6846_().m_11259_(record.getLeaderUUID()) : null;
    }

    /**
     * Full refresh for one player: prunes expired invites, sends their party or solo view with
     * their own favourites, re-sends each live invite addressed to them, syncs guilds, sends
     * colours for every player from m_11314_ and their parties' mobs, then broadcasts their
     * record's colours.
     */
    public static void syncPlayerParty(ServerPlayer serverPlayer, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        data.pruneExpiredInvites(server.m_129783_().m_46467_());
        PartySavedData.PartyRecord record = data.findByMember(serverPlayer.m_20148_());
        if (record == null) {
            resetPlayerToSolo(serverPlayer);
        } else {
            CoreNetworking.sendToPlayer(createSync(record, server).withFavoritePets(new ArrayList<>(data.getFavoritePets(serverPlayer.m_20148_()))), serverPlayer);
        }
        for (PartySavedData.PartyRecord party : data.getParties()) {
            Long expires = party.getPendingInvites().get(serverPlayer.m_20148_());
            // Skips any entry whose expiry equals or precedes the current time value.
            if (expires == null || expires <= server.m_129783_().m_46467_()) {
                continue;
            }
            ServerPlayer leader = server.m_6846_().m_11259_(party.getLeaderUUID());
            String name = leader != null
                    ? leader.m_7755_().getString() : party.getLeaderUUID().toString().substring(0, 8);
            CoreNetworking.sendToPlayer(new PartyInviteNotifyS2C(party.getLeaderUUID(), name), serverPlayer);
        }
        Guilds.syncPlayer(serverPlayer, server);
        // Players with no record get DEFAULT_COLOR_RGB; mobs are listed only through a player's
        // record.
        Map<UUID, Integer> colors = new LinkedHashMap<>();
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            PartySavedData.PartyRecord onlineRecord = data.findByMember(online.m_20148_());
            colors.put(online.m_20148_(), onlineRecord == null ? DEFAULT_COLOR_RGB : onlineRecord.getColor());
            if (onlineRecord != null) {
                for (UUID pet : onlineRecord.getMobs()) {
                    colors.put(pet, onlineRecord.getColor());
                }
            }
        }
        CoreNetworking.sendToPlayer(new PartyColorsS2C(colors), serverPlayer);
        if (record != null) {
            syncNameColors(record);
        }
    }

    /**
     * The entity's party colour wins; without one, a Player gets DEFAULT_COLOR_RGB and any other
     * entity -1. findEntityParty also falls back to the owner's party.
     */
    public static void syncNameColorTo(ServerPlayer player, LivingEntity entity) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData.PartyRecord record = findEntityParty(PartySavedData.get(player.m_20194_()), entity);
        int color = record == null ? (entity instanceof Player ? DEFAULT_COLOR_RGB : -1) : record.getColor();
        CoreNetworking.sendToPlayer(new PartyColorsS2C(Map.of(entity.m_20148_(), color)), player);
    }

    /**
     * Builds the shared snapshot; callers add per-player favourites with withFavoritePets. Each
     * mob's name and type come from the entity when found, else the stored appearance, else an
     * 8-character UUID prefix and a null type. Found mobs with a member owner are stored again, so
     * their appearance is current for when findMob can no longer find them.
     */
    static PartySyncS2C createSync(PartySavedData.PartyRecord record, MinecraftServer server) {
        // Runs first because getDisplayedPets is read when the snapshot is built at the end.
        PartySavedData.get(server).refreshDisplayedPets(record);
        List<PartySyncS2C.MemberEntry> members = new ArrayList<>();
        for (UUID memberUUID : record.getMembers()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberUUID);
            String name = player != null ? player.m_7755_().getString() : memberUUID.toString().substring(0, 8);
            members.add(new PartySyncS2C.MemberEntry(memberUUID, name));
        }
        List<PartySyncS2C.PetEntry> mobs = new ArrayList<>();
        for (UUID mobUUID : record.getMobs()) {
            Entity entity = findMob(server, mobUUID);
            // Null when the resolved owner is not a current member.
            UUID ownerUUID = getDisplayOwner(record, mobUUID, entity);
            PartySavedData.CompanionAppearance appearance = record.getCompanionAppearances().get(mobUUID);
            String name = entity != null ? entity.m_7755_().getString()
                    : appearance != null ? appearance.name() : mobUUID.toString().substring(0, 8);
            ResourceLocation type = entity != null ? BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())
                    : appearance != null ? appearance.type() : null;
            if (entity != null && ownerUUID != null) {
                PartySavedData.get(server).rememberCompanion(record, mobUUID, ownerUUID, name, type);
            }
            mobs.add(new PartySyncS2C.PetEntry(mobUUID, name, ownerUUID, type));
        }
        return new PartySyncS2C(record.getLeaderUUID(), members, new ArrayList<>(record.getMobs()),
                record.getName(), record.getColor(), mobs, record.getDisplayedPets());
    }

    @Nullable
    private static Entity findMob(MinecraftServer server, UUID mobUUID) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(mobUUID);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    @Nullable
    private static UUID getDisplayOwner(PartySavedData.PartyRecord record, UUID mobUUID, @Nullable Entity entity) {
        UUID owner = entity instanceof OwnableEntity ownable && ownable.m_21805_() != null
                ? ownable.m_21805_() : record.getCompanionOwners().getOrDefault(mobUUID, record.getLeaderUUID());
        return record.getMembers().contains(owner) ? owner : null;
    }

    @Nullable
    private static PartySavedData.PartyRecord findEntityParty(PartySavedData data, LivingEntity entity) {
        PartySavedData.PartyRecord record = entity instanceof Player
                ? data.findByMember(entity.m_20148_()) : data.findByMob(entity.m_20148_());
        if (record != null) {
            return record;
        }
        UUID ownerUUID = EntityOwners.getOwnerUUID(entity);
        return ownerUUID == null ? null : data.findByMember(ownerUUID);
    }

    /**
     * Members are copied before removeParty because record is still read afterwards. Companions
     * return to each former member's solo record before any solo view is sent, so
     * resetPlayerToSolo sees the finished state.
     */
    private static void disbandParty(PartySavedData.PartyRecord record, PartySavedData data, MinecraftServer server) {
        Set<UUID> members = new HashSet<>(record.getMembers());
        PartySavedData.GuildRecord oldGuild = data.findGuildByParty(record.getLeaderUUID());
        data.removeParty(record.getLeaderUUID());
        if (oldGuild != null && !oldGuild.getParties().isEmpty()) {
            Guilds.sync(oldGuild, server);
        }
        for (UUID memberUUID : members) {
            moveCompanionsToSolo(memberUUID, record, data, server);
        }
        for (UUID memberUUID : members) {
            ServerPlayer member = server.m_6846_().m_11259_(memberUUID);
            if (member != null) {
                resetPlayerToSolo(member);
            }
        }
    }

    /**
     * Moves only mobs whose resolved owner is memberUUID, with the same fallback order as
     * getDisplayOwner; a mob with no stored owner goes to source's leader. Appearances are copied
     * so companions not found still keep their names. Only name colours are broadcast here;
     * callers send the party view.
     */
    private static void moveCompanionsToSolo(UUID memberUUID, PartySavedData.PartyRecord source, PartySavedData data, MinecraftServer server) {
        PartySavedData.PartyRecord solo = data.getOrCreate(memberUUID);
        for (UUID mobUUID : new HashSet<>(source.getMobs())) {
            Entity mob = findMob(server, mobUUID);
            UUID owner = mob instanceof OwnableEntity ownable && ownable.m_21805_() != null
                    ? ownable.m_21805_() : source.getCompanionOwners().getOrDefault(mobUUID, source.getLeaderUUID());
            if (!memberUUID.equals(owner)) {
                continue;
            }
            PartySavedData.CompanionAppearance appearance = source.getCompanionAppearances().get(mobUUID);
            data.addMob(solo, mobUUID, memberUUID);
            if (appearance != null) {
                data.rememberCompanion(solo, mobUUID, memberUUID, appearance.name(), appearance.type());
            }
        }
        syncNameColors(solo);
    }

    /**
     * Sends the player's own view: their solo record when one exists, otherwise a bare snapshot
     * from createSoloSync, whose getPartyColorRgb is then broadcast as their colour.
     */
    private static void resetPlayerToSolo(ServerPlayer player) {
        PartySavedData data = PartySavedData.get(player.m_20194_());
        PartySavedData.PartyRecord solo = data.findByMember(player.m_20148_());
        PartySyncS2C soloSync = solo == null
                ? createSoloSync(player) : createSync(solo, player.m_20194_()).withFavoritePets(new ArrayList<>(data.getFavoritePets(player.m_20148_())));
        CoreNetworking.sendToPlayer(soloSync, player);
        Guilds.syncPlayer(player, player.m_20194_());
        if (solo != null) {
            syncNameColors(solo);
        } else {
            CoreNetworking.sendToAllPlayers(new PartyColorsS2C(Map.of(player.m_20148_(), soloSync.getPartyColorRgb())));
        }
    }

    /**
     * One-member snapshot led by the player, with an empty mob list and their stored favourites.
     */
    private static PartySyncS2C createSoloSync(ServerPlayer player) {
        List<PartySyncS2C.MemberEntry> members = List.of(new PartySyncS2C.MemberEntry(player.m_20148_(), player.m_7755_().getString()));
        return new PartySyncS2C(player.m_20148_(), members, List.of()).withFavoritePets(new ArrayList<>(PartySavedData.get(player.m_20194_()).getFavoritePets(player.m_20148_())));
    }

    /**
     * createSync runs once; each member found by m_11259_ gets that snapshot with their own
     * favourites, others are skipped. The member set is copied before the loop.
     */
    private static void syncPartyToAll(PartySavedData.PartyRecord record, MinecraftServer server) {
        PartySyncS2C sync = createSync(record, server);
        for (UUID memberUUID : new HashSet<>(record.getMembers())) {
            ServerPlayer member = server.m_6846_().m_11259_(memberUUID);
            if (member == null) {
                continue;
            }
            CoreNetworking.sendToPlayer(sync.withFavoritePets(new ArrayList<>(PartySavedData.get(server).getFavoritePets(memberUUID))), member);
        }
        Guilds.syncForParty(record, server);
        syncNameColors(record);
    }

    /**
     * Broadcasts to every player, not only members, so all see this party's colour on its members
     * and mobs.
     */
    private static void syncNameColors(PartySavedData.PartyRecord record) {
        Map<UUID, Integer> colors = new LinkedHashMap<>();
        for (UUID member : record.getMembers()) {
            colors.put(member, record.getColor());
        }
        for (UUID mob : record.getMobs()) {
            colors.put(mob, record.getColor());
        }
        CoreNetworking.sendToAllPlayers(new PartyColorsS2C(colors));
    }
}
