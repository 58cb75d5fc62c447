package net.albevia.turtlecore.capabilities.party;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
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
import net.albevia.turtlecore.data.client.PartyClientData;
import net.albevia.turtlecore.data.client.PartyColorsClientData;
import net.albevia.turtlecore.module.CoreModule;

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

    static void playAs(ServerPlayer player) {
        if (mc.player != null) ClientConnection.leave();
        ClientConnection.join(player, Runnable::run);
    }

    static void openScreen() {
        TestGame.pressKey(GLFW.GLFW_KEY_P);
        game.tick(1);
        assertInstanceOf(PartyScreen.class, mc.screen);
    }

    static AbstractWidget widget(String label) {
        return mc.screen.m_6702_().stream().filter(w -> w.m_6035_().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " not in " + mc.screen.m_6702_().stream().map(w -> w.m_6035_().getString()).toList()));
    }

    static void click(String label, int button) {
        AbstractWidget w = widget(label);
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
        playAs(bob);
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
}
