/*
 * Server-side guild operations built on PartySavedData. A guild groups up to MAX_PARTIES parties,
 * each keyed by its leader's UUID. create, invite, accept, leave and disband check the saved data
 * and change it, then push GuildSyncS2C snapshots to online members through sync and sendToParty.
 * syncPlayer and syncForParty resend the current state on request. Every public method first
 * requires the SOCIAL module, and outcomes come back as Result values that carry a text message.
 */
package net.albevia.turtlecore.capabilities.party;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.party.GuildSyncS2C;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;

public final class Guilds {
    /**
     * Checked in both invite and accept; accept also treats a false return from addGuildParty as
     * FULL.
     */
    public static final int MAX_PARTIES = 10;

    public static Result create(ServerPlayer creator, String name) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        // isBlank rejects empty and whitespace-only names, and 32 characters is the inclusive
        // limit, so a 33-character name gets INVALID_NAME.
        if (name.isBlank() || name.length() > 32) return Result.INVALID_NAME;
        PartySavedData data = PartySavedData.get(creator.m_20194_());
        PartySavedData.PartyRecord party = data.findByMember(creator.m_20148_());
        // A creator with no party passes this check; getOrCreate is then called with their UUID
        // before createGuild.
        if (party != null && !party.getLeaderUUID().equals(creator.m_20148_())) return Result.NOT_PARTY_LEADER;
        if (data.findGuildByParty(creator.m_20148_()) != null) return Result.ALREADY_IN_GUILD;
        data.getOrCreate(creator.m_20148_());
        PartySavedData.GuildRecord guild = data.createGuild(creator.m_20148_(), name);
        sync(guild, creator.m_20194_());
        return Result.SUCCESS;
    }

    public static Result invite(ServerPlayer leader, ServerPlayer target) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(leader.m_20194_());
        PartySavedData.GuildRecord guild = data.findGuildByLeader(leader.m_20148_());
        if (guild == null) return Result.NOT_GUILD_LEADER;
        // Capacity is checked here so a full guild sends no invite, and accept checks again
        // because other parties may join in between.
        if (guild.getParties().size() >= MAX_PARTIES) return Result.FULL;
        PartySavedData.PartyRecord targetParty = data.findByMember(target.m_20148_());
        // A target with no party can be invited directly, while a member of another party is
        // refused so that only its leader is asked.
        if (targetParty != null && !targetParty.getLeaderUUID().equals(target.m_20148_())) return Result.NOT_TARGET_LEADER;
        if (data.findGuildByParty(target.m_20148_()) != null) return Result.ALREADY_IN_GUILD;
        // addGuildInvite is given a time value from the leader's m_284548_(). A false return maps
        // to PENDING, whose message covers both an outstanding invite and one sent too recently.
        if (!data.addGuildInvite(guild, target.m_20148_(), leader.m_284548_().m_46467_())) return Result.PENDING;
        // The message goes only to the target. Clicking [Accept] runs the accept command with the
        // leader's name as its argument.
        target.m_213846_(Component.m_237113_(leader.m_7755_().getString() + " invited your party to " + guild.getName() + ". ")
                .m_7220_(Component.m_237113_("[Accept]").m_130938_(style -> style.m_178520_(0x55FF55)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/turtle guild accept " + leader.m_7755_().getString())))));
        return Result.SUCCESS;
    }

    @SuppressWarnings("null")
    public static Result accept(ServerPlayer acceptor, UUID guildLeader) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(acceptor.m_20194_());
        PartySavedData.PartyRecord acceptorParty = data.findByMember(acceptor.m_20148_());
        // Same rule as create: an acceptor without a party is allowed, and getOrCreate is called
        // for them below.
        if (acceptorParty != null && !acceptorParty.getLeaderUUID().equals(acceptor.m_20148_())) return Result.NOT_PARTY_LEADER;
        if (data.findGuildByParty(acceptor.m_20148_()) != null) return Result.ALREADY_IN_GUILD;
        PartySavedData.GuildRecord guild = data.findGuildByLeader(guildLeader);
        if (guild == null) return Result.INVALID_INVITE;
        if (guild.getParties().size() >= MAX_PARTIES) return Result.FULL;
        // The invite is consumed before addGuildParty rechecks capacity, so a FULL result at that
        // point still uses up the invite.
        if (!data.consumeGuildInvite(guild, acceptor.m_20148_(), acceptor.m_284548_().m_46467_())) return Result.INVALID_INVITE;
        data.getOrCreate(acceptor.m_20148_());
        if (!data.addGuildParty(guild, acceptor.m_20148_())) return Result.FULL;
        sync(guild, acceptor.m_20194_());
        return Result.SUCCESS;
    }

    public static Result leave(ServerPlayer leader) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(leader.m_20194_());
        PartySavedData.GuildRecord guild = data.findGuildByParty(leader.m_20148_());
        // The lookup uses the caller's own UUID, and any miss is reported as NOT_PARTY_LEADER.
        if (guild == null) return Result.NOT_PARTY_LEADER;
        data.removeGuildParty(leader.m_20148_());
        // The departing party is cleared on clients first, then the remaining parties get a fresh
        // snapshot. A guild left with no parties gets no sync.
        sendToParty(leader.m_20148_(), GuildSyncS2C.empty(), leader.m_20194_());
        if (!guild.getParties().isEmpty()) sync(guild, leader.m_20194_());
        return Result.SUCCESS;
    }

    public static Result disband(ServerPlayer leader) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(leader.m_20194_());
        PartySavedData.GuildRecord guild = data.findGuildByLeader(leader.m_20148_());
        if (guild == null) return Result.NOT_GUILD_LEADER;
        // Every party is told to clear while guild.getParties() is still read, before removeGuild
        // runs.
        for (UUID leaderUUID : guild.getParties()) sendToParty(leaderUUID, GuildSyncS2C.empty(), leader.m_20194_());
        data.removeGuild(guild);
        return Result.SUCCESS;
    }

    public static void syncPlayer(ServerPlayer player, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData data = PartySavedData.get(server);
        PartySavedData.PartyRecord party = data.findByMember(player.m_20148_());
        // A player with no party gets an empty snapshot; the guild is looked up by the party
        // leader's UUID, not the player's.
        PartySavedData.GuildRecord guild = party == null ? null : data.findGuildByParty(party.getLeaderUUID());
        CoreNetworking.sendToPlayer(guild == null ? GuildSyncS2C.empty() : createSync(guild, server), player);
    }

    public static void syncForParty(PartySavedData.PartyRecord party, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        PartySavedData.GuildRecord guild = PartySavedData.get(server).findGuildByParty(party.getLeaderUUID());
        // The else branch sends an empty snapshot so that a party with no guild is cleared on its
        // members' clients.
        if (guild != null) sync(guild, server); else sendToParty(party.getLeaderUUID(), GuildSyncS2C.empty(), server);
    }

    public static GuildSyncS2C createSync(PartySavedData.GuildRecord guild, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        List<PartySyncS2C> parties = new ArrayList<>();
        PartySavedData data = PartySavedData.get(server);
        for (UUID leaderUUID : guild.getParties()) {
            PartySavedData.PartyRecord party = data.findByLeader(leaderUUID);
            // Leader UUIDs with no party record are skipped, so the snapshot can list fewer
            // parties than the guild holds.
            if (party != null) parties.add(Parties.createSync(party, server));
        }
        return new GuildSyncS2C(guild.getUUID(), guild.getName(), guild.getLeaderUUID(), parties);
    }

    public static void sync(PartySavedData.GuildRecord guild, MinecraftServer server) {
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
        // The snapshot is built once and shared by every recipient.
        GuildSyncS2C sync = createSync(guild, server);
        for (UUID leaderUUID : guild.getParties()) sendToParty(leaderUUID, sync, server);
    }

    private static void sendToParty(UUID leaderUUID, GuildSyncS2C sync, MinecraftServer server) {
        PartySavedData.PartyRecord party = PartySavedData.get(server).findByLeader(leaderUUID);
        if (party == null) return;
        for (UUID member : party.getMembers()) {
            // Offline members come back as null and get nothing from this call.
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player != null) CoreNetworking.sendToPlayer(sync, player);
        }
    }

    /**
     * Each constant carries the text returned by getMessage. FULL's message spells out 10, which
     * has to stay in step with MAX_PARTIES.
     */
    public enum Result {
        SUCCESS("Done."),
        INVALID_NAME("Use a guild name between 1 and 32 characters."),
        NOT_PARTY_LEADER("Only a party leader can do that."),
        NOT_GUILD_LEADER("Only the guild leader can do that."),
        NOT_TARGET_LEADER("Invite that player's party leader instead."),
        ALREADY_IN_GUILD("That party already belongs to a guild."),
        FULL("A guild can contain at most 10 parties."),
        PENDING("An invite is already pending or was sent too recently."),
        INVALID_INVITE("That guild invitation is missing or has expired.");

        private final String message;

        Result(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
    }
}
