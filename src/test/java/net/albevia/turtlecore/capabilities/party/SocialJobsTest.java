package net.albevia.turtlecore.capabilities.party;

import static org.junit.jupiter.api.Assertions.*;
import static net.albevia.turtlecore.TestGame.lastMessage;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.module.CoreModule;

class SocialJobsTest {
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER, CoreModule.SOCIAL);
    }

    @Test
    void partyCommands() {
        ServerPlayer a = game.join("Alice"), b = game.join("Bob");
        game.run("@Alice /turtle party invite Bob");
        assertEquals("Invite sent to Bob.", lastMessage(a));
        game.run("@Alice /turtle party invite Alice");
        assertEquals("You cannot invite yourself.", lastMessage(a));
    }
}
