/*
 * Runs spells end to end in a physical-client TestGame with the developer tools module: the client
 * sends cast packets through CoreNetworking, the server casts, and results are read from the
 * caster, spawned mobs and armor stands, blocks, SpellClientData and the shared events list. start
 * builds a 25 by 25 floor under the origin and adds listeners that log each spell cast and
 * resource spend in order. reset runs before every test and puts Dev back at the origin with 10
 * health and 20 food, no effects, no other entities and an empty log, after 21 ticks so the
 * 20-tick global cooldown has run out. Tests share Dev and the level and rely on reset rather than
 * on their order.
 */
package net.albevia.turtlecore.spell;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.capabilities.spells.PlayerSpellsProvider;
import net.albevia.turtlecore.data.GameplayDefinitions;
import net.albevia.turtlecore.data.client.SpellClientData;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.entity.spell.SpellProjectileEntity;
import net.albevia.turtlecore.event.custom.ResourceSpentEvent;
import net.albevia.turtlecore.event.custom.SpellCastEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.SpellSlotRequests;
import net.albevia.turtlecore.resource.ResourceTransactions;
import net.albevia.turtlecore.resource.VanillaResources;
import net.albevia.turtlecore.spell.action.BrandTracker;
import net.albevia.turtlecore.spell.action.MobTargetTracker;

