/*
 * Starts one dedicated-server test game with the spells and social modules, joins two players and
 * puts them in one party, then checks spell rules through the same request handlers a client's
 * packets reach. Each cast in these tests goes through send, which grants the spell, puts it in
 * slot 0 and runs the packet's handler inline, so its effects can be asserted right after. The
 * game and its players are static and shared by all tests. reset therefore clears the caster's
 * channel, effects and three spells' cooldowns before each test, so no test relies on the order
 * they run in. The tests treat 21 ticks as enough for the global cooldown to run out.
 */
package net.albevia.turtlecore.spell;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.packet.spell.SpellSlotRequests;
import net.albevia.turtlecore.passive.PassiveTriggerRegistry;
import net.albevia.turtlecore.spell.spec.SpellSpec;

/** The rules the spell jobs rest on: validation, costs and refunds, cooldowns, target filters, channels and toggles. */
class SpellRulesTest {
    /**
     * Static, so JUnit fills it before start runs; the game keeps its files in this one folder for
     * the whole class.
     */
    @TempDir static Path dir;
    static TestGame game;
    static ServerPlayer ann, bob;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER, CoreModule.SPELLS, CoreModule.SOCIAL);
        ann = game.join("Ann");
        bob = game.join("Bob");
        // The invite is issued first so that the accept below has one to answer, with the
        // inviter's id as leader.
        game.run("@Ann /turtle party invite Bob");
        Parties.acceptInvite(bob, ann.m_20148_(), game.server);
    }

    @BeforeEach
    void reset() {
        // Ticking first lets a global cooldown left by the previous test run out. The steps after
        // it restore the position and the two values the cost tests read, hunger among them, to
        // 20.
        game.tick(21);
        ann.m_7678_(0.5, 0, 0.5, 0, 0);
        ann.m_21153_(20);
        ann.m_36324_().m_38705_(20);
        // Ends any channel a failed test left open, since channelAndToggleStates asserts
        // channelling from scratch.
        SpellChannels.cancelChannel(ann.m_20148_());
        for (ServerPlayer player : new ServerPlayer[]{ann, bob}) {
            // Copied into a list first so that removing effects does not change the collection
            // being iterated.
            new java.util.ArrayList<>(player.m_21220_()).forEach(effect -> player.m_21195_(effect.m_19544_()));
        }
        // Only these three ids are cleared; ward, drain and brief keep any cooldown they started.
        for (String spell : new String[]{"blood", "cloud", "aura"}) SpellCooldowns.clearCooldown(ann, id(spell));
    }

    /**
     * Every test spell lives under spelltest:rules/, so id("blood") is spelltest:rules/blood.
     */
    static ResourceLocation id(String path) { return new ResourceLocation("spelltest", "rules/" + path); }

    /** The server's handling of the client's request for slot 0 (or Begin/Release for a channel). */
    static void send(Object packet, String spell) {
        // Granting and slotting on each call keeps a request independent of what the previous one
        // left in slot 0.
        PlayerSpellsProvider.grantSpell(ann, id(spell));
        ann.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> s.setSlot(0, id(spell)));
        // Runnable::run makes any work handed to the context run at once on this thread, so
        // results are visible as soon as handle returns.
        NetworkEvent.Context context = new NetworkEvent.Context(ann, Runnable::run);
        // At most one of these matches; an object of any other type does nothing.
        if (packet instanceof SpellSlotRequests.CastC2S cast) cast.handle(() -> context);
        if (packet instanceof SpellSlotRequests.BeginChannelC2S begin) begin.handle(() -> context);
        if (packet instanceof SpellSlotRequests.ReleaseChannelC2S release) release.handle(() -> context);
    }

    static void cast(String spell) { send(new SpellSlotRequests.CastC2S(0), spell); }

    /**
     * Fails the test if parsing succeeds. Otherwise it returns the exception's message, so each
     * call below checks both that a spec is refused and why.
     */
    static String rejection(String json) {
        return assertThrows(RuntimeException.class, () -> SpellSpec.fromJson(JsonParser.parseString(json).getAsJsonObject())).getMessage();
    }

    @Test
    void validationRejectsBrokenSpells() {
        assertTrue(rejection("{\"spell\": {\"type\": \"toggle\", \"action_groups\": [{\"actions\": [{\"type\": \"extinguish\"}]}]}}")
                .contains("toggle_condition is required"));
        assertTrue(rejection("{\"resource_costs\": [{\"resource\": \"minecraft:hunger\", \"amount\": 1, \"recurring\": true}],"
                + " \"spell\": {\"type\": \"instant\", \"action_groups\": [{\"actions\": [{\"type\": \"extinguish\"}]}]}}")
                .contains("recurring costs require a channel or toggle"));
        assertTrue(rejection("{\"spell\": {\"type\": \"trap\", \"duration_ticks\": 10}}").contains("arming delay"));
        assertTrue(rejection("{\"spell\": {\"type\": \"buff\", \"damage\": 3, \"action_groups\": [{\"actions\": [{\"type\": \"extinguish\"}]}]}}")
                .contains("body damage requires"));
        assertTrue(rejection("{\"spell\": {\"type\": \"instant\", \"action_groups\": [{\"actions\": [{\"type\": \"fly\"}]}]}}")
                .contains("fly"));
        // This spec parses, because an unknown resource id is only caught by validateRegistries, a
        // separate step run against the registries.
        SpellSpec costly = SpellSpec.fromJson(JsonParser.parseString(
                "{\"resource_costs\": [{\"resource\": \"mymod:mana\", \"amount\": 1}], \"spell\": {\"type\": \"cone\"}}").getAsJsonObject());
        assertTrue(assertThrows(RuntimeException.class, () -> SpellManager.validateRegistries(id("x"), costly))
                .getMessage().contains("unknown 'mymod:mana'"));

        // References: a missing child, a cycle (and who depends on it), a channelled child.
        Map<ResourceLocation, SpellManager.SpellDefinition> set = new HashMap<>();
        // Each pair is a spell and the id its cast action names: a and b cast each other, c casts
        // a, d names an id with no spell, and e casts drain, which is channelled.
        for (String[] spell : new String[][]{{"a", "b"}, {"b", "a"}, {"c", "a"}, {"d", "nowhere"}, {"e", "drain"}}) {
            set.put(id(spell[0]), new SpellManager.SpellDefinition(id(spell[0]), 0, SpellSpec.fromJson(JsonParser.parseString(
                    "{\"spell\": {\"type\": \"instant\", \"action_groups\": [{\"actions\": [{\"type\": \"cast\", \"spell_id\": \""
                            + id(spell[1]) + "\"}]}]}}").getAsJsonObject())));
        }
        // The loaded drain definition is added so that e's reference resolves, and only its
        // channel type is left to object to.
        set.put(id("drain"), SpellManager.getById(id("drain")));
        Map<ResourceLocation, String> errors = SpellManager.validateReferences(set);
        // c is in no cycle itself, but it depends on one, and its error is expected to say cyclic
        // too.
        assertTrue(errors.get(id("a")).contains("cyclic") && errors.get(id("c")).contains("cyclic"), errors.toString());
        assertTrue(errors.get(id("d")).contains("references missing spell"));
        assertTrue(errors.get(id("e")).contains("channel or toggle"));
        // The referenced channelled spell gets no error of its own; only the spell that casts it
        // is flagged.
        assertFalse(errors.containsKey(id("drain")));
    }

    @Test
    void costsKeepTheirMinimumAndAbortedCastsAreRefunded() {
        // Worked example: at 10, spending blood's 5 would leave 5, below the floor of 6, so the
        // cast is refused and no cooldown starts. At 12 it leaves 7, the effect lands and the
        // 40-tick cooldown runs.
        ann.m_21153_(10);
        cast("blood");
        assertEquals(10f, ann.m_21223_(), "10 - 5 would leave less than 6");
        assertEquals(0, SpellCooldowns.getRemainingTicks(ann, id("blood")));
        ann.m_21153_(12);
        cast("blood");
        assertEquals(7f, ann.m_21223_());
        assertTrue(ann.m_21023_(CoreEffects.DODGE.get()));
        assertEquals(40, SpellCooldowns.getRemainingTicks(ann, id("blood")));

        // A cloud with nobody to rain on aborts: the hunger is given back and no cooldown runs.
        game.tick(21);
        cast("cloud");
        assertEquals(20, ann.m_36324_().m_38702_());
        assertEquals(0, SpellCooldowns.getRemainingTicks(ann, id("cloud")));
        // The abort must not start the global cooldown either, or the next cast here would be
        // blocked.
        assertTrue(SpellCooldowns.isOffCooldown(ann, SpellDispatcher.GLOBAL_COOLDOWN_ID));
        // A target 5 blocks off along z and 1 up gives the cloud something to act on.
        Shulker target = EntityType.f_20521_.m_20615_(ann.level());
        target.m_7678_(0.5, 1, 5.5, 0, 0);
        ann.level().m_7967_(target);
        cast("cloud");
        // 20 - 5 = 15: this time the cost is kept and cloud's 100-tick cooldown starts.
        assertEquals(15, ann.m_36324_().m_38702_());
        assertEquals(100, SpellCooldowns.getRemainingTicks(ann, id("cloud")));
        target.m_146870_();
    }

    @Test
    void cooldownsAndTheirReduction() {
        cast("blood");
        assertEquals(40, SpellCooldowns.getRemainingTicks(ann, id("blood")));
        game.tick(21);
        ann.m_21153_(20);
        cast("blood");
        assertEquals(20f, ann.m_21223_(), "still on cooldown after the global one ran out");
        // The 21 and 20 ticks add up to 41, past blood's 40-tick cooldown, so the next cast goes
        // through.
        game.tick(20);
        ann.m_21051_(CoreAttributes.COOLDOWN_REDUCTION.get()).m_22100_(1.25);
        cast("blood");
        assertEquals(32, SpellCooldowns.getRemainingTicks(ann, id("blood")), "40 / 1.25");
        // Set back to 1.0 so that later tests see the plain cooldowns.
        ann.m_21051_(CoreAttributes.COOLDOWN_REDUCTION.get()).m_22100_(1.0);
        // Cast with no tick after blood, so blood's global cooldown is still running.
        cast("ward");
        assertEquals(20f, bob.m_21223_(), "the global cooldown blocks other spells");
    }

    @Test
    void targetFiltersPickAlliesAndEnemies() {
        ServerLevel level = (ServerLevel) ann.level();
        bob.m_6021_(2.5, 0, 0.5);
        // Two enemies, so that the sum of their values can show max_targets 1 letting only one be
        // hit.
        Shulker near = EntityType.f_20521_.m_20615_(level), far = EntityType.f_20521_.m_20615_(level);
        near.m_7678_(0.5, 0, 2.5, 0, 0);
        far.m_7678_(0.5, 0, 4.5, 0, 0);
        level.m_7967_(near);
        level.m_7967_(far);
        cast("ward");
        assertTrue(bob.m_21023_(CoreEffects.DODGE.get()), "ally");
        assertFalse(ann.m_21023_(CoreEffects.DODGE.get()), "include_self false");
        assertFalse(near.m_21023_(CoreEffects.DODGE.get()));
        assertEquals(20f, bob.m_21223_(), "enemies only");
        assertEquals(38f, near.m_21223_() + far.m_21223_(), 0.01f, "max_targets 1");
        game.tick(21);
        near.m_146870_();
        cast("ward");
        assertEquals(38f, far.m_21223_() + 20f, 0.01f, "the per-target cooldown holds back the one already hit");
        far.m_146870_();
    }

    @Test
    void channelAndToggleStates() {
        send(new SpellSlotRequests.BeginChannelC2S(0), "drain");
        assertTrue(SpellChannels.isChanneling(ann.m_20148_()));
        cast("blood");
        assertFalse(ann.m_21023_(CoreEffects.DODGE.get()), "no other cast while channelling");
        game.tick(21);
        assertEquals(8, ann.m_36324_().m_38702_(), "first pulse paid");
        // Another 20 ticks reach the next pulse, which the remaining hunger cannot pay for, so the
        // channel ends and its on_end effect appears.
        game.tick(20);
        assertFalse(SpellChannels.isChanneling(ann.m_20148_()), "the next pulse cannot be paid");
        assertTrue(ann.m_21023_(CoreEffects.DODGE.get()), "ended by the unpaid pulse: on_end runs");

        game.tick(21);
        send(new SpellSlotRequests.BeginChannelC2S(0), "brief");
        // brief stops by itself within these 31 ticks once its max_channel_ticks pass.
        game.tick(31);
        assertFalse(SpellChannels.isChanneling(ann.m_20148_()), "max_channel_ticks");
        game.tick(21);
        send(new SpellSlotRequests.BeginChannelC2S(0), "brief");
        // Released with no tick after beginning, so the release path, not the time limit, runs
        // on_end.
        send(new SpellSlotRequests.ReleaseChannelC2S(), "brief");
        assertTrue(ann.m_21023_(CoreEffects.MAGIC_RESISTANCE.get()), "released: on_end");
        // Removed so that the toggle checks below start without it.
        ann.m_21195_(CoreEffects.MAGIC_RESISTANCE.get());

        game.tick(21);
        ann.m_36324_().m_38705_(20);
        cast("aura");
        assertTrue(PassiveTriggerRegistry.isToggleArmed(ann.m_20148_(), id("aura")));
        // 20 - 3 = 17: the toggle's cost is taken when it is armed.
        assertEquals(17, ann.m_36324_().m_38702_(), "paid on arming");
        cast("aura");
        assertFalse(PassiveTriggerRegistry.isToggleArmed(ann.m_20148_(), id("aura")), "recast disarms, though on the global cooldown");
        assertEquals(17, ann.m_36324_().m_38702_(), "disarming is free");
        game.tick(21);
        assertFalse(ann.m_21023_(CoreEffects.MAGIC_RESISTANCE.get()), "a disarmed toggle never fires");
        // Armed again; the next tick lets its condition fire it, which disarms it and starts its
        // 60-tick cooldown.
        cast("aura");
        game.tick(1);
        assertTrue(ann.m_21023_(CoreEffects.MAGIC_RESISTANCE.get()), "fired by its condition");
        assertFalse(PassiveTriggerRegistry.isToggleArmed(ann.m_20148_(), id("aura")));
        assertEquals(60, SpellCooldowns.getRemainingTicks(ann, id("aura")));
        game.tick(21);
        // 21 ticks is well inside the 60-tick cooldown, so this cast is refused.
        cast("aura");
        assertFalse(PassiveTriggerRegistry.isToggleArmed(ann.m_20148_(), id("aura")), "no arming on its cooldown");
    }
}
