/*
 * A shield enchantment with up to two levels, whose two level-based values are fixed at 12 and 32
 * at every level.
 */
package net.albevia.turtlecore.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

import org.jetbrains.annotations.NotNull;

public class ParryEnchantment extends Enchantment {
    public ParryEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot... slots) {
        super(rarity, category, slots);
    }

    @Override
    public int m_6183_(int level) {
        return 12;
    }

    @Override
    public int m_6175_(int level) {
        return 32;
    }

    @Override
    public int m_6586_() {
        return 2;
    }

    @Override
    public boolean canApplyAtEnchantingTable(@NotNull ItemStack stack) {
        // There is no superclass fallback here, so only shields are accepted at the table,
        // whatever category was given to the constructor.
        return stack.m_41720_() instanceof ShieldItem;
    }
}
