/*
 * Adds a bow and crossbow enchantment that follows a newly spawned arrow with extra copies, fired
 * one at a time at a fixed tick interval. captureLaunch stores the weapon's level in the arrow's
 * persistent data before the join event. onProjectileLaunch reads and removes that value, or falls
 * back to searching the shooter's held items. It then posts a BarrageShotEvent whose listeners
 * decide the copy count, interval and damage multiplier. The copies are BarrageArrow instances
 * built from a snapshot of the first arrow and scheduled through SpellScheduler, and the handler
 * skips them so they never start a barrage of their own.
 */
package net.albevia.turtlecore.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.entity.weapons.BarrageArrow;
import net.albevia.turtlecore.event.custom.BarrageShotEvent;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.SpellScheduler;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.NotNull;

@CoreFeature(CoreModule.ENCHANTMENTS)
public class BarrageEnchantment extends Enchantment {
    /**
     * captureLaunch writes the level under this key, and onProjectileLaunch reads it and then
     * removes it.
     */
    private static final String LAUNCH_LEVEL_KEY = PersistentDataKeys.key("barrage_launch_level");

    public BarrageEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6183_(int level) {
        // Grows by 5 per level: level 1 gives 15 and level 3 gives 25, and m_6175_ adds 50 to
        // that, so level 3 gives 75.
        return 10 + level * 5;
    }

    @Override
    public int m_6175_(int level) {
        return this.m_6183_(level) + 50;
    }

    @Override
    public int m_6586_() {
        return 3;
    }

    @Override
    public boolean canApplyAtEnchantingTable(@NotNull ItemStack stack) {
        // Bows and crossbows pass whatever category was given to the constructor; other items fall
        // back to the superclass check.
        return stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem
                || super.canApplyAtEnchantingTable(stack);
    }

    public static void onProjectileLaunch(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Copies are only spawned on the server, and joins another handler already canceled are
        // ignored.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Arrows reloaded from disk do not fire a new barrage, and the copies spawned below are
        // skipped so they cannot start barrages of their own.
        if (event.loadedFromDisk() || !(entity instanceof Arrow template) || template instanceof BarrageArrow) {
            return;
        }
        Entity owner = template.m_19749_();
        if (!(owner instanceof LivingEntity shooter)) {
            return;
        }

        CompoundTag templatePersistentData = template.getPersistentData();
        // A level stored by captureLaunch takes priority; otherwise the held weapon of the
        // matching type is read, and findBarrageWeapon hands back the empty stack when none
        // matches.
        int barrageLevel = templatePersistentData.m_128441_(LAUNCH_LEVEL_KEY)
                ? templatePersistentData.m_128451_(LAUNCH_LEVEL_KEY)
                : findBarrageWeapon(shooter, template.m_36795_()).getEnchantmentLevel(CoreEnchantments.BARRAGE.get());
        // The key is removed before the persistent data is copied further down, so the copies
        // never carry a stored level.
        templatePersistentData.m_128473_(LAUNCH_LEVEL_KEY);
        BarrageShotEvent shot = new BarrageShotEvent(shooter, template, barrageLevel);
        // Listeners on the bus set the arrow count, interval and multiplier; barrageLevel is only
        // their input.
        MinecraftForge.EVENT_BUS.post(shot);

        int extraArrows = shot.getExtraArrows();
        // With zero or fewer extra arrows nothing is scheduled and the original arrow is not
        // marked.
        if (extraArrows <= 0) {
            return;
        }

        CombatHandler.markRapidHit(template);

        // The arrow's state is saved once here, so every copy starts from the template as it was
        // at launch, not from its later flight.
        CompoundTag barrageArrowData = new CompoundTag();
        template.m_7380_(barrageArrowData);
        CompoundTag customArrowData = template.getPersistentData().m_6426_();
        Vec3 velocity = template.m_20184_();
        int templateFireTime = template.m_20094_();
        int templateKnockback = template.m_150123_();
        int interval = shot.getIntervalTicks();
        double barrageDamageMultiplier = shot.getDamageMultiplier();
        // A one-element array lets the scheduled lambda keep a count across runs, since it can
        // only capture effectively final locals.
        int[] spawned = {0};
        // Spawns one copy of the original arrow per interval until the count is reached or the shooter is gone
        SpellScheduler.repeatWhile(serverLevel, interval, interval, () -> {
            // Returning false ends the repetition; a shooter that has moved to another level also
            // stops it, because the copies would spawn in serverLevel.
            if (!shooter.m_6084_() || shooter.m_213877_() || shooter.m_9236_() != serverLevel) {
                return false;
            }
            BarrageArrow barrageArrow = new BarrageArrow(serverLevel, shooter);
            // Each run loads a fresh copy of the snapshot, so no two copies share one tag, and the
            // fields set below then override the loaded values.
            barrageArrow.m_7378_(barrageArrowData.m_6426_());
            // The multiplier scales the value loaded from the snapshot: 2.0 with a multiplier of
            // 0.5 gives 1.0.
            barrageArrow.m_36781_(barrageArrow.m_36789_() * barrageDamageMultiplier);
            barrageArrow.getPersistentData().m_128391_(customArrowData.m_6426_());
            barrageArrow.m_5602_(shooter);
            barrageArrow.m_36735_(templateKnockback);
            barrageArrow.m_7311_(templateFireTime);
            // Copies cannot be picked up, so a barrage hands out no extra arrows.
            barrageArrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            // Direction and speed come from the template's velocity with zero spread, and the
            // velocity is then set directly to match it exactly.
            barrageArrow.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, (float) velocity.m_82553_(), 0.0F);
            barrageArrow.m_20256_(velocity);
            CombatHandler.markRapidHit(barrageArrow);
            serverLevel.m_7967_(barrageArrow);
            // The count is incremented before the comparison: with extraArrows of 3 the runs
            // return true, true, false, spawning three copies.
            return ++spawned[0] < extraArrows;
        });
    }

    /**
     * Called with the firing weapon before the arrow joins the level; it fails unless the module
     * is enabled and does nothing on the client, and it stores even a zero level, which
     * onProjectileLaunch then prefers over searching the hands.
     */
    public static void captureLaunch(AbstractArrow arrow, ItemStack weapon) {
        CoreModules.requireCommonEnabled(CoreModule.ENCHANTMENTS);
        if (arrow.m_9236_().m_5776_()) {
            return;
        }

        arrow.getPersistentData().m_128405_(LAUNCH_LEVEL_KEY, weapon.getEnchantmentLevel(CoreEnchantments.BARRAGE.get()));
    }

    /**
     * Checks the item in use, then the main hand, then the off hand, and returns the first one
     * that is a crossbow for crossbow shots or a bow otherwise.
     */
    private static ItemStack findBarrageWeapon(LivingEntity shooter, boolean shotFromCrossbow) {
        ItemStack using = shooter.m_21211_();
        if (isLaunchWeapon(using, shotFromCrossbow)) {
            return using;
        }
        ItemStack mainHand = shooter.m_21205_();
        if (isLaunchWeapon(mainHand, shotFromCrossbow)) {
            return mainHand;
        }
        ItemStack offHand = shooter.m_21206_();
        return isLaunchWeapon(offHand, shotFromCrossbow) ? offHand : ItemStack.f_41583_;
    }

    private static boolean isLaunchWeapon(ItemStack stack, boolean shotFromCrossbow) {
        return shotFromCrossbow ? stack.m_41720_() instanceof CrossbowItem : stack.m_41720_() instanceof BowItem;
    }

}
