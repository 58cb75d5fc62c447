// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    public static int getChargeDuration(ItemStack stack) {
        int quickCharge = EnchantmentHelper.m_44843_(Enchantments.QUICK_CHARGE, stack);
        return quickCharge == 0 ? 25 : 25 - 5 * quickCharge;
    }

    @Override public int m_8105_(ItemStack stack) { return getChargeDuration(stack) + 3; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