/** P1-P7 from the start, on the spells in src/test/resources/data/spelltest and the shipped debug spells. */
class SpellJobsTest {
    @TempDir static Path dir;
    static TestGame game;
    static ServerPlayer dev;
    static ServerLevel level;
    /**
     * Static and filled by listeners added once in start; reset empties it before each test.
     */
    static final List<Object> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.DEVELOPER_TOOLS);
        // A cast logs its spell ID and a spend logs "resource=amount", so tests can compare the
        // exact order, such as the cost coming before the cast event.
        MinecraftForge.EVENT_BUS.addListener((SpellCastEvent e) -> events.add(e.getSpellId()));
        MinecraftForge.EVENT_BUS.addListener((ResourceSpentEvent e) -> events.add(e.getResourceId() + "=" + e.getAmount()));
        connect();
        level = (ServerLevel) dev.level();
        // x and z run from -12 to 12, a 25 by 25 floor at y -1, so the caster and targets stand on
        // solid ground.
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++)
            level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
    }

    static void connect() {
        // Also used to log Dev back in after leaving, in the persistence test.
        dev = game.server.join("Dev", Runnable::run);
    }

    /** The caster stands at the origin looking along +z, rested, with the global cooldown run out. */
    @BeforeEach
    void reset() {
        // 21 ticks outlast the 20-tick global cooldown checked in castFromSlot.
        game.tick(21);
        dev.m_6021_(0.5, 0, 0.5);
        dev.m_7678_(0.5, 0, 0.5, 0, 0);
        dev.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        dev.m_21153_(10);
        dev.m_36324_().m_38705_(20);
        // Copies the effects first because removing them changes the collection being walked.
        new ArrayList<>(dev.m_21220_()).forEach(effect -> dev.m_21195_(effect.m_19544_()));
        // Discards every entity but Dev, so spawns and counts start from nothing.
        level.allEntities().stream().filter(e -> e != dev).forEach(e -> e.m_146870_());
        events.clear();
    }

    static ResourceLocation id(String path) { return new ResourceLocation("spelltest", path); }

    static void slot(int slot, String spell) {
        // Grants before slotting, so the spell is known when it goes into the slot.
        PlayerSpellsProvider.grantSpell(dev, id(spell));
        dev.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> s.setSlot(slot, id(spell)));
    }

    /** The client's cast key: the spell goes into slot 0 and CastC2S(0) is sent. */
    static void cast(String spell) {
        slot(0, spell);
        CoreNetworking.sendToServer(new SpellSlotRequests.CastC2S(0));
    }

    static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z) {
        // Creates the entity, places it with zero rotation, and adds it to the level.
        T entity = type.m_20615_(level);
        entity.m_7678_(x, y, z, 0, 0);
        level.m_7967_(entity);
        return entity;
    }

    @Test
    void spellFilesLoadAndABadFileRejectsTheReload() throws Exception {
        assertEquals(SpellType.INSTANT, SpellManager.getById(id("heal")).spellSpec().type());
        long generation = GameplayDefinitions.getCurrent().generation();
        Path file = dir.resolve("world/datapacks/extra/data/spelltest/spells/extra.json");
        Files.createDirectories(file.getParent());
        // "fireball" is not a spell type, so the reload fails at $.spell.type, the generation
        // stays, and extra is not loaded.
        Files.writeString(file, "{\"spell\": {\"type\": \"fireball\"}}");
        game.run("/reload");
        assertEquals(generation, GameplayDefinitions.getCurrent().generation());
        assertNull(SpellManager.getById(id("extra")));
        String issue = GameplayDefinitions.getReloadListener().getLastDiagnostics().get(0).toString();
        assertTrue(issue.startsWith("spelltest:spells/extra.json") && issue.contains("$.spell.type"), issue);

        Files.writeString(file, "{\"spell\": {\"type\": \"instant\", \"action_groups\": [{\"actions\": [{\"type\": \"extinguish\"}]}]}}");
        game.run("/reload");
        // The valid file bumps the generation by one, and heal is still there beside extra.
        assertEquals(generation + 1, GameplayDefinitions.getCurrent().generation());
        assertNotNull(SpellManager.getById(id("extra")));
        assertNotNull(SpellManager.getById(id("heal")));
    }

    @Test
    void castFromSlotPaysCooldownsChannelsAndToggles() {
        cast("heal");
        // Worked numbers: heal takes health from 10 to 16 and food from 20 to 16, logged as
        // hunger=4.0 before the cast event, with a 40-tick cooldown and the 20-tick global one.
        assertEquals(16f, dev.m_21223_());
        assertEquals(16, dev.m_36324_().m_38702_());
        assertEquals(40, SpellClientData.getRemainingTicks(id("heal")));
        assertEquals(20, SpellClientData.getRemainingTicks(SpellDispatcher.GLOBAL_COOLDOWN_ID));
        assertEquals(List.of("minecraft:hunger=4.0", id("heal")), events);
        // After 21 ticks the global cooldown is over but heal's 40 ticks are not, so the recast is
        // refused and food stays 16.
        game.tick(21);
        CoreNetworking.sendToServer(new SpellSlotRequests.CastC2S(0));
        assertEquals(16, dev.m_36324_().m_38702_(), "still on its cooldown");

        // Channel: on_cast and the initial cost at once, a pulse (recurring cost) every 20 ticks, on_end on release.
        slot(1, "channel");
        CoreNetworking.sendToServer(new SpellSlotRequests.BeginChannelC2S(1));
        assertTrue(SpellChannels.isChanneling(dev.m_20148_()));
        assertTrue(dev.m_21023_(CoreEffects.ROOTED.get()));
        // Starting the channel roots Dev and takes the initial cost, food 16 to 14; the 41 ticks
        // that follow span two 20-tick pulses, 14 to 12.
        assertEquals(14, dev.m_36324_().m_38702_());
        game.tick(41);
        assertEquals(12, dev.m_36324_().m_38702_());
        CoreNetworking.sendToServer(new SpellSlotRequests.ReleaseChannelC2S());
        assertFalse(SpellChannels.isChanneling(dev.m_20148_()));
        assertTrue(dev.m_21023_(CoreEffects.DODGE.get()));

        // Toggle: armed on cast, fired by its condition (every tick), then disarmed with its cooldown started.
        dev.m_21153_(10);
        // Health is set back to 10 first so the toggle's condition is met on the next tick.
        cast("toggle");
        assertTrue(SpellClientData.isArmed(id("toggle")));
        game.tick(1);
        assertFalse(SpellClientData.isArmed(id("toggle")));
        assertEquals(13f, dev.m_21223_(), 0.5f);
        // The 60-tick cooldown starts only when the toggle fires and disarms.
        assertEquals(60, SpellClientData.getRemainingTicks(id("toggle")));
    }

    @Test
    void everySpellTypeActs() {
        // Delivered shapes: each hits a shulker four blocks ahead (at eye height for those aimed from the eye).
        for (String type : List.of("projectile", "arrow", "beam", "cone", "circle", "line", "wall", "pulse", "emitter")) {
            // z 4.5 is four blocks ahead of the caster at 0.5; the three eye-aimed types get the
            // target at y 1.
            Shulker target = spawn(EntityType.f_20521_, 0.5, List.of("projectile", "arrow", "beam").contains(type) ? 1 : 0, 4.5);
            cast(type);
            game.tick(30);
            assertTrue(target.m_21223_() < 20f, type);
            target.m_146870_();
            // Removes the target and ticks once so the next type's cast meets a fresh target.
            game.tick(1);
        }
        // The trap arms after 30 ticks and springs on the first enemy that steps on it.
        Shulker intruder = spawn(EntityType.f_20521_, 6.5, 0, 6.5);
        cast("trap");
        game.tick(35);
        assertEquals(20f, intruder.m_21223_());
        intruder.m_6021_(0.5, 0, 0.5);
        game.tick(2);
        assertEquals(16f, intruder.m_21223_());
        // The 20 or 21 ticks between these casts outlast the global cooldown.
        game.tick(20);
        cast("shield");
        assertTrue(dev.m_21023_(CoreEffects.MAGIC_RESISTANCE.get()));
        game.tick(21);
        cast("buff");
        assertTrue(dev.m_21023_(CoreEffects.DODGE.get()));
        game.tick(21);
        dev.m_21153_(10);
        cast("heal");
        assertEquals(16f, dev.m_21223_());
    }

    @Test
    void everyActionTypeActs() {
        // At y 1, four blocks ahead, in line with the caster's aim.
        Shulker mob = spawn(EntityType.f_20521_, 0.5, 1, 4.5);
        cast("strike");
        // strike takes the shulker from 20 to 17 and also stuns, knocks back, brands, retargets
        // and calls one lightning bolt.
        assertEquals(17f, mob.m_21223_());
        assertTrue(mob.m_21023_(CoreEffects.STUNNED.get()));
        assertTrue(mob.m_20184_().f_82481_ > 0.5, "knocked back");
        assertTrue(BrandTracker.hasBrand(mob.m_20148_()));
        assertSame(dev, mob.m_5448_(), "mob_target caster");
        assertEquals(1, level.allEntities().stream().filter(e -> e instanceof LightningBolt).count());
        mob.m_146870_();
        game.tick(21);

        // An armor stand takes the pull spell's fire, taunt, explosion, teleport and launch.
        ArmorStand stand = spawn(EntityType.f_20565_, 0.5, 1, 4.5);
        cast("pull");
        assertNotNull(FireEffect.getActiveFireEffect(stand));
        assertTrue(MobTargetTracker.isTauntedBy(stand.m_20148_(), dev.m_20148_()));
        assertTrue(stand.m_21223_() < 20f, "explosion");
        // Teleported to the caster's z of 0.5 and launched with an upward speed of exactly 0.8.
        assertEquals(0.5, stand.m_20189_(), 1e-6, "teleported to the caster");
        assertEquals(0.8, stand.m_20184_().f_82480_, 1e-6, "launched");
        game.tick(21);

        // Sets up one block per world action: two water sources, dirt in the floor, fire and
        // wheat.
        game.run("/setblock 1 0 0 minecraft:water");
        game.run("/setblock 3 0 0 minecraft:water");
        game.run("/setblock 2 -1 2 minecraft:dirt");
        game.run("/setblock -2 0 -2 minecraft:fire");
        game.run("/setblock -2 0 2 minecraft:wheat");
        stand.m_6021_(3.5, 0, 3.5);
        dev.m_21153_(10);
        // Counted before the cast so the summon must add exactly one entity.
        int entities = level.allEntities().size();
        cast("world");
        game.tick(2);
        assertTrue(level.m_8055_(new BlockPos(1, 0, 0)).m_60713_(Blocks.f_50126_), "frozen");
        assertTrue(level.m_8055_(new BlockPos(3, 0, 0)).m_60795_(), "drained");
        assertTrue(level.m_8055_(new BlockPos(2, -1, 2)).m_60713_(Blocks.f_50093_), "tilled");
        assertTrue(level.m_8055_(new BlockPos(-2, 0, -2)).m_60795_(), "fire put out");
        assertTrue(level.m_8055_(new BlockPos(-2, 0, 2)).m_61143_(CropBlock.f_52244_) > 0, "grown");
        assertEquals(entities + 1, level.allEntities().size(), "summoned");
        // The world spell also casts spelltest:heal, taking Dev from 10 to 16.
        assertEquals(16f, dev.m_21223_(), "cast spelltest:heal");
        assertNull(FireEffect.getActiveFireEffect(stand), "extinguished");
        assertTrue(stand.m_21023_(MobEffects.f_19619_), "revealed");
        game.tick(21);

        cast("mark");
        // The mark spell's dash carries Dev past z 5 within 10 ticks, and recall returns him to z
        // 0.5 where mark was cast.
        game.tick(10);
        assertTrue(dev.m_20189_() > 5, "dashed");
        game.tick(11);
        cast("recall");
        assertEquals(0.5, dev.m_20189_(), 1e-6);
        game.tick(21);

        // Facing +z, the caster's left is +x.
        cast("sidestep");
        game.tick(10);
        assertTrue(dev.m_20185_() > 2, "dashed left");
    }

    @Test
    void debugSpellItemCastsItsSpell() {
        // Six blocks ahead at eye height, in the path of the wand's projectile.
        Shulker target = spawn(EntityType.f_20521_, 0.5, 1, 6.5);
        ItemStack wand = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("turtlecore", "debug_projectile_spell")));
        dev.m_21008_(InteractionHand.MAIN_HAND, wand);
        // Pressing the use key on the client casts from the held item: one projectile and only a
        // cast event, no resource spend.
        TestGame.press(net.minecraft.client.Minecraft.getInstance().f_91066_.keyUse);
        game.tick(1);
        assertEquals(1, level.allEntities().stream().filter(e -> e instanceof SpellProjectileEntity).count());
        assertEquals(List.of(new ResourceLocation("turtlecore", "debug_projectile_spell")), events);
        // By 20 ticks the projectile has hit, taking the shulker from 20 to 11.
        game.tick(19);
        assertEquals(11f, target.m_21223_());
    }

    @Test
    void playerSpellsSyncAndPersist() {
        // With everything cleared, granting beam fills slot 0, and that slot reaches the client
        // data at once.
        dev.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> s.clearAll());
        PlayerSpellsProvider.grantSpell(dev, id("beam"));
        assertEquals(id("beam"), SpellClientData.getSlotSpellId(0));
        assertEquals(SpellType.BEAM, SpellClientData.getSlotSpellType(0));
        // heal is learned and slotted straight on the capability, without grantSpell.
        dev.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> { s.learnSpell(id("heal")); s.setSlot(4, id("heal")); });
        game.run("leave Dev");
        // Client data is wiped between leaving and joining, so slot 4 can only come back from the
        // sync on login.
        SpellClientData.clearAll();
        connect();
        assertEquals(id("heal"), SpellClientData.getSlotSpellId(4), "synced on login");
        dev.getCapability(PlayerSpellsProvider.PLAYER_SPELLS).ifPresent(s -> {
            // The learned spells keep their order, beam then heal, across leaving and joining.
            assertEquals(List.of(id("beam"), id("heal")), s.getLearnedSpells());
            assertEquals(id("beam"), s.getSlot(0));
        });
    }

    @Test
    void resourcesAndSpendXp() {
        VanillaResources.grantExperience(dev, 30);
        // Worked numbers: the first three levels need 7, 9 and 11 points, 27 in all, so 30 points
        // is level 3 with 3 left over.
        assertEquals(3, dev.f_36078_);
        assertEquals(30.0, ResourceTransactions.getCurrentAmount(dev, VanillaResources.EXPERIENCE_POINTS));
        VanillaResources.requestExperienceSpend(14);
        // Spending 14 leaves 16 and logs experience_points=14.0; asking for 17 more than the 16
        // held changes nothing and logs no new event.
        assertEquals(16.0, ResourceTransactions.getCurrentAmount(dev, VanillaResources.EXPERIENCE_POINTS));
        assertEquals(List.of("minecraft:experience_points=14.0"), events);
        VanillaResources.requestExperienceSpend(17);
        assertEquals(16.0, ResourceTransactions.getCurrentAmount(dev, VanillaResources.EXPERIENCE_POINTS), "cannot afford");
        assertEquals(1, events.size());
    }
}
