/*
 * Runs passive skills end to end in one TestGame that is started once for the class as a physical
 * client with the PASSIVES and SOCIAL modules, on the passtest definitions. Tests join players by
 * name, grant passives through PlayerPassivesProvider, drive vanilla actions and ticks, and read
 * procs back as potion effects. The proc helpers remove the effects they read, so each check sees
 * only the procs since the last one. The game is shared, so each test joins players under names no
 * other test uses.
 */
package net.albevia.turtlecore.passive;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.CombatMixins;
import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.passives.PlayerPassivesProvider;
import net.albevia.turtlecore.capabilities.spells.PlayerSpells;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.spell.SpellCooldowns;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;

class PassiveJobsTest {
    /**
     * Static because the game is started once in BeforeAll; the datapack written in the first test
     * lands in this same world folder.
     */
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // Dist.CLIENT lets V3 press the jump key through Minecraft.getInstance and connect a
        // client with ClientConnection.
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.PASSIVES, CoreModule.SOCIAL);
    }

    static ResourceLocation id(String path) {
        return new ResourceLocation("passtest", path);
    }

    /** V1: the passive files load with the spells; a bad file in a datapack rejects the reload. */
    @Test
    void passivesLoadWithSpells() throws Exception {
        GameplayDefinitions.Snapshot loaded = GameplayDefinitions.getCurrent();
        assertNotNull(loaded.spells().get(id("bolt")));
        // The procs passive holds nine effects, one per trigger that V3 drives.
        assertEquals(9, loaded.passives().get(id("procs")).effects().size());
        assertNotNull(PassiveDefinitions.get(id("vigor")));
        // A datapack under the world folder, picked up by the next /reload.
        Path bad = dir.resolve("world/datapacks/broken/data/passtest/passives/bad.json");
        Files.createDirectories(bad.getParent());
        Files.writeString(bad, "{\"effects\": [{\"type\": \"passive_skill\", \"trigger\": \"on_sneeze\", "
                + "\"effect\": {\"type\": \"cancel_damage\"}}]}");
        game.run("/reload");
        String rejected = GameplayDefinitions.getReloadListener().getLastDiagnostics().toString();
        assertTrue(rejected.contains("passtest:passives/bad.json") && rejected.contains("on_sneeze"), rejected);
        // A rejected reload keeps the very same snapshot object instead of a partly loaded one.
        assertSame(loaded, GameplayDefinitions.getCurrent());
        Files.delete(bad);
        game.run("/reload");
        // Once the bad file is gone the reload succeeds, and the generation is exactly one past
        // the first snapshot, so the failed reload did not advance it.
        assertEquals(loaded.generation() + 1, GameplayDefinitions.getCurrent().generation());
    }

    /** V2: a granted stat_modifier passive raises max health, survives leaving and rejoining, and revoking removes it. */
    @Test
    void grantRevokeAndStatModifier() {
        ServerPlayer alice = game.join("Alice");
        PlayerPassivesProvider.grantPassive(alice, id("vigor"));
        // 24 against the 20 after revoking: vigor adds 4 to max health.
        assertEquals(24.0, alice.m_21133_(Attributes.f_22276_));
        // Leaving and joining again builds a new ServerPlayer, so the passive and its modifier
        // must come back from saved data.
        game.server.leave("Alice");
        alice = game.join("Alice");
        assertTrue(PlayerPassivesProvider.getPassiveIds(alice).contains(id("vigor")));
        assertEquals(24.0, alice.m_21133_(Attributes.f_22276_));
        PlayerPassivesProvider.revokePassive(alice, id("vigor"));
        assertEquals(20.0, alice.m_21133_(Attributes.f_22276_));
        game.server.leave("Alice");
    }

    /** A player with a learned, slotted spell and a passive dies and respawns: the new player keeps both, the stat modifier reapplied. */
    @Test
    void respawnKeepsSpellsAndPassives() {
        ServerPlayer gil = game.join("Gil");
        PlayerSpellsProvider.grantSpell(gil, id("bolt"));
        gil.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> s.setSlot(2, id("bolt")));
        PlayerPassivesProvider.grantPassive(gil, id("vigor"));
        // 100 damage, far above the 24 max health, so the respawn command has a dead player to
        // replace.
        gil.m_6469_(gil.m_269291_().m_269264_(), 100);
        game.run("respawn Gil");
        // The respawned player is a new object, looked up again by name from the player list.
        ServerPlayer reborn = game.server.m_6846_().m_11255_("Gil");
        assertNotSame(gil, reborn);
        assertTrue(reborn.m_6084_() && !gil.m_6084_());
        PlayerSpells spells = reborn.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).orElse(null);
        assertTrue(spells.knowsSpell(id("bolt")));
        assertEquals(id("bolt"), spells.getSlot(2));
        assertEquals(java.util.Set.of(id("vigor")), PlayerPassivesProvider.getPassiveIds(reborn));
        assertEquals(24.0, reborn.m_21133_(Attributes.f_22276_));
        game.server.leave("Gil");
    }

    /** Amplifier of the regeneration a proc gave (then taken off), or -1. */
    static int proc(ServerPlayer player) {
        // Reads and then removes the effect, so two procs in a row are not confused with one still
        // running.
        MobEffectInstance effect = player.getEffect(MobEffects.f_19605_);
        player.removeEffect(MobEffects.f_19605_);
        // V3 tells which proc fired by this amplifier: each event there expects its own value.
        return effect == null ? -1 : effect.m_19564_();
    }

    static void use(ServerPlayer player, Item item, int ticks) {
        // Puts a fresh stack in the main hand and starts using it, then ticks so it stays in use
        // for the given number of ticks.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        game.tick(ticks);
    }

    /** V3: the game's own events proc the passive skills and run their actions. */
    @Test
    void passiveSkillsProcOnGameEvents() {
        ServerPlayer alice = game.join("Ann"), bob = game.join("Ben");
        PlayerPassivesProvider.grantPassive(alice, id("procs"));
        PlayerPassivesProvider.grantPassive(bob, id("procs"));
        // Connects Ann's client so the jump key pressed next reaches her; the key is held for one
        // tick and released for one, and the jump proc gives amplifier 0.
        ClientConnection.join(alice, Runnable::run);
        Minecraft.getInstance().f_91066_.keyJump.setDown(true);
        game.tick(1);
        Minecraft.getInstance().f_91066_.keyJump.setDown(false);
        game.tick(1);
        assertEquals(0, proc(alice));
        // A fall distance of 4 and the call with true give amplifier 1 on the next tick.
        alice.fallDistance = 4;
        alice.m_6853_(true);
        game.tick(1);
        assertEquals(1, proc(alice));

        bob.m_6027_(0, 64, 2);
        // With this flag set, Ben's hit is cancelled and Ann keeps her full 20 health; it is
        // cleared before the shield test.
        alice.m_20260_(true);
        bob.attack(alice);
        assertEquals(20.0F, alice.getHealth());
        alice.m_20260_(false);
        // Holding the shield for 6 ticks, then 20 more, before Ben's next hit gives amplifier 3.
        use(alice, BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("shield")), 6);
        game.tick(20);
        bob.attack(alice);
        assertEquals(3, proc(alice));
        alice.m_21253_();
        // Drawing the bow for 25 ticks, with the call before and after it, gives amplifier 4.
        use(alice, BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("bow")), 25);
        alice.m_21253_();
        assertEquals(4, proc(alice));

        // At 1 health Ben dies to Ann's hit, which procs amplifier 2 and leaves a second effect on
        // Ann.
        bob.setHealth(1);
        alice.attack(bob);
        assertEquals(2, proc(alice));
        assertTrue(alice.hasEffect(MobEffects.f_19619_));

        SpellDispatcher.cast(alice, SpellManager.getById(id("bolt")));
        // Food goes from 20 to 18, the plain bolt costing 2 as also seen in V4, and the cast procs
        // amplifier 5.
        assertEquals(18, alice.m_36324_().m_38702_());
        assertEquals(5, proc(alice));
        assertTrue(alice.hasEffect(MobEffects.f_19609_));
    }

    /** V4: modify_spell overrides the spell's cooldown and cost and runs its after_cast augment. */
    @Test
    void modifySpellChangesTheCast() {
        ServerPlayer cara = game.join("Cara");
        SpellManager.SpellDefinition bolt = SpellManager.getById(id("bolt"));
        PlayerPassivesProvider.grantPassive(cara, id("empower"));
        SpellDispatcher.cast(cara, bolt);
        // Worked numbers: with empower the cooldown is 10 ticks and food drops from 20 to 15;
        // after revoking and 20 ticks, which outlast that 10-tick cooldown, the plain bolt sets
        // 100 ticks and costs 2, from 15 to 13, with no augment effect.
        assertEquals(10, SpellCooldowns.getRemainingTicks(cara, id("bolt")));
        assertEquals(15, cara.m_36324_().m_38702_());
        assertTrue(cara.hasEffect(MobEffects.f_19606_));
        cara.removeEffect(MobEffects.f_19606_);
        PlayerPassivesProvider.revokePassive(cara, id("empower"));
        game.tick(20);
        SpellDispatcher.cast(cara, bolt);
        assertEquals(100, SpellCooldowns.getRemainingTicks(cara, id("bolt")));
        assertEquals(13, cara.m_36324_().m_38702_());
        assertFalse(cara.hasEffect(MobEffects.f_19606_));
    }

    /** Which of hurt.json's procs a hit gave: taken (on the hurt player), melee (on the attacker), ally. */
    static String procs(Runnable hit, ServerPlayer hurt, ServerPlayer ally, LivingEntity attacker) {
        // The 20 ticks wait out the vanilla hurt invulnerability left by the previous hit, so each
        // hit lands in full.
        game.tick(20);
        hit.run();
        // removeEffect returns true only if the effect was there, so each part both tests and
        // clears; the parts always come in the order taken, melee, ally.
        return (hurt.removeEffect(MobEffects.f_19605_) ? "taken " : "") + (attacker.removeEffect(MobEffects.f_19619_) ? "melee " : "")
                + (ally.removeEffect(MobEffects.f_19606_) ? "ally" : "");
    }

    /**
     * V3, hits on a player: a player's or a mob's melee hit procs on_damage_taken, on_incoming_melee (on the
     * attacker) and a party ally's on_ally_damage_taken; a hit without a direct attacker no melee, an ally past
     * 64 blocks nothing; a reflected (thorns) hit and one the absorption soaks up proc nothing.
     */
    @Test
    void hitsOnAPlayerProcHurtTriggers() {
        // Dee is built as CombatMixins.MixedPlayer rather than joined like the others; she is the
        // hurt player in every case.
        ServerPlayer dee = new CombatMixins.MixedPlayer(game.server, "Dee");
        ServerPlayer eve = game.join("Eve"), fay = game.join("Fay");
        // Eve invites Dee and Dee accepts, making Eve the party ally whose on_ally_damage_taken is
        // checked.
        game.run("@Eve /turtle party invite Dee");
        Parties.acceptInvite(dee, eve.m_20148_(), game.server);
        PlayerPassivesProvider.grantPassive(dee, id("hurt"));
        PlayerPassivesProvider.grantPassive(eve, id("hurt"));
        // The wolf is never added to the world; it is used only as the attacker in damage sources.
        Wolf wolf = new Wolf(EntityType.f_20499_, game.server.overworld());
        assertEquals("taken melee ally", procs(() -> fay.attack(dee), dee, eve, fay));
        // Fay's hit took 1 health, from 20 to 19.
        assertEquals(19.0F, dee.getHealth());
        // A mob's melee hit, as its attack hurts its target.
        assertEquals("taken melee ally", procs(() -> dee.m_6469_(dee.m_269291_().m_269333_(wolf), 4), dee, eve, wolf));
        // At x 100 Eve is past 64 blocks from Dee, so the ally proc stops from here on.
        eve.m_6034_(100, 64, 0);
        assertEquals("taken ", procs(() -> dee.m_6469_(dee.m_269291_().m_269264_(), 2), dee, eve, wolf));
        assertEquals("", procs(() -> dee.m_6469_(dee.m_269291_().m_269374_(wolf), 2), dee, eve, wolf));
        // Worked numbers: the 4-damage hit comes out of the 10 absorption, leaving 6 and no health
        // lost, so nothing procs.
        dee.m_7911_(10);
        assertEquals("", procs(() -> dee.m_6469_(dee.m_269291_().m_269333_(wolf), 4), dee, eve, wolf));
        assertEquals(6.0F, dee.m_6103_());
    }
}
