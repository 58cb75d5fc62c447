package net.albevia.turtlecore.passive;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.capabilities.passives.PlayerPassivesProvider;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.module.CoreModule;

/** The rules a passive_skill proc obeys: conditions, chances and ranks, cooldowns, stacks and their decay, tempo. */
class PassiveRulesTest {
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER, CoreModule.PASSIVES);
    }

    static ServerPlayer player(String name, String passive) {
        ServerPlayer player = game.join(name);
        PlayerPassivesProvider.grantPassive(player, new ResourceLocation("passtest", "rules/" + passive));
        return player;
    }

    static void jump(ServerPlayer player) {
        player.m_6853_(true);
        player.m_6862_(true);
        game.tick(1);
        player.m_6862_(false);
    }

    static int amplifier(ServerPlayer player) {
        MobEffectInstance effect = player.getEffect(MobEffects.f_19606_);
        return effect == null ? -1 : effect.m_19564_();
    }

    /** Health threshold (inclusive) and effect conditions must all hold for the proc to cancel the hit. */
    @Test
    void conditionsGateTheProc() {
        ServerPlayer guard = player("Guard", "guard"), foe = game.join("Foe");
        float[] health = {20.0F, 10.0F, 10.0F};
        boolean[] cancelled = {false, true, false};
        for (int i = 0; i < health.length; i++) {
            if (i == 2) guard.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200));
            game.tick(20);
            guard.setHealth(health[i]);
            foe.attack(guard);
            assertEquals(cancelled[i], guard.getHealth() == health[i], "hit " + i);
        }
    }

    /**
     * A cooldown holds a proc back until it has passed; a polling trigger (low health) defaults to
     * 20 ticks; a chance of 0 and a min_rank above the rank never apply.
     */
    @Test
    void cooldownsChancesAndRanks() {
        ServerPlayer jumper = player("Jumper", "cooldown");
        jumper.setHealth(4.0F);
        boolean[] low = {true, false, true};
        for (boolean procs : low) {
            game.tick(procs ? 11 : 9);
            assertEquals(procs, jumper.removeEffect(MobEffects.f_19606_));
        }
        jumper.setHealth(20.0F);
        jump(jumper);
        assertTrue(jumper.removeEffect(MobEffects.f_19605_));
        game.tick(30);
        jump(jumper);
        assertFalse(jumper.hasEffect(MobEffects.f_19605_));
        game.tick(9);
        jump(jumper);
        assertTrue(jumper.hasEffect(MobEffects.f_19605_));
        assertFalse(jumper.hasEffect(MobEffects.f_19609_));
        assertFalse(jumper.hasEffect(MobEffects.f_19619_));
        assertFalse(jumper.hasEffect(MobEffects.BLINDNESS));
    }

    /** Stacks rise to max_stacks, then decay one per interval once out of combat; a hit in between postpones it. */
    @Test
    void stacksCapAndDecayOutOfCombat() {
        ServerPlayer stacker = player("Stacker", "stacks"), foe = game.join("Poker");
        for (int i = 0; i < 4; i++) jump(stacker);
        assertEquals(2, amplifier(stacker));
        game.tick(50);
        foe.attack(stacker);
        game.tick(115);
        assertEquals(2, amplifier(stacker));
        game.tick(10);
        assertEquals(1, amplifier(stacker));
        game.tick(10);
        assertEquals(0, amplifier(stacker));
        game.tick(10);
        assertEquals(-1, amplifier(stacker));
    }

    /** A wolf hurt the way MixinLivingEntityCombat makes every living entity hurt: inside captureHit. */
    static final class CapturedWolf extends Wolf {
        CapturedWolf(Level level) { super(EntityType.f_20499_, level); }

        @Override protected void m_6475_(DamageSource source, float amount) {
            CombatHandler.captureHit(this, source, () -> super.m_6475_(source, amount));
        }

        @Override public void m_21153_(float health) {
            float before = m_21223_();
            super.m_21153_(health);
            CombatHandler.recordHealthLoss(this, before);
        }
    }

    /** Melee hits proc on_melee_hit; on_tempo only for a charged hit within the rhythm window after the last one. */
    @Test
    void tempoNeedsTheRhythm() {
        ServerPlayer fighter = player("Fighter", "tempo");
        CapturedWolf wolf = new CapturedWolf(game.server.overworld());
        wolf.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        wolf.setHealth(100.0F);
        wolf.m_6034_(0, 64, 2);
        game.server.overworld().m_7967_(wolf);
        int[] gaps = {12, 12, 40, 12};
        boolean[] tempo = {true, true, false, true};
        for (int i = 0; i < gaps.length; i++) {
            game.tick(gaps[i]);
            fighter.attack(wolf);
            assertTrue(wolf.removeEffect(MobEffects.f_19619_), "hit " + i);
            assertEquals(tempo[i], fighter.removeEffect(MobEffects.f_19605_), "tempo " + i);
        }
    }
}
