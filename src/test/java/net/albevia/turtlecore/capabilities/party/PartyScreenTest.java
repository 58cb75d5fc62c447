package net.albevia.turtlecore.capabilities.party;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.client.screen.PartyScreen;
import net.albevia.turtlecore.data.client.GuildClientData;
import net.albevia.turtlecore.data.client.PartyClientData;
import net.albevia.turtlecore.data.client.PartyColorsClientData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.party.PartyAddMobC2S;

/** The client side of the social jobs, through the PartyScreen opened with the OPEN_PARTY key (S9). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PartyScreenTest {
    @TempDir static Path dir;
    static TestGame game;
    static ServerPlayer alice, bob, carl, dana;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.SOCIAL);
        alice = game.join("Alice");
        bob = game.join("Bob");
        carl = game.join("Carl");
        dana = game.join("Dana");
        mc = Minecraft.getInstance();
    }

    /** The client disconnects, and this player logs in (again) on the in-process client. */
    static ServerPlayer playAs(String name) {
        ServerPlayer current = ClientConnection.player();
        if (current != null) game.server.leave(current.m_7755_().getString());
        if (game.server.getPlayerList().m_11255_(name) != null) game.server.leave(name);
        return game.server.join(name, Runnable::run);
    }

    static void type(String box, String text) {
        click(box, 0);
        for (int i = 0; i < 40; i++) mc.screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) mc.screen.m_5534_(c, 0);
    }

    static void openScreen() {
        TestGame.pressKey(GLFW.GLFW_KEY_P);
        game.tick(1);
        assertInstanceOf(PartyScreen.class, mc.screen);
    }

    static AbstractWidget widget(String label) {
        return widget(label, 0);
    }

    static AbstractWidget widget(String label, int index) {
        return TestGame.widget(mc.screen, AbstractWidget.class, label, index);
    }

    static void click(String label, int button) {
        click(widget(label), button);
    }

    static void click(AbstractWidget w, int button) {
        mc.screen.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, button);
        game.tick(1);
    }

    /** Right-clicks a member on the Party tab and runs the context menu's row. */
    static void memberAction(String name, int row) {
        click("Select " + name, 1);
        for (int i = 0; i < row; i++) mc.screen.m_7933_(InputConstants.KEY_DOWN, 0, 0);
        mc.screen.m_7933_(InputConstants.KEY_RETURN, 0, 0);
        game.tick(1);
    }

    /** S1 and S2 on the invitee's client: the notice, the Invites tab's Ignore and Accept, the sync; S3 Leave. */
    @Test
    @Order(1)
    void inviteeAnswersFromTheInvitesTab() {
        bob = playAs("Bob");
        game.run("@Dana /turtle party invite Bob");
        game.run("@Alice /turtle party invite Bob");
        assertEquals("Alice invited you to their party! (Press P to view)", mc.player.getReceivedMessages().get(mc.player.getReceivedMessages().size() - 1).getString());
        openScreen();
        click("Invites (2)", 0);
        click("Ignore", 0);
        assertFalse(PartySavedData.get(game.server).findByLeader(dana.getUUID()).getPendingInvites().containsKey(bob.getUUID()));
        click("Accept", 0);
        assertEquals(Set.of(alice.getUUID(), bob.getUUID()), PartySavedData.get(game.server).findByMember(bob.getUUID()).getMembers());
        assertEquals(alice.getUUID(), PartyClientData.getLeaderUUID());
        assertEquals(List.of("Alice", "Bob"), PartyClientData.getMembers().stream().map(m -> m.name()).toList());
        // The Party tab shows both; Bob leaves from his own context menu (Choose pets, Leave).
        click("Party", 0);
        widget("Select Alice");
        memberAction("Bob", 1);
        assertNull(mc.screen);
        assertFalse(PartySavedData.get(game.server).findByLeader(alice.getUUID()).getMembers().contains(bob.getUUID()));
        assertFalse(PartyClientData.isInParty());
    }

    /** S4 and S3 on the leader's client: invite from the Players tab, kick, rename and colour, disband; S8 colours. */
    @Test
    @Order(2)
    void leaderRunsThePartyFromTheScreen() {
        alice = playAs("Alice");
        // The login resync names Alice leader of her (solo) party.
        assertEquals(alice.getUUID(), PartyClientData.getLeaderUUID());
        openScreen();
        click("Players", 0);
        click(widget("Invite", 0), 0);
        click(widget("Invite", 1), 0);
        PartySavedData.PartyRecord party = PartySavedData.get(game.server).findByLeader(alice.getUUID());
        assertEquals(Set.of(carl.getUUID(), dana.getUUID()), party.getPendingInvites().keySet());
        Parties.acceptInvite(carl, alice.getUUID(), game.server);
        Parties.acceptInvite(dana, alice.getUUID(), game.server);
        game.tick(1);
        click("Party", 0);
        memberAction("Carl", 0);
        assertEquals(Set.of(alice.getUUID(), dana.getUUID()), party.getMembers());
        assertThrows(AssertionError.class, () -> widget("Select Carl"));
        // Edit party: the editor's name and hex colour boxes, then Save.
        memberAction("Alice", 0);
        type("Party name", "Wardens");
        type("Hex color", "3366FF");
        click("Save", 0);
        assertEquals("Wardens", party.getName());
        assertEquals(0x3366FF, party.getColor());
        assertEquals("Wardens", PartyClientData.getPartyName());
        // S8: every member's name (and only theirs) is drawn in the party colour.
        assertEquals(0x3366FF, PartyColorsClientData.colorName(dana.getUUID(), Component.literal("Dana")).m_7360_().get(0).m_7383_().getColor().intValue());
        assertEquals(0x55FF55, PartyColorsClientData.colorName(carl.getUUID(), Component.literal("Carl")).m_7360_().get(0).m_7383_().getColor().intValue());
        // The name tag drawn over Dana, after every RenderNameTagEvent listener.
        MinecraftForge.EVENT_BUS.register(NameTags.class);
        mc.m_91290_().m_114384_(new RemotePlayer(mc.level, new GameProfile(dana.getUUID(), "Dana")), 0, 0, 0, 0, 1,
                new PoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
        assertEquals("Dana", NameTags.drawn.getString());
        assertEquals(0x3366FF, NameTags.drawn.m_7360_().get(0).m_7383_().getColor().intValue());
        game.run("@Alice /turtle guild create Keepers");
        assertEquals("Keepers", GuildClientData.getSnapshot().name());
        assertEquals(1, GuildClientData.getSnapshot().parties().size());
        // Alice's own menu: Edit party, Choose pets, Disband.
        memberAction("Alice", 2);
        assertNull(GuildClientData.getSnapshot().uuid());
        assertFalse(PartySavedData.get(game.server).findByMember(dana.getUUID()).isActualParty());
        assertFalse(PartyClientData.isInParty());
    }

    /** S6 on the client: a tamed pet shows on the Pets tab and is favourited from its menu; PartyAddMobC2S. */
    @Test
    @Order(3)
    void petsTabAndAddMob() {
        alice = playAs("Alice");
        Wolf pet = wolf(alice, 2), named = wolf(alice, 3), wild = wolf(alice, 4), far = wolf(alice, 20);
        // Alice looks east and down at the nearest wolf, and right-clicks it with a bone, then a name tag.
        alice.m_7678_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_(), -90, 35);
        for (ItemStack stack : List.of(new ItemStack(Items.f_42500_), new ItemStack(Items.f_42656_).m_41714_(Component.literal("Fang")))) {
            alice.m_21008_(InteractionHand.MAIN_HAND, stack);
            TestGame.press(mc.f_91066_.keyUse);
            game.tick(1);
        }
        named.m_6593_(Component.literal("Scout"));
        far.m_6593_(Component.literal("Faraway"));
        for (Wolf w : new Wolf[]{named, wild, far}) CoreNetworking.sendToServer(new PartyAddMobC2S(w.m_19879_()));
        game.tick(1);
        assertEquals(Set.of(pet.getUUID(), named.getUUID()), PartySavedData.get(game.server).findByMember(alice.getUUID()).getMobs());
        assertEquals(Set.of(pet.getUUID(), named.getUUID()), Set.copyOf(PartyClientData.getMobUUIDs()));
        openScreen();
        click("Pets", 0);
        // The browsed (front) pet's menu: Favorite, Favorites only.
        click("Select Fang", 1);
        mc.screen.m_7933_(InputConstants.KEY_RETURN, 0, 0);
        game.tick(1);
        assertEquals(Set.of(pet.getUUID()), PartySavedData.get(game.server).getFavoritePets(alice.getUUID()));
        assertEquals(List.of(pet.getUUID()), PartyClientData.getFavoritePets());
        assertEquals(List.of(pet.getUUID()), PartyClientData.getDisplayedPets().get(alice.getUUID()));
    }

    public static final class NameTags {
        static Component drawn;

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onNameTag(RenderNameTagEvent event) {
            drawn = event.getContent();
        }
    }

    static Wolf wolf(ServerPlayer near, double dx) {
        Wolf wolf = EntityType.f_20499_.m_20615_(near.m_9236_());
        wolf.m_7678_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_(), 0, 0);
        near.m_284548_().addFreshEntity(wolf);
        return wolf;
    }
}
