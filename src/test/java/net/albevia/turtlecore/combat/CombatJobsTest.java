/*
 * Runs the combat jobs C1 to C7 on a dedicated-server TestGame with every combat module and the
 * eight CombatPolicy values listed. Helpers place joined players on a stone block at given
 * coordinates and yaw, spawn sturdy MixedWolf targets, drive item use through the player's
 * server-side call and count or enchant stacks. Each test works at its own x coordinate so that
 * placed blocks, entities and fire from one test stay apart from another's. Expected numbers come
 * from the attribute and effect values set in each test, as worked in the test comments.
 */
package net.albevia.turtlecore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.CombatMixins.MixedPlayer;
import net.albevia.turtlecore.CombatMixins.MixedWolf;
import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.custom.LuminousEffect;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.enchantment.BarrageEnchantment;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.enchantment.FireTypeAspectEnchantment;
import net.albevia.turtlecore.enchantment.SeekingEnchantment;
import net.albevia.turtlecore.entity.weapons.BarrageArrow;
import net.albevia.turtlecore.entity.weapons.ThrowableDagger;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;

/** C1-C7 from the start, with every combat module and the combat policies asked for by the admin's config. */
class CombatJobsTest {
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // No client here: the policies are set at start and the tests act on the server only.
        game = TestGame.start(dir, Dist.DEDICATED_SERVER,
                EnumSet.of(CombatPolicy.ARMOR, CombatPolicy.DAMAGE_RESISTANCE, CombatPolicy.MAGIC_RESISTANCE,
                        CombatPolicy.ENCHANTMENT_PROTECTION, CombatPolicy.ACCURACY, CombatPolicy.CRITICAL_HITS,
                        CombatPolicy.DRAIN, CombatPolicy.HEALING),
                CoreModule.COMBAT, CoreModule.STATUS_EFFECTS, CoreModule.ATTRIBUTES, CoreModule.ENCHANTMENTS,
                CoreModule.WEAPONS, CoreModule.TARGETING, CoreModule.DEVELOPER_TOOLS);
        level = game.server.overworld();
    }

    /** A player standing at (x, 64, z) on stone, looking along yRot (0 faces +z). */
    static ServerPlayer at(String name, double x, double z, float yRot) {
        // Joins a new player by name and passes it to the general at() below.
        return at(game.join(name), x, z, yRot);
    }

    static <P extends ServerPlayer> P at(P player, double x, double z, float yRot) {
        // Puts a stone block under the feet at y = 63 so the player has ground to stand on.
        level.m_46597_(BlockPos.m_274561_(x, 63, z), Blocks.f_50069_.m_49966_());
        player.m_6034_(x, 64, z);
        player.m_146922_(yRot);
        return player;
    }

    static void use(ServerPlayer player, InteractionHand hand) {
        // Uses the stack in the given hand through the player's server-side use call, as a
        // right-click would.
        player.f_8941_.m_6261_(player, level, player.m_21120_(hand), hand);
    }

    static int count(ServerPlayer player, Item item) {
        // Sums stack sizes over the matching stacks in the inventory list, so several stacks of
        // one item add up.
        return player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    static ItemStack enchanted(Item item, net.minecraft.world.item.enchantment.Enchantment enchantment, int lvl) {
        ItemStack stack = new ItemStack(item);
        // Adds the enchantment at level lvl to a fresh single stack.
        stack.m_41663_(enchantment, lvl);
        return stack;
    }

    /** C1: a player's melee hit with a sword (1 + 9 damage) is critical, cut by the armour curve and resistance, and drains life. */
    @Test
    void playerHitGoesThroughCritArmourResistanceAndLifeSteal() {
        ServerPlayer attacker = at("Hitter", 0, 0, 0);
        MixedWolf wolf = new MixedWolf(level);
        wolf.m_6034_(0, 64, 2);
        level.m_7967_(wolf);
        attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new SwordItem(Tiers.WOOD, 9, -2.4F, new Item.Properties())));
        attacker.m_21051_(CoreAttributes.PHYSICAL_CRITICAL_CHANCE.get()).m_22100_(100.0);
        attacker.m_21051_(CoreAttributes.PHYSICAL_CRITICAL_DAMAGE.get()).m_22100_(2.0);
        attacker.m_21051_(CoreAttributes.LIFE_STEAL.get()).m_22100_(50.0);
        wolf.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        wolf.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        wolf.m_21153_(100.0F);
        wolf.m_21051_(CoreAttributes.DAMAGE_RESISTANCE.get()).m_22100_(20.0);
        attacker.m_21153_(10.0F);
        // 20 ticks pass before the swing so the attack is not weakened by a fresh cooldown.
        game.tick(20);

        attacker.m_5706_(wolf);

        // 10 x crit 2 = 20; pressure 5 + 2 * 20 / 2 = 25 keeps 25/35; 20% resistance keeps 80%.
        float expected = 20.0F * 25.0F / 35.0F * 0.8F;
        assertEquals(100.0F - expected, wolf.m_21223_(), 1.0E-3F);
        // Half of 11.43 is drained, taking the attacker from 10 to about 15.71, under the cap of
        // 20.
        assertEquals(Math.min(20.0F, 10.0F + expected * 0.5F), attacker.m_21223_(), 1.0E-3F);
    }

    /** C1 on a player: the hit's loss is recorded (MixinPlayerCombat), so it wakes a sleeping player. */
    @Test
    void hitOnASleepingPlayerWakesThem() {
        ServerPlayer attacker = at("Waker", 40, 0, 0);
        // The sleeper faces yaw 180, toward the attacker at z = 0.
        MixedPlayer sleeper = at(new MixedPlayer(game.server, "Sleeper"), 40, 2, 180);
        sleeper.m_7292_(new MobEffectInstance(CoreEffects.SLEEP.get(), 200));
        game.tick(20);
        attacker.m_5706_(sleeper);
        // The hit did damage and also ended the sleep effect.
        assertTrue(sleeper.m_21223_() < 20.0F);
        assertFalse(sleeper.m_21023_(CoreEffects.SLEEP.get()));
    }

    /** C2: stun and freeze hold, chill slows and turns into frozen, rooted pins, attribute effects add. */
    @Test
    void statusEffectsDoTheirWorkWhileTheEntityTicks() {
        ServerPlayer player = at("Effected", 20, 0, 0);
        // Stunned for 10 ticks: held after 1 tick and gone after 10 more.
        player.m_7292_(new MobEffectInstance(CoreEffects.STUNNED.get(), 10));
        game.tick(1);
        assertTrue(Immobilization.isImmobilized(player));
        game.tick(10);
        assertFalse(player.m_21023_(CoreEffects.STUNNED.get()));
        assertFalse(Immobilization.isImmobilized(player));

        double speed = player.m_21133_(Attributes.f_22279_);
        player.m_7292_(new MobEffectInstance(CoreEffects.CHILLED.get(), 100, 1));
        // Chilled at amplifier 1 leaves 0.6 of the speed, with no tick needed.
        assertEquals(speed * 0.6, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        // Chilled at amplifier 4 turns into frozen on the next tick; one more tick brings the hold
        // and a speed of 0.
        player.m_7292_(new MobEffectInstance(CoreEffects.CHILLED.get(), 100, 4));
        game.tick(1);
        assertFalse(player.m_21023_(CoreEffects.CHILLED.get()));
        assertTrue(player.m_21023_(CoreEffects.FROZEN.get()));
        game.tick(1);
        assertTrue(Immobilization.isImmobilized(player));
        assertEquals(0.0, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        player.m_21195_(CoreEffects.FROZEN.get());
        // Removing frozen brings back the full speed and ends the hold at once.
        assertEquals(speed, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        assertFalse(Immobilization.isImmobilized(player));

        player.m_7292_(new MobEffectInstance(CoreEffects.ROOTED.get(), 40));
        // Moved to (23, 3) while rooted, the player is back at (20, 0) after one tick.
        player.m_6034_(23, 64, 3);
        game.tick(1);
        assertEquals(20.0, player.m_20185_(), 1.0E-9);
        assertEquals(0.0, player.m_20189_(), 1.0E-9);

        player.m_7292_(new MobEffectInstance(CoreEffects.MAGIC_RESISTANCE.get(), 100, 1));
        player.m_7292_(new MobEffectInstance(CoreEffects.LIFE_STEAL.get(), 100, 2));
        // Totals expected with these effects on: magic resistance 60 at amplifier 1 and life steal
        // 30 at amplifier 2.
        assertEquals(60.0, player.m_21133_(CoreAttributes.MAGIC_RESISTANCE.get()), 1.0E-9);
        assertEquals(30.0, player.m_21133_(CoreAttributes.LIFE_STEAL.get()), 1.0E-9);
        player.m_7292_(new MobEffectInstance(CoreEffects.CRITICAL_CHANCE.get(), 100, 1));
        // One critical-chance effect raises both the physical and the magic chance to 20.
        assertEquals(20.0, player.m_21133_(CoreAttributes.PHYSICAL_CRITICAL_CHANCE.get()), 1.0E-9);
        assertEquals(20.0, player.m_21133_(CoreAttributes.MAGIC_CRITICAL_CHANCE.get()), 1.0E-9);
    }

    /** C3: a parry shield raised in time stops the hit and stuns the attacker; barrage fires extra arrows. */
    @Test
    void parryShieldStunsAttackerAndBarrageBowFiresExtraArrows() {
        ServerPlayer defender = at("Parrier", 60, 0, 0);
        ServerPlayer attacker = at("Swinger", 60, 2, 180);
        ItemStack shield = enchanted(new ShieldItem(new Item.Properties()), CoreEnchantments.PARRY.get(), 1);
        defender.m_21008_(InteractionHand.OFF_HAND, shield);
        // The shield is raised and held for 2 ticks before the hit, inside the parry window.
        use(defender, InteractionHand.OFF_HAND);
        game.tick(2);
        float health = defender.m_21223_();
        attacker.m_5706_(defender);
        // The parried hit takes no health from the defender.
        assertEquals(health, defender.m_21223_());
        assertTrue(attacker.m_21023_(CoreEffects.STUNNED.get()));
        assertFalse(defender.m_6117_());

        ServerPlayer archer = at("Archer", 80, 0, 0);
        archer.m_21008_(InteractionHand.MAIN_HAND, enchanted(new BowItem(new Item.Properties()), CoreEnchantments.BARRAGE.get(), 2));
        use(archer, InteractionHand.MAIN_HAND);
        // The bow is drawn for 20 ticks before release, and the arrows are given 40 ticks to fly.
        game.tick(20);
        archer.m_21253_();
        game.tick(40);
        // Arrows within 200 blocks of the archer; exactly one is a plain Arrow and the rest are
        // BarrageArrow.
        List<Arrow> arrows = level.m_45976_(Arrow.class, archer.m_20191_().m_82400_(200));
        assertEquals(1, arrows.stream().filter(arrow -> !(arrow instanceof BarrageArrow)).count());
        assertTrue(arrows.stream().anyMatch(arrow -> arrow instanceof BarrageArrow));
    }

    /**
     * The shared wolf of this class: it gets 100 max and current health so several hits in a test
     * do not kill it.
     */
    static MixedWolf wolf(double x, double z) {
        MixedWolf wolf = new MixedWolf(level);
        wolf.m_6034_(x, 64, z);
        level.m_7967_(wolf);
        wolf.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        wolf.m_21153_(100.0F);
        return wolf;
    }

    /**
     * C2/C3: vanilla fire becomes turtlecore:fire; a hit with a dependent's soul-fire aspect (beside
     * vanilla fire aspect) replaces it; magic protection cuts the burn; holy fire outranks soul fire.
     */
    @Test
    void fireTypesBurnTheStrongestWinsAndMagicProtectionCutsTheBurn() {
        // Stands in for a dependent's enchantment: a soul-fire aspect built from the registry's
        // fire type and registered under its own namespace.
        Enchantment soulAspect = new FireTypeAspectEnchantment(Enchantment.Rarity.RARE,
                FireTypeRegistry.get(new ResourceLocation("turtlecore", "soul_fire")), EquipmentSlot.MAINHAND);
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("combattest", "soul_fire_aspect"), soulAspect);
        ServerPlayer attacker = at("Burner", 160, 0, 0);
        MixedWolf wolf = wolf(160, 2);
        wolf.m_8061_(EquipmentSlot.HEAD, enchanted(new Item(new Item.Properties()), CoreEnchantments.MAGIC_PROTECTION.get(), 4));
        // Plain fire on the wolf becomes turtlecore's FIRE effect after one tick.
        wolf.m_20254_(5);
        game.tick(1);
        assertTrue(wolf.m_21023_(CoreEffects.FIRE.get()));

        // The item carries vanilla fire aspect and the soul aspect together, and the soul fire
        // must win.
        ItemStack sword = enchanted(new Item(new Item.Properties()), Enchantments.f_44981_, 1);
        sword.m_41663_(soulAspect, 1);
        attacker.m_21008_(InteractionHand.MAIN_HAND, sword);
        attacker.m_21051_(Attributes.f_22281_).m_22100_(4.0);
        game.tick(20);
        attacker.m_5706_(wolf);
        assertTrue(wolf.m_21023_(CoreEffects.SOUL_FIRE.get()));
        assertFalse(wolf.m_21023_(CoreEffects.FIRE.get()));
        // 12 ticks to settle, then the health drop over the next 20 ticks is measured.
        game.tick(12);
        float health = wolf.m_21223_();
        game.tick(20);
        // Soul fire burns 2 a second; magic protection IV (8 points, 4% each) keeps 68% of it.
        assertEquals(health - 2.0F * 0.68F, wolf.m_21223_(), 1.0E-4F);

        // The wolf stands in a holy fire block: the block burns it as in fire.
        game.run("/setblock 160 64 2 turtlecore:holy_fire");
        game.tick(1);
        assertTrue(wolf.m_21023_(CoreEffects.HOLY_FIRE.get()));
        assertFalse(wolf.m_21023_(CoreEffects.SOUL_FIRE.get()));
        game.tick(12);
        // Hitting again with the soul aspect does not replace holy fire.
        attacker.m_5706_(wolf);
        assertFalse(wolf.m_21023_(CoreEffects.SOUL_FIRE.get()));
        assertEquals(FireEffect.getActiveFireEffect(wolf), CoreEffects.HOLY_FIRE.get());
    }

    /** C3: a seeking crossbow's arrow bends onto a mob off its line; rupture hits stack bleeding. */
    @Test
    void seekingCrossbowArrowFindsItsMarkAndRuptureStacksBleed() {
        ServerPlayer archer = at("Crossbowman", 180, 0, 0);
        // The wolf at x = 182 is 2 blocks off the line the archer faces from x = 180.
        MixedWolf wolf = wolf(182, 8);
        ItemStack crossbow = enchanted(new CrossbowItem(new Item.Properties()), CoreEnchantments.SEEKING.get(), 3);
        archer.m_21008_(InteractionHand.MAIN_HAND, crossbow);
        use(archer, InteractionHand.MAIN_HAND);
        // 26 ticks of charging load the crossbow; the second use fires it.
        game.tick(26);
        archer.m_21253_();
        use(archer, InteractionHand.MAIN_HAND);
        // The fired arrow is taken as the first Arrow within 2 blocks of the archer.
        Arrow arrow = level.m_45976_(Arrow.class, archer.m_20191_().m_82400_(2)).get(0);
        // What MixinCrossbowItem does with the arrow CrossbowItem.getArrow returns.
        BarrageEnchantment.captureLaunch(arrow, crossbow);
        ((SeekingEnchantment) CoreEnchantments.SEEKING.get()).startSeeking(arrow,
                crossbow.getEnchantmentLevel((Enchantment) CoreEnchantments.SEEKING.get()));
        game.tick(10);
        // The arrow is removed after bending onto the wolf, and the wolf has lost health.
        assertTrue(arrow.m_213877_());
        assertTrue(wolf.m_21223_() < 100.0F);

        archer.m_21008_(InteractionHand.MAIN_HAND, enchanted(new Item(new Item.Properties()), CoreEnchantments.RUPTURE.get(), 2));
        game.tick(20);
        archer.m_5706_(wolf);
        // 12 ticks between the two rupture hits; the second leaves bleeding at amplifier 1 with a
        // full 100 ticks.
        game.tick(12);
        archer.m_5706_(wolf);
        MobEffectInstance bleed = wolf.m_21124_(CoreEffects.BLEEDING.get());
        assertEquals(1, bleed.m_19564_());
        assertEquals(100, bleed.m_19557_());
    }

    /** C4: a thrown dagger flies, hits and is picked up; a two-handed weapon empties the off hand. */
    @Test
    void throwableDaggerHitsAndIsPickedUpAndTwoHandedEmptiesOffHand() {
        ServerPlayer thrower = at("Thrower", 100, 0, 0);
        ServerPlayer target = at("Thrown", 100, 4, 180);
        thrower.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_WOODEN_DAGGER.get()));
        use(thrower, InteractionHand.MAIN_HAND);
        // Throwing takes the dagger out of the main hand.
        assertTrue(thrower.m_21205_().m_41619_());
        ThrowableDagger dagger = level.m_45976_(ThrowableDagger.class, thrower.m_20191_().m_82400_(8)).get(0);
        // A stone floor over x 99..101 and z 1..3, under the dagger's path toward the target.
        for (int x = 99; x < 102; x++) {
            for (int z = 1; z < 4; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        }
        game.tick(5);
        assertTrue(target.m_21223_() < 20.0F);
        // The target is moved aside after the hit, so the dagger flies on and lands on a block.
        target.m_6034_(100, 64, 10);
        game.tick(35);
        assertTrue(dagger.hasHitBlock());
        // The thrower stands on the dagger; one tick later it is gone and back in the inventory as
        // one item.
        thrower.m_6034_(dagger.m_20185_(), dagger.m_20186_(), dagger.m_20189_());
        game.tick(1);
        assertTrue(dagger.m_213877_());
        assertEquals(1, count(thrower, CoreItems.DEBUG_WOODEN_DAGGER.get()));

        Item shield = new ShieldItem(new Item.Properties());
        thrower.m_21008_(InteractionHand.OFF_HAND, new ItemStack(shield));
        // A two-handed weapon in the main hand moves the off-hand shield into the inventory after
        // one tick.
        thrower.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_WOODEN_GREATSWORD.get()));
        game.tick(1);
        assertTrue(thrower.m_21206_().m_41619_());
        assertEquals(1, count(thrower, shield));
    }

    /** C5: holy fire stands only on a solid block; the custom attributes are registered and on entities. */
    @Test
    void holyFireStandsOnSolidGroundAndAttributesExist() {
        BlockPos pos = new BlockPos(120, 64, 0);
        game.run("/setblock 120 63 0 minecraft:stone");
        game.run("/setblock 120 64 0 turtlecore:holy_fire");
        assertEquals(CoreBlocks.HOLY_FIRE.get(), level.m_8055_(pos).m_60734_());
        // With the stone under it gone, the holy fire block turns to air.
        game.run("/setblock 120 63 0 minecraft:air");
        assertTrue(level.m_8055_(pos).m_60795_());

        ServerPlayer player = at("Attributed", 120, 4, 0);
        // 18 entries expected in the mod's attribute register, each in Forge's registry and
        // present on the player.
        assertEquals(18, CoreAttributes.ATTRIBUTES.getEntries().size());
        CoreAttributes.ATTRIBUTES.getEntries().forEach(attribute -> {
            assertTrue(ForgeRegistries.ATTRIBUTES.containsKey(attribute.getId()));
            assertNotNull(player.m_21051_(attribute.get()));
        });
        // The default physical critical damage a player starts with is 1.5.
        assertEquals(1.5, player.m_21133_(CoreAttributes.PHYSICAL_CRITICAL_DAMAGE.get()));
    }

    /** C7: the debug system items give their user an afterimage or a luminous style. */
    @Test
    void debugSystemItemsApplyAfterimageAndLuminousStyles() {
        ServerPlayer player = at("Debugger", 140, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_LUMINOUS_FULL.get()));
        use(player, InteractionHand.MAIN_HAND);
        assertTrue(player.m_21023_(CoreEffects.LUMINOUS.get()));
        // Only the RGB bits are compared, ignoring alpha.
        assertEquals(0x42E6FF, LuminousEffect.getStyle(player).colorRgb() & 0xFFFFFF);

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_AFTERIMAGE.get()));
        use(player, InteractionHand.MAIN_HAND);
        // The afterimage item writes an expiry under turtlecore:afterimage_expires_at that must be
        // later than the value the level reports now.
        assertTrue(player.getPersistentData().m_128454_("turtlecore:afterimage_expires_at") > level.m_46467_());
    }
}
