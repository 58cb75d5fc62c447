/*
 * Tests the party and guild rules against one dedicated server with SOCIAL enabled. The server is
 * started once for the class, and all tests share it and its saved data. Each test joins players
 * under its own name prefix, so its records stay apart from the other tests'. Actions go through
 * the Parties methods directly or through console lines of the form "@Name /cmd". Results are read
 * back from PartySavedData, which is looked up on each use, and from each player's last chat
 * message.
 */
package net.albevia.turtlecore.capabilities.party;

import static org.junit.jupiter.api.Assertions.*;
import static net.albevia.turtlecore.TestGame.lastMessage;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.capabilities.party.Parties.InviteResult;
import net.albevia.turtlecore.module.CoreModule;

/** The rules the social jobs rest on: invite checks and expiry, leader hand-over, guild limits, allies. */
class PartyRulesTest {
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER, CoreModule.SOCIAL);
    }

    static PartySavedData data() { return PartySavedData.get(game.server); }

    /**
     * Players are named prefix plus index, so join("Inv", 3) gives Inv0, Inv1 and Inv2.
     */
    static ServerPlayer[] join(String prefix, int count) {
        ServerPlayer[] players = new ServerPlayer[count];
        for (int i = 0; i < count; i++) players[i] = game.join(prefix + i);
        return players;
    }

    /**
     * Each member is invited and then accepts. Asserting SENT makes the helper fail at once if a
     * rate limit or a full party refuses an invite.
     */
    static void form(ServerPlayer leader, ServerPlayer... members) {
        for (ServerPlayer member : members) {
            assertEquals(InviteResult.SENT, Parties.sendInvite(leader, member));
            Parties.acceptInvite(member, leader.getUUID(), game.server);
        }
    }

    @Test
    void invitesRateLimitExpireAndRespectTheLimit() {
        ServerPlayer[] p = join("Inv", 6);
        ServerPlayer a = p[0], b = p[1];
        assertEquals(InviteResult.SENT, Parties.sendInvite(a, b));
        game.tick(50);
        // Fifty ticks after the first invite it is still pending, so a second invite is refused.
        assertEquals(InviteResult.INVITE_PENDING, Parties.sendInvite(a, b));
        // A declined invite is gone, but its rate-limit stamp stays for 100 ticks.
        Parties.declineInvite(b, a.getUUID(), game.server);
        // The decline has removed the invite, so this accept adds nothing.
        Parties.acceptInvite(b, a.getUUID(), game.server);
        assertFalse(data().findByLeader(a.getUUID()).getMembers().contains(b.getUUID()));
        // The invite is gone, but only 50 ticks have passed since its stamp, so the rate limit
        // still answers INVITE_PENDING.
        assertEquals(InviteResult.INVITE_PENDING, Parties.sendInvite(a, b));
        game.tick(50);
        // The second wait brings the total to 100 ticks since the stamp, so the limit has lapsed
        // and a new invite is sent.
        assertEquals(InviteResult.SENT, Parties.sendInvite(a, b));
        // An invite lives 1200 ticks; accepting at the expiry tick fails.
        game.tick(1200);
        // The 1200 ticks end exactly at the invite's lifetime, so this accept finds it expired.
        Parties.acceptInvite(b, a.getUUID(), game.server);
        assertFalse(data().findByLeader(a.getUUID()).getMembers().contains(b.getUUID()));

        // A full party refuses new invites; an invite sent before it filled stays pending on accept.
        assertEquals(InviteResult.SENT, Parties.sendInvite(a, p[5]));
        form(a, p[1], p[2], p[3]);
        game.run("@Inv0 /turtle party invite Inv4");
        assertEquals("Your party is full (4/4).", lastMessage(a));
        Parties.acceptInvite(p[5], a.getUUID(), game.server);
        assertEquals("That party is full (4/4).", lastMessage(p[5]));
        // The refused accept leaves the invite in place, so p[5] can retry.
        assertTrue(data().findByLeader(a.getUUID()).getPendingInvites().containsKey(p[5].getUUID()));
        game.run("@Inv2 /turtle party leave");
        // Inv2 has left, so the party is at 3 of 4 and the same pending invite now succeeds.
        Parties.acceptInvite(p[5], a.getUUID(), game.server);
        assertTrue(data().findByLeader(a.getUUID()).getMembers().contains(p[5].getUUID()));
    }

    @Test
    void leadersHandOverGuildsButNotParties() {
        ServerPlayer[] p = join("Lead", 4);
        form(p[0], p[1]);
        // Lead0 leads a two-member party, while Lead2 and Lead3 join the guild as solo party
        // leaders.
        game.run("@Lead0 /turtle guild create Vanguard");
        game.run("@Lead0 /turtle guild invite Lead2");
        game.run("@Lead2 /turtle guild accept Lead0");
        game.run("@Lead0 /turtle guild invite Lead3");
        game.run("@Lead3 /turtle guild accept Lead0");
        // The leading party disbands (its leader leaves): its member is solo, the guild passes on.
        game.run("@Lead0 /turtle party leave");
        // The leader leaving disbands the party. Both former members end up in non-actual (solo)
        // records, and Lead0's party drops out of the guild.
        assertEquals("Party disbanded.", lastMessage(p[0]));
        assertFalse(data().findByMember(p[0].getUUID()).isActualParty());
        assertFalse(data().findByMember(p[1].getUUID()).isActualParty());
        PartySavedData.GuildRecord guild = data().findGuildByParty(p[2].getUUID());
        // Leadership moves to Lead2's party, the next party left in the guild.
        assertEquals(p[2].getUUID(), guild.getLeaderUUID());
        assertEquals(Set.of(p[2].getUUID(), p[3].getUUID()), guild.getParties());
        game.run("@Lead3 /turtle guild disband");
        assertEquals("Only the guild leader can do that.", lastMessage(p[3]));
        // The guild leader's party leaving hands the guild on again; the last party leaving ends it.
        game.run("@Lead2 /turtle guild leave");
        // The same guild record is read again after the leave. The test relies on leadership being
        // updated on that record in place.
        assertEquals(p[3].getUUID(), guild.getLeaderUUID());
        game.run("@Lead3 /turtle guild leave");
        // Once the last party leaves, no guild is found for Lead3.
        assertNull(data().findGuildByLeader(p[3].getUUID()));
    }

    @Test
    void guildChecksAndLimits() {
        ServerPlayer[] p = join("Guild", 13);
        // Guild11 and Guild12 form a party, so Guild12 is a member but not a leader, which the
        // checks below rely on.
        form(p[11], p[12]);
        // A 33-character name is one over the 32-character maximum.
        game.run("@Guild0 /turtle guild create " + "x".repeat(33));
        assertEquals("Use a guild name between 1 and 32 characters.", lastMessage(p[0]));
        // Guild0 has no guild yet, so it cannot invite.
        game.run("@Guild0 /turtle guild invite Guild1");
        assertEquals("Only the guild leader can do that.", lastMessage(p[0]));
        game.run("@Guild12 /turtle guild create Outcasts");
        assertEquals("Only a party leader can do that.", lastMessage(p[12]));
        game.run("@Guild0 /turtle guild create Legion");
        game.run("@Guild0 /turtle guild invite Guild12");
        assertEquals("Invite that player's party leader instead.", lastMessage(p[0]));
        // No guild invite has been sent to Guild1 yet.
        game.run("@Guild1 /turtle guild accept Guild0");
        assertEquals("That guild invitation is missing or has expired.", lastMessage(p[1]));
        game.run("@Guild0 /turtle guild invite Guild1");
        game.run("@Guild0 /turtle guild invite Guild1");
        assertEquals("An invite is already pending or was sent too recently.", lastMessage(p[0]));
        // Waiting 1200 ticks expires the invite sent above.
        game.tick(1200);
        game.run("@Guild1 /turtle guild accept Guild0");
        assertEquals("That guild invitation is missing or has expired.", lastMessage(p[1]));
        // Ten parties at most; an invite sent before the guild filled cannot be used while full.
        for (int i = 1; i <= 10; i++) game.run("@Guild0 /turtle guild invite Guild" + i);
        for (int i = 1; i <= 9; i++) game.run("@Guild" + i + " /turtle guild accept Guild0");
        // Guild0's own party plus the nine accepted parties make the maximum of 10.
        assertEquals(10, data().findGuildByLeader(p[0].getUUID()).getParties().size());
        game.run("@Guild0 /turtle guild invite Guild11");
        assertEquals("A guild can contain at most 10 parties.", lastMessage(p[0]));
        // Guild10's invite was sent while the guild had room, but it cannot be used while the
        // guild is full.
        game.run("@Guild10 /turtle guild accept Guild0");
        assertEquals("A guild can contain at most 10 parties.", lastMessage(p[10]));
        game.run("@Guild9 /turtle guild leave");
        // Guild9 has left, bringing the guild down to 9 parties, so the same invite is accepted.
        game.run("@Guild10 /turtle guild accept Guild0");
        assertEquals("Your party joined the guild.", lastMessage(p[10]));
        game.run("@Guild10 /turtle guild create Again");
        assertEquals("That party already belongs to a guild.", lastMessage(p[10]));
    }

    @Test
    void alliesAreMembersAndTheirCompanions() {
        ServerPlayer[] p = join("Ally", 3);
        ServerPlayer a = p[0], b = p[1], c = p[2];
        // Each tamed wolf belongs to one owner. The stray wolf is spawned but never tamed, so it
        // has no owner.
        Wolf bPet = tame(b), cPet = tame(c);
        Wolf stray = EntityType.f_20499_.m_20615_(game.server.overworld());
        game.server.overworld().addFreshEntity(stray);
        assertFalse(Parties.isAlly(a, b));
        assertFalse(Parties.isAlly(a, stray));
        form(a, b);
        assertTrue(Parties.isAlly(a, b));
        assertTrue(Parties.isAlly(bPet, a));
        assertFalse(Parties.isAlly(a, c));
        assertFalse(Parties.isAlly(cPet, a));
        // Two companions are not allies when their owners are in different parties.
        assertFalse(Parties.isAlly(bPet, cPet));
        // Beneficial effects only on allies, harmful ones only on others.
        assertTrue(Parties.canApplyEffect(a, b, MobEffects.f_19605_));
        assertFalse(Parties.canApplyEffect(a, b, MobEffects.BLINDNESS));
        assertFalse(Parties.canApplyEffect(a, c, MobEffects.f_19605_));
        assertTrue(Parties.canApplyEffect(a, c, MobEffects.BLINDNESS));
        // The stray has no party relation to a, so a harmful effect from it is allowed.
        assertTrue(Parties.canApplyEffect(stray, a, MobEffects.BLINDNESS));
        // A member who leaves takes their own companion back to a solo record.
        game.run("@Ally1 /turtle party leave");
        assertFalse(Parties.isAlly(bPet, a));
        assertTrue(data().findByMember(b.getUUID()).getMobs().contains(bPet.getUUID()));
    }

    static Wolf tame(ServerPlayer owner) {
        // The wolf is spawned in the overworld and then given an item through SocialJobsTest.use.
        // Later assertions expect the owner to count as its tamer.
        Wolf wolf = EntityType.f_20499_.m_20615_(game.server.overworld());
        game.server.overworld().addFreshEntity(wolf);
        SocialJobsTest.use(owner, new ItemStack(Items.f_42500_), wolf);
        return wolf;
    }
}
