/*
 * Drives the combat rules against one test server started for the whole class: armour, enchantment
 * protection and resistance reductions, the split of damage into schools, dodge and hit rolls,
 * bleed stacking, the parry window and two-handed hand reservation. The server, its level and
 * every attribute set on a player are shared by all tests. Each test therefore joins players under
 * names and z values used nowhere else. The start method has to run first, since every helper and
 * test reads the static game and level.
 */
package net.albevia.turtlecore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.BleedEffect;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.item.weapon.WeaponHands;
import net.albevia.turtlecore.module.CombatPolicy;
import net.albevia.turtlecore.module.CoreModule;

/** The rules the combat jobs rest on, with the armour, resistance, protection and accuracy policies on. */
class CombatRulesTest {
    /**
     * JUnit fills this directory before the static start method runs; it has to be static because
     * that method is static, and the game keeps its files there.
     */
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerLevel level;

    /**
     * Only the listed policies are switched on, and only the listed modules load; the armour,
     * resistance, protection and accuracy assertions below are written for exactly this set.
     */
    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir, Dist.DEDICATED_SERVER,
                EnumSet.of(CombatPolicy.ARMOR, CombatPolicy.DAMAGE_RESISTANCE, CombatPolicy.MAGIC_RESISTANCE,
                        CombatPolicy.ENCHANTMENT_PROTECTION, CombatPolicy.ACCURACY, CombatPolicy.CRITICAL_HITS),
                CoreModule.COMBAT, CoreModule.STATUS_EFFECTS, CoreModule.ENCHANTMENTS, CoreModule.WEAPONS,
                CoreModule.DEVELOPER_TOOLS);
        level = game.server.overworld();
    }

    /**
     * Joins a fresh named player through the shared game and hands it z and yRot. The tests pair a
     * target at one z and yaw 0 with an attacker at a z two greater and yaw 180.
     */
    static ServerPlayer player(String name, double z, float yRot) {
        ServerPlayer player = game.join(name);
        player.m_6034_(0, 64, z);
        player.m_146922_(yRot);
        return player;
    }

    @Test
    void armourCurveProtectionResistanceAndDamageSplit() {
        ServerPlayer target = player("Armoured", 0, 0);
        DamageSource physical = level.m_269111_().m_269075_(player("Striker", 2, 180));
        DamageSource magic = new CombatHandler.Source(physical, CombatHandler.School.MAGIC, CombatHandler.Origin.PRIMARY,
                null, ItemStack.f_41583_);
        // The armour attribute has not been raised yet here, so 10 damage comes back as 10.
        assertEquals(10.0F, CombatHandler.reduceArmor(target, physical, 10.0F), 1.0E-5F);
        target.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        // pressure 5 + 2 * amount / 2: 10 keeps 15/25, 40 keeps 45/55, so bigger hits pierce more.
        assertEquals(6.0F, CombatHandler.reduceArmor(target, physical, 10.0F), 1.0E-5F);
        // 40 * 45 / 55 is about 32.73, so this hit keeps about 82% against the 60% the 10-damage
        // hit kept.
        assertEquals(40.0F * 45.0F / 55.0F, CombatHandler.reduceArmor(target, physical, 40.0F), 1.0E-4F);
        // A MAGIC-school source skips armour, so the same 10 armour leaves 10 damage whole.
        assertEquals(10.0F, CombatHandler.reduceArmor(target, magic, 10.0F), 1.0E-5F);

        // Protection takes 4% a point up to 20: 10 points keep 60% of 10 (6), and 20 points keep
        // 20% (2). Beyond that it keeps falling, but slowly: 100 points still leave 1.5.
        assertEquals(6.0F, CombatHandler.reduceEnchantments(10.0F, 10.0F), 1.0E-5F);
        assertEquals(2.0F, CombatHandler.reduceEnchantments(10.0F, 20.0F), 1.0E-5F);
        assertEquals(1.5F, CombatHandler.reduceEnchantments(10.0F, 100.0F), 1.0E-5F);

        target.m_21051_(CoreAttributes.DAMAGE_RESISTANCE.get()).m_22100_(20.0);
        target.m_21051_(CoreAttributes.MAGIC_RESISTANCE.get()).m_22100_(50.0);
        // Resistances act as percentages: 20 damage resistance turns a physical 10 into 8.
        assertEquals(8.0F, CombatHandler.reduceResistance(target, physical, 10.0F), 1.0E-5F);
        // Magic takes both reductions: 10 * 0.8 for damage resistance * 0.5 for magic resistance
        // gives 4.
        assertEquals(4.0F, CombatHandler.reduceResistance(target, magic, 10.0F), 1.0E-5F);

        // A physical part of 3 and a magic part of 1 make the school HYBRID, and any magic part
        // makes isMagic true.
        CombatHandler.Damage split = new CombatHandler.Damage(3.0F, 1.0F);
        assertEquals(CombatHandler.School.HYBRID, split.school());
        assertTrue(CombatHandler.isMagic(new CombatHandler.Source(physical, split, CombatHandler.Delivery.MELEE,
                CombatHandler.Origin.PRIMARY, null, ItemStack.f_41583_)));
        // Negative parts are refused. The School-based Source constructor refuses HYBRID, so a
        // split has to come in as a Damage value.
        assertThrows(IllegalArgumentException.class, () -> new CombatHandler.Damage(-1.0F, 1.0F));
        assertThrows(IllegalArgumentException.class, () -> new CombatHandler.Source(physical, CombatHandler.School.HYBRID,
                CombatHandler.Origin.PRIMARY, null, ItemStack.f_41583_));
    }

    @Test
    void dodgeAndHitRollsFollowTheSeededRandom() {
        ServerPlayer target = player("Dodger", 10, 0);
        ServerPlayer attacker = player("Roller", 12, 180);
        DamageSource melee = level.m_269111_().m_269075_(attacker);
        target.m_21051_(CoreAttributes.DODGE_CHANCE.get()).m_22100_(50.0);
        // Each seed is set on the target, and the expected result is that seed's first draw from a
        // fresh RandomSource. A dodge chance of 50 acts as a probability of 0.5 and cancels the
        // event when the draw falls below it.
        for (long seed = 0; seed < 8; seed++) {
            target.m_217043_().m_188584_(seed);
            LivingHurtEvent event = new LivingHurtEvent(target, melee, 5.0F);
            CombatHandler.avoidHit(event);
            assertEquals(RandomSource.m_216335_(seed).m_188500_() < 0.5, event.isCanceled(), "seed " + seed);
        }
        target.m_21051_(CoreAttributes.DODGE_CHANCE.get()).m_22100_(0.0);
        // Hit chance sits on the attacker as a fraction, unlike dodge: 0.25 means the event is
        // canceled (a miss) when the draw is 0.25 or above. Dodge is reset to 0 first, so only
        // this roll can cancel.
        attacker.m_21051_(CoreAttributes.HIT_CHANCE.get()).m_22100_(0.25);
        for (long seed = 0; seed < 8; seed++) {
            attacker.m_217043_().m_188584_(seed);
            LivingHurtEvent event = new LivingHurtEvent(target, melee, 5.0F);
            CombatHandler.avoidHit(event);
            assertEquals(RandomSource.m_216335_(seed).m_188500_() >= 0.25, event.isCanceled(), "seed " + seed);
        }
        // Periodic and other non-primary damage is never avoided.
        LivingHurtEvent periodic = new LivingHurtEvent(target, new CombatHandler.Source(melee,
                CombatHandler.School.PHYSICAL, CombatHandler.Origin.PERIODIC, null, ItemStack.f_41583_), 5.0F);
        // Hit chance 0.25 is still set on the attacker, so only the PERIODIC origin leaves this
        // event uncanceled.
        attacker.m_217043_().m_188584_(3);
        CombatHandler.avoidHit(periodic);
        assertFalse(periodic.isCanceled());
    }

    @Test
    void bleedStacksToFiveAndDealsItsStacksEverySecond() {
        ServerPlayer target = player("Bleeder", 20, 0);
        ServerPlayer source = player("Cutter", 22, 180);
        assertTrue(BleedEffect.applyOrAmplifyBleed(target, 100, 0, source));
        // Amplifier 0 is one stack and amplifier 1 is two, so together they give three stacks
        // (amplifier 2). The duration stays at the longer 100, give or take one tick.
        assertTrue(BleedEffect.applyOrAmplifyBleed(target, 40, 1, source));
        assertEquals(2, target.m_21124_(CoreEffects.BLEEDING.get()).m_19564_());
        assertEquals(100, target.m_21124_(CoreEffects.BLEEDING.get()).m_19557_(), 1);
        // Six more stacks would pass the cap, so the amplifier stops at MAX_STACKS - 1.
        BleedEffect.applyOrAmplifyBleed(target, 100, 5, source);
        assertEquals(BleedEffect.MAX_STACKS - 1, target.m_21124_(CoreEffects.BLEEDING.get()).m_19564_());
        float before = target.m_21223_();
        // Twenty ticks make one second, and five stacks take 5 health in it.
        game.tick(20);
        assertEquals(before - 5.0F, target.m_21223_(), 1.0E-4F);
    }

    @Test
    void parryWindowClosesAfterSixTicksThenCoolsDown() {
        ServerPlayer defender = player("Late", 30, 0);
        ServerPlayer attacker = player("Early", 32, 180);
        // Parry level 1 sits on a shield held in the off hand.
        ItemStack shield = new ItemStack(new ShieldItem(new Item.Properties()));
        shield.m_41663_(CoreEnchantments.PARRY.get(), 1);
        defender.m_21008_(InteractionHand.OFF_HAND, shield);
        defender.f_8941_.m_6261_(defender, level, shield, InteractionHand.OFF_HAND);
        // Eight ticks pass the six-tick window, so the hit lands unparried and the attacker is not
        // stunned.
        game.tick(8);
        attacker.m_5706_(defender);
        assertFalse(attacker.m_21023_(CoreEffects.STUNNED.get()));
        // The missed window set a 40-tick cooldown: raising again at once opens none.
        defender.m_5810_();
        defender.f_8941_.m_6261_(defender, level, shield, InteractionHand.OFF_HAND);
        game.tick(1);
        // A new attacker keeps the first attacker's state out of this check.
        ServerPlayer second = player("Second", 32, 180);
        second.m_5706_(defender);
        assertFalse(second.m_21023_(CoreEffects.STUNNED.get()));
    }

    @Test
    void twoHandedWeaponReservesTheOffHand() {
        ServerPlayer player = player("Hands", 40, 0);
        ItemStack greatsword = new ItemStack(CoreItems.DEBUG_WOODEN_GREATSWORD.get());
        ItemStack dagger = new ItemStack(CoreItems.DEBUG_WOODEN_DAGGER.get());
        // With an empty main hand the off hand takes a dagger, but a greatsword is never allowed
        // there.
        assertTrue(WeaponHands.canPlaceInOffHand(player, dagger));
        assertFalse(WeaponHands.canPlaceInOffHand(player, greatsword));
        player.m_21008_(InteractionHand.MAIN_HAND, greatsword);
        assertTrue(WeaponHands.isOffHandReserved(player));
        assertFalse(WeaponHands.canPlaceInOffHand(player, dagger));
        // Once the greatsword is in the main hand, the off hand takes only an empty stack and
        // cannot be used, while the main hand still can.
        assertTrue(WeaponHands.canPlaceInOffHand(player, ItemStack.f_41583_));
        assertFalse(WeaponHands.canUseHand(player, InteractionHand.OFF_HAND));
        assertTrue(WeaponHands.canUseHand(player, InteractionHand.MAIN_HAND));
    }
}
