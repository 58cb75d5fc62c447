/*
 * An armor enchantment for the four armor slots, up to level 4, that reduces damage CombatHandler
 * classifies as magic and cannot be combined with the protection enchantments other than the FALL
 * type.
 */
package net.albevia.turtlecore.enchantment;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.albevia.turtlecore.combat.CombatHandler;

public final class MagicProtectionEnchantment extends Enchantment {
    public MagicProtectionEnchantment() {
        super(Rarity.UNCOMMON, EnchantmentCategory.ARMOR,
                new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET});
    }

    @Override
    public int m_6183_(int level) {
        // Starts at 1 and adds 11 per level: level 4 gives 34, and m_6175_ adds 11 more for 45.
        return 1 + (level - 1) * 11;
    }

    @Override
    public int m_6175_(int level) {
        return this.m_6183_(level) + 11;
    }

    @Override
    public int m_6586_() {
        return 4;
    }

    @Override
    public int m_7205_(int level, DamageSource source) {
        // Sources in the f_268738_ tag, and sources not classed as magic, earn nothing; others
        // earn 2 per level, so level 3 gives 6.
        if (source.m_269533_(DamageTypeTags.f_268738_) || !CombatHandler.isMagic(source)) {
            return 0;
        }
        return level * 2;
    }

    @Override
    protected boolean m_5975_(Enchantment other) {
        // Only feather falling may be combined with it among the protection enchantments
        if (other instanceof ProtectionEnchantment protection && protection.f_45124_ != ProtectionEnchantment.Type.FALL) {
            return false;
        }
        // Enchantments that are not protection types, and the FALL type, still go through the
        // superclass check.
        return super.m_5975_(other);
    }

}
