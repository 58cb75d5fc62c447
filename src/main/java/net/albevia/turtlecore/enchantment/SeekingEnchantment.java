package net.albevia.turtlecore.enchantment;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.entity.weapons.AbstractThrowableWeapon;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.SpellScheduler;

import org.jetbrains.annotations.Nullable;

/**
 * Launched arrows and thrown weapons curve toward a target: the shooter's lock-on target when
 * there is one, else the nearest non-allied living entity ahead. Each level widens the search
 * and tightens the turn.
 */
@CoreFeature(CoreModule.ENCHANTMENTS)
public class SeekingEnchantment extends Enchantment {
    private static final int MAX_SEEK_TICKS = 100;
    /** Only entities within about 60 degrees of the flight direction are picked up. */
    private static final double MIN_FORWARD_DOT = 0.5D;

    public SeekingEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6183_(int level) {
        // Level 1 gives 15, level 3 gives 35.
        return 5 + level * 10;
    }

    @Override
    public int m_6175_(int level) {
        return this.m_6183_(level) + 30;
    }

    @Override
    public int m_6586_() {
        return 3;
    }

    /**
     * Steers the projectile once a tick until it lands, is removed or has flown 100 ticks. Level
     * 0, client levels and projectiles without a living owner are left alone.
     */
    public void startSeeking(AbstractArrow projectile, int level) {
        if (level <= 0 || projectile == null || !(projectile.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (!(projectile.m_19749_() instanceof LivingEntity shooter)) return;
        double searchRadius = 4.0D + 2.0D * level;
        double turnRate = Math.min(1.0D, 0.15D * level);
        LivingEntity[] target = {null};
        int[] age = {0};
        SpellScheduler.repeatWhile(serverLevel, 1L, 1, () -> {
            if (projectile.m_213877_() || projectile.m_9236_() != serverLevel || age[0]++ >= MAX_SEEK_TICKS) return false;
            if (projectile instanceof AbstractThrowableWeapon weapon && (weapon.hasHitBlock() || weapon.isReturning())) {
                return false;
            }
            Vec3 motion = projectile.m_20184_();
            double speed = motion.m_82553_();
            // A stuck arrow has no motion left to steer.
            if (speed < 0.1D) return false;
            if (!isValidTarget(shooter, target[0], serverLevel)) {
                target[0] = findTarget(shooter, projectile, motion.m_82541_(), searchRadius, serverLevel);
            }
            if (target[0] == null) return true;
            Vec3 offset = target[0].m_20182_().m_82520_(0.0D, target[0].m_20206_() * 0.5D, 0.0D)
                    .m_82546_(projectile.m_20182_());
            Vec3 aim = offset.m_82541_();
            // Within two ticks of flight the projectile turns straight at the target, so a fast
            // shot cannot circle it.
            double turn = offset.m_82553_() <= speed * 2.0D ? 1.0D : turnRate;
            Vec3 heading = motion.m_82541_().m_82490_(1.0D - turn).m_82549_(aim.m_82490_(turn));
            if (heading.m_82556_() < 1.0E-6D) return true;
            projectile.m_20256_(heading.m_82541_().m_82490_(speed));
            projectile.f_19812_ = true;
            return true;
        });
    }

    @Nullable
    private static LivingEntity findTarget(LivingEntity shooter, AbstractArrow projectile, Vec3 direction,
                                           double radius, ServerLevel level) {
        if (shooter instanceof Player player && CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
            LivingEntity locked = Targeting.getLockedTarget(player);
            if (isValidTarget(shooter, locked, level)) return locked;
        }
        Vec3 origin = projectile.m_20182_();
        return level.m_6443_(LivingEntity.class, new AABB(origin, origin).m_82400_(radius), candidate ->
                        isValidTarget(shooter, candidate, level)
                                && candidate.m_20182_().m_82554_(origin) <= radius
                                && candidate.m_20182_().m_82546_(origin).m_82541_().m_82526_(direction) >= MIN_FORWARD_DOT)
                .stream()
                .min(Comparator.comparingDouble((Entity candidate) -> candidate.m_20182_().m_82557_(origin)))
                .orElse(null);
    }

    private static boolean isValidTarget(LivingEntity shooter, @Nullable LivingEntity target, ServerLevel level) {
        return target != null && target != shooter && target.m_6084_() && target.m_9236_() == level
                && !target.m_5833_() && !Parties.isAlly(shooter, target);
    }
}
