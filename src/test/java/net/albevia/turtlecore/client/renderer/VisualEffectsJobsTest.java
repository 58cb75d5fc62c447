package net.albevia.turtlecore.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.effects.FrozenDataS2C;
import net.albevia.turtlecore.network.packet.effects.LuminousDataS2C;
import net.albevia.turtlecore.network.packet.effects.SleepDataS2C;

/** R-jobs on the client dist with VISUAL_EFFECTS and STATUS_EFFECTS, from the launcher's start. */
class VisualEffectsJobsTest {
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.VISUAL_EFFECTS, CoreModule.STATUS_EFFECTS);
        dev = game.join("Dev");
        ClientConnection.join(dev, Runnable::run);
    }

    /** R2/R3: the effect packets the server sends change the client state the overlays and renderers read. */
    @Test
    void effectPacketsChangeClientState() {
        ServerPlayer other = game.join("Other");
        int id = other.m_19879_();
        CoreNetworking.sendToPlayer(new FrozenDataS2C(id, true), dev);
        CoreNetworking.sendToPlayer(new SleepDataS2C(id, true), dev);
        CoreNetworking.sendToPlayer(new LuminousDataS2C(id, true, 0x33CCFF), dev);
        game.tick(1);
        assertTrue(EffectStatusData.isFrozen(id));
        assertTrue(EffectStatusData.isAsleep(id));
        assertEquals(0x33CCFF, EffectStatusData.getLuminousColor(id));

        CoreNetworking.sendToPlayer(new FrozenDataS2C(id, false), dev);
        CoreNetworking.sendToPlayer(new SleepDataS2C(id, false), dev);
        CoreNetworking.sendToPlayer(new LuminousDataS2C(id, false, 0x33CCFF), dev);
        // An id that names no living entity on the client is not stored.
        CoreNetworking.sendToPlayer(new SleepDataS2C(987654, true), dev);
        game.tick(1);
        assertFalse(EffectStatusData.isFrozen(id));
        assertFalse(EffectStatusData.isAsleep(id));
        assertNull(EffectStatusData.getLuminousColor(id));
        assertFalse(EffectStatusData.isAsleep(987654));
    }
}
