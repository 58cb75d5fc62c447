/*
 * Runs lock-on (C6) and the client side of status effects and debug items (C2/C7) with a
 * client-dist TestGame and the in-process client joined as Dev. Each test moves Dev and spawns its
 * own MixedWolf through the wolf helper, acts through key presses on the client, ticks, then
 * checks both server state (Targeting, Immobilization, effects) and the client's copies
 * (TargetingClientData, EffectStatusData, AfterimageClientData). The class sets no method order,
 * so each test places Dev itself and cleans up the wolf and held keys it used. The death test
 * replaces the static dev with the respawned player.
 */
package net.albevia.turtlecore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import net.albevia.turtlecore.CombatMixins;
import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.data.client.AfterimageClientData;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.data.client.TargetingClientData;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.LuminousEffect;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.module.CoreModule;

/** C6 and the S2C visuals of C2/C7 on the client dist, with the in-process client joined as Dev. */
class CombatClientJobsTest {
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerLevel level;
    static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        // One client-dist game with the combat, status-effect, attribute, enchantment, weapon,
        // targeting and developer-tool modules.
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.COMBAT, CoreModule.STATUS_EFFECTS, CoreModule.ATTRIBUTES,
                CoreModule.ENCHANTMENTS, CoreModule.WEAPONS, CoreModule.TARGETING, CoreModule.DEVELOPER_TOOLS);
        level = game.server.overworld();
        dev = game.join("Dev");
        // Dev is placed at (0.5, 64, 0.5) before the client attaches to it.
        dev.m_7678_(0.5, 64, 0.5, 0, 0);
        // Runnable::run runs the tasks handed to the connection at once on the calling thread.
        ClientConnection.join(dev, Runnable::run);
    }

    /**
     * Spawns a MixedWolf at (x, 64, z) in the overworld and returns it, so each test works with
     * its own mob.
     */
    static CombatMixins.MixedWolf wolf(double x, double z) {
        CombatMixins.MixedWolf wolf = new CombatMixins.MixedWolf(level);
        wolf.m_6034_(x, 64, z);
        level.m_7967_(wolf);
        return wolf;
    }

    /** C6: LOCK_ON locks on the mob in view and tells the client; the lock holds while looking away until released or out of range. */
    @Test
    void lockOnKeyLocksTheMobInViewAndResets() {
        dev.m_7678_(0.5, 64, 0.5, 0, 12);
        // The wolf at z = 6 is straight ahead of Dev, who faces +z at yaw 0.
        CombatMixins.MixedWolf wolf = wolf(0.5, 6);
        // R is pressed once and the lock is taken on the next tick.
        TestGame.pressKey(GLFW.GLFW_KEY_R);
        game.tick(1);
        assertSame(wolf, Targeting.getLockedTarget(dev));
        assertTrue(TargetingClientData.isLockedOn());
        assertEquals(wolf.m_19879_(), TargetingClientData.getTargetId());
        // Turning to yaw 180 puts the wolf behind Dev; the client keeps the same target id.
        dev.m_146922_(180);
        game.tick(1);
        assertEquals(wolf.m_19879_(), TargetingClientData.getTargetId());

        TestGame.pressKey(GLFW.GLFW_KEY_R);
        game.tick(1);
        assertFalse(Targeting.isLockedOn(dev));
        assertFalse(TargetingClientData.isLockedOn());
        // With no lock the client reports -1 as its target id.
        assertEquals(-1, TargetingClientData.getTargetId());
        // Nothing in view: the key locks on nothing.
        TestGame.pressKey(GLFW.GLFW_KEY_R);
        game.tick(1);
        assertFalse(Targeting.isLockedOn(dev));

        dev.m_146922_(0);
        TestGame.pressKey(GLFW.GLFW_KEY_R);
        game.tick(1);
        assertTrue(TargetingClientData.isLockedOn());
        // Moving the wolf to z = 30, about 30 blocks away, drops the lock on the next tick, on the
        // server and then the client.
        wolf.m_6034_(0.5, 64, 30);
        game.tick(1);
        assertFalse(Targeting.isLockedOn(dev));
        assertFalse(TargetingClientData.isLockedOn());
        assertEquals(-1, TargetingClientData.getTargetId());
        wolf.m_146870_();
    }

    /** C2/C7: frozen, sleep, luminous and afterimage reach the client; sleep holds until a hit wakes the mob. */
    @Test
    void effectVisualsReachTheClientAndSleepWakesOnDamage() {
        // x = 20.5 keeps this test away from the lock-on test's area.
        dev.m_7678_(20.5, 64, 0.5, 0, 40); // looking down at the wolf ahead
        CombatMixins.MixedWolf wolf = wolf(20.5, 2);
        int id = wolf.m_19879_();
        wolf.m_7292_(new MobEffectInstance(CoreEffects.FROZEN.get(), 40));
        // The client sees the frozen state with no tick after the effect goes on, and sees it
        // cleared at once on removal.
        assertTrue(EffectStatusData.isFrozen(id));
        wolf.m_21195_(CoreEffects.FROZEN.get());
        assertFalse(EffectStatusData.isFrozen(id));

        wolf.m_7292_(new MobEffectInstance(CoreEffects.SLEEP.get(), 200));
        game.tick(1);
        assertTrue(EffectStatusData.isAsleep(id));
        assertTrue(Immobilization.isImmobilized(wolf));
        // A base of 2.0 for the attacking player, so the key-press hit does damage.
        dev.m_21051_(Attributes.f_22281_).m_22100_(2.0);
        TestGame.press(Minecraft.getInstance().f_91066_.keyAttack);
        game.tick(1);
        // The hit ends the sleep effect, and the client's asleep flag and immobilization clear
        // with it.
        assertFalse(wolf.m_21023_(CoreEffects.SLEEP.get()));
        assertFalse(EffectStatusData.isAsleep(id));
        assertFalse(Immobilization.isImmobilized(wolf));

        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_LUMINOUS_FULL.get()));
        TestGame.press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(1);
        // Only the low 24 RGB bits are compared, ignoring the alpha byte.
        assertEquals(0x42E6FF, EffectStatusData.getLuminousColor(id) & 0xFFFFFF);
        // A second use refreshes the effect and keeps its style.
        TestGame.press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(1);
        // The second use must leave the style's colour as before.
        assertEquals(0x42E6FF, LuminousEffect.getStyle(wolf).colorRgb());
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_AFTERIMAGE.get()));
        dev.m_146926_(0); // over the wolf: the item is used on Dev
        TestGame.press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(1);
        assertNotNull(AfterimageClientData.getActiveStyle(dev.m_19879_()));
        Minecraft.getInstance().f_91066_.keyShift.setDown(true);
        // Use while sneaking clears Dev's afterimage style after 2 ticks.
        TestGame.press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(2);
        assertNull(AfterimageClientData.getActiveStyle(dev.m_19879_()));
        // Shift is released so later tests do not run with it held.
        Minecraft.getInstance().f_91066_.keyShift.setDown(false);
        wolf.m_146870_();
    }

    /** C2: a frozen player who dies still gets the death screen, and its button respawns them. */
    @Test
    void frozenPlayerWhoDiesCanRespawn() {
        // Frozen for 30 seconds, then 100 damage kills Dev while still frozen.
        game.run("/effect give Dev turtlecore:frozen 30");
        game.run("/damage Dev 100");
        game.tick(1);
        assertTrue(Minecraft.getInstance().f_91080_ instanceof DeathScreen);
        // Clicks the first button labelled deathScreen.respawn on the death screen.
        TestGame.widget(Minecraft.getInstance().f_91080_, Button.class, "deathScreen.respawn", 0).m_5691_();
        // Respawning gives a new player object, so the static dev is refreshed to the one now
        // connected.
        dev = ClientConnection.player();
        assertTrue(dev.m_6084_());
        // After respawn the client has no screen open.
        assertNull(Minecraft.getInstance().f_91080_);
    }
}
