/*
 * Drives the social module on a dedicated-server TestGame by typing commands as named players,
 * then checks each player's last chat line and the PartySavedData of the running server. Every
 * test shares one static game and world in the temp directory, so players and parties made by one
 * test stay in place for the later ones, and each test joins players under fresh names. The
 * restart test is ordered after the unannotated tests because it stops the shared server and opens
 * a second one on the same directory. The use and spawnWolf helpers put a stack in a player's main
 * hand and make that player interact with a wolf newly added to the overworld.
 */
package net.albevia.turtlecore.capabilities.party;

import static org.junit.jupiter.api.Assertions.*;
import static net.albevia.turtlecore.TestGame.lastMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.module.CoreModule;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialJobsTest {
    /**
     * Static, so all tests and the restarted server share this one world directory.
     */
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER, CoreModule.SOCIAL);
    }

    /**
     * Looked up through game.server on each call; after the restart the test calls
     * PartySavedData.get on the new server instead.
     */
    PartySavedData data() { return PartySavedData.get(game.server); }

    /** S1, S3, S5 typed as players: invite and its refusals, leave, disband, the guild commands. */
    @Test
    void partyAndGuildCommands() {
        ServerPlayer a = game.join("Alice"), b = game.join("Bob"), c = game.join("Carl");
        game.run("@Alice /turtle party invite Bob");
        assertEquals("Invite sent to Bob.", lastMessage(a));
        game.run("@Alice /turtle party invite Alice");
        assertEquals("You cannot invite yourself.", lastMessage(a));
        // Refused because the first invite to Bob is still pending.
        game.run("@Alice /turtle party invite Bob");
        assertEquals("An invite is already pending or was sent too recently.", lastMessage(a));
        // Acceptance is called directly rather than typed as a command.
        Parties.acceptInvite(b, a.getUUID(), game.server);
        assertEquals(Set.of(a.getUUID(), b.getUUID()), data().findByLeader(a.getUUID()).getMembers());
        // Bob is now a member but not the leader.
        game.run("@Bob /turtle party invite Carl");
        assertEquals("Only the party leader can invite players.", lastMessage(b));
        // Carl's target, Bob, already belongs to Alice's party.
        game.run("@Carl /turtle party invite Bob");
        assertEquals("That player is already in a party.", lastMessage(c));
        game.run("@Bob /turtle party disband");
        assertEquals("Only the party leader can disband the party.", lastMessage(b));
        game.run("@Bob /turtle party leave");
        assertEquals("You left the party.", lastMessage(b));
        // The first leave took effect, so the second finds no party.
        game.run("@Bob /turtle party leave");
        assertEquals("You are not in a party.", lastMessage(b));
        // The extra spaces around the guild name still give a successful create.
        game.run("@Alice /turtle guild create  Knights ");
        assertEquals("Guild created.", lastMessage(a));
        // Carl is in no party here, yet the message speaks of his party, and after he accepts the
        // guild counts two parties: Alice's and Carl's.
        game.run("@Alice /turtle guild invite Carl");
        assertTrue(lastMessage(c).startsWith("Alice invited your party to Knights."), lastMessage(c));
        game.run("@Carl /turtle guild accept Alice");
        assertEquals("Your party joined the guild.", lastMessage(c));
        assertEquals(2, data().findGuildByLeader(a.getUUID()).getParties().size());
        game.run("@Carl /turtle guild leave");
        assertEquals("Your party left the guild.", lastMessage(c));
        game.run("@Alice /turtle guild disband");
        assertEquals("Guild disbanded.", lastMessage(a));
        // Looked up by Alice's UUID; null shows the disband removed the guild.
        assertNull(data().findGuildByParty(a.getUUID()));
    }

    /** S6: wolves tamed with a bone, a mob named with a name tag and the pup the tamed pair breed join the party. */
    @Test
    void companionsJoinTheParty() {
        ServerPlayer d = game.join("Dana");
        ServerLevel level = game.server.overworld();
        Wolf w1 = spawnWolf(level), w2 = spawnWolf(level), stray = spawnWolf(level);
        use(d, new ItemStack(Items.f_42500_), w1);
        use(d, new ItemStack(Items.f_42500_), w2);
        use(d, new ItemStack(Items.f_42656_).m_41714_(Component.literal("Rex")), stray);
        assertEquals("Rex", stray.m_7755_().getString());
        // Using the same item on both tamed wolves, then one tick, is expected to produce exactly
        // one pup.
        use(d, new ItemStack(Items.f_42579_), w1);
        use(d, new ItemStack(Items.f_42579_), w2);
        game.tick(1);
        // The pup is any wolf within 2 blocks of w1's box that is none of the three spawned
        // wolves.
        List<Wolf> pups = level.m_45976_(Wolf.class, w1.getBoundingBox().inflate(2)).stream().filter(w -> w != w1 && w != w2 && w != stray).toList();
        assertEquals(1, pups.size());
        PartySavedData.PartyRecord party = data().findByMember(d.getUUID());
        // Four companions: two tamed wolves, the named stray and the pup.
        assertEquals(Set.of(w1.getUUID(), w2.getUUID(), stray.getUUID(), pups.get(0).getUUID()), party.getMobs());
    }

    /** S7: a hit between allies (members and their companions) is cancelled; others are hurt. */
    @Test
    void alliesCannotHurtEachOther() {
        // Ivy never joins, so she stays outside Gwen's party.
        ServerPlayer g = game.join("Gwen"), h = game.join("Hank"), i = game.join("Ivy");
        game.run("@Gwen /turtle party invite Hank");
        Parties.acceptInvite(h, g.getUUID(), game.server);
        Wolf pet = spawnWolf(game.server.overworld());
        use(h, new ItemStack(Items.f_42500_), pet);
        // Full health afterwards shows both hits on the ally and the ally's wolf were cancelled.
        g.attack(h);
        g.attack(pet);
        assertEquals(h.getMaxHealth(), h.getHealth());
        assertEquals(pet.getMaxHealth(), pet.getHealth());
        g.attack(i);
        assertTrue(i.getHealth() < i.getMaxHealth());
    }

    /** S10: parties, guilds and companions are saved with the world and read back after a restart. */
    @Test
    @Order(Integer.MAX_VALUE)
    void partiesSurviveARestart() {
        // Erin and Finn are new, so this party is separate from those of earlier tests.
        ServerPlayer e = game.join("Erin"), f = game.join("Finn");
        Wolf pet = spawnWolf(game.server.overworld());
        use(e, new ItemStack(Items.f_42500_), pet);
        game.run("@Erin /turtle party invite Finn");
        Parties.acceptInvite(f, e.getUUID(), game.server);
        Parties.renameParty(e, "Wardens", 0x3366FF, game.server);
        game.run("@Erin /turtle guild create Keepers");
        // Stopping the shared server saves the world, and game cannot be used afterwards, so this
        // test must run last.
        game.server.stop();

        // A second server on the same directory must read back what the first one saved.
        MinecraftServer again = new MinecraftServer(dir.toFile());
        again.start();
        PartySavedData.PartyRecord party = PartySavedData.get(again).findByLeader(e.getUUID());
        assertEquals(Set.of(e.getUUID(), f.getUUID()), party.getMembers());
        assertEquals(Set.of(pet.getUUID()), party.getMobs());
        // The companion's owner is kept per mob: the pet maps to Erin, who used the item on it.
        assertEquals(e.getUUID(), party.getCompanionOwners().get(pet.getUUID()));
        assertEquals("Wardens", party.getName());
        assertEquals(0x3366FF, party.getColor());
        assertEquals("Keepers", PartySavedData.get(again).findGuildByParty(e.getUUID()).getName());
        // Finn rejoins the new server and can still leave, so the reloaded membership works with
        // commands.
        ServerPlayer finn = again.join("Finn");
        again.runCommand("@Finn /turtle party leave");
        assertEquals("You left the party.", lastMessage(finn));
        again.stop();
    }

    /** The player right-clicks the mob holding the stack. */
    static void use(ServerPlayer player, ItemStack stack, Wolf mob) {
        // The stack has to be in the main hand before the interaction, because the interaction
        // names the main hand.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.m_36157_(mob, InteractionHand.MAIN_HAND);
    }

    static Wolf spawnWolf(ServerLevel level) {
        // Added without a position being set; the tests only need the entity to be in the level.
        Wolf wolf = EntityType.f_20499_.m_20615_(level);
        level.addFreshEntity(wolf);
        return wolf;
    }
}
