package net.albevia.turtlecore.enchantment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.albevia.turtlecore.effect.custom.BleedEffect;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Weapons that open wounds: each melee or thrown hit makes the target bleed, one stack more per
 * hit, lasting longer at higher levels.
 */
@CoreFeature(CoreModule.ENCHANTMENTS)
public class RuptureEnchantment extends Enchantment {
    private static final int BASE_DURATION_TICKS = 60;
    private static final int DURATION_PER_LEVEL_TICKS = 20;

    public RuptureEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6183_(int level) {
        return 10 + (level - 1) * 10;
    }

    @Override
    public int m_6175_(int level) {
        return this.m_6183_(level) + 30;
    }

    @Override
    public int m_6586_() {
        return 3;
    }

    @Override
    public void m_7677_(LivingEntity attacker, Entity target, int level) {
        applyRupture(attacker, target, level);
    }

    /**
     * Level 1 bleeds for 80 ticks, level 3 for 120. Needs STATUS_EFFECTS for the bleeding effect;
     * level 0, client levels and non-living targets do nothing.
     */
    public static boolean applyRupture(Entity attacker, Entity target, int level) {
        if (level <= 0 || !(target instanceof LivingEntity living) || living.m_9236_().m_5776_()
                || !CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return false;
        return BleedEffect.applyOrAmplifyBleed(living, BASE_DURATION_TICKS + DURATION_PER_LEVEL_TICKS * level,
                0, attacker);
    }
}
