/*
 * Fire-aspect variants, each bound to one FireType, that apply that type's FireEffect to a hit
 * target for 80 ticks per level with amplifier level minus one. applyStrongestFireAspect weighs
 * the f_44981_ enchantment, mapped to the registry's default fire effect, against every
 * FireTypeAspectEnchantment on a weapon. It applies only the strongest, as ranked by
 * FireEffect.compareStrength for that target.
 */
package net.albevia.turtlecore.enchantment;

import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.FireAspectEnchantment;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.util.fire.FireType;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;

import org.jetbrains.annotations.Nullable;

public class FireTypeAspectEnchantment extends FireAspectEnchantment {
    /**
     * 4 times 20 ticks, so level 2 burns for 160 ticks.
     */
    private static final int FIRE_DURATION_PER_LEVEL_TICKS = 4 * 20;

    private final FireType fireType;

    public FireTypeAspectEnchantment(Rarity rarity, FireType fireType, EquipmentSlot... slots) {
        super(rarity, slots);
        this.fireType = Objects.requireNonNull(fireType);
    }

    @Override
    protected boolean m_5975_(Enchantment other) {
        // Besides the superclass rule, refuses to combine with f_44981_ and with any other
        // FireTypeAspectEnchantment.
        return super.m_5975_(other) && other != Enchantments.f_44981_ && !(other instanceof FireTypeAspectEnchantment);
    }

    public FireType getFireType() {
        return fireType;
    }

    public boolean apply(LivingEntity target, ItemStack weapon, @Nullable Entity source) {
        int level = weapon.getEnchantmentLevel(this);
        // Returns false without applying anything on the client or when the weapon lacks this
        // enchantment; true means the effect was applied.
        if (target.m_9236_().m_5776_() || level <= 0) {
            return false;
        }

        // Level 3 gives 240 ticks at amplifier 2.
        FireEffect.apply(target, FireTypeRegistry.getEffect(this.fireType), FIRE_DURATION_PER_LEVEL_TICKS * level, level - 1, source);
        return true;
    }

    public static boolean applyStrongestFireAspect(LivingEntity target, ItemStack weapon, @Nullable Entity source) {
        if (target.m_9236_().m_5776_()) {
            return false;
        }

        FireEffect best = null;
        // An f_44981_ level seeds the comparison with the default fire effect; without it best
        // stays null and the first typed enchantment found wins unconditionally.
        int bestLevel = weapon.getEnchantmentLevel(Enchantments.f_44981_);
        if (bestLevel > 0) {
            best = FireTypeRegistry.getDefaultFireEffect();
        }

        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(weapon).entrySet()) {
            if (!(entry.getKey() instanceof FireTypeAspectEnchantment fireAspect) || entry.getValue() <= 0) {
                continue;
            }

            FireEffect candidate = FireTypeRegistry.getEffect(fireAspect.getFireType());
            int candidateLevel = entry.getValue();
            // A candidate replaces the current best only when strictly stronger, so on a tie the
            // earlier choice is kept.
            if (best == null || candidate.compareStrength(target, candidateLevel - 1, best, bestLevel - 1) > 0) {
                best = candidate;
                bestLevel = candidateLevel;
            }
        }

        // No fire enchantment of either kind was found on the weapon.
        if (best == null) {
            return false;
        }

        FireEffect.apply(target, best, FIRE_DURATION_PER_LEVEL_TICKS * bestLevel, bestLevel - 1, source);
        return true;
    }
}
