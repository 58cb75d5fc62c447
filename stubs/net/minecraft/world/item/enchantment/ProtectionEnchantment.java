// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gives no damage protection, unlike the game, where each type reduces matching damage; its costs
 * are also the base ones.
 */
public class ProtectionEnchantment extends Enchantment {
    public final Type f_45124_;

    public ProtectionEnchantment(Rarity rarity, Type type, EquipmentSlot... slots) {
        super(rarity, EnchantmentCategory.ARMOR, slots);
        this.f_45124_ = type;
    }

    @Override public int m_6586_() { return 4; }

    @Override protected boolean m_5975_(Enchantment other) {
        if (other instanceof ProtectionEnchantment protection) {
            return f_45124_ != protection.f_45124_ && (f_45124_ == Type.FALL || protection.f_45124_ == Type.FALL);
        }
        return super.m_5975_(other);
    }

    public static int m_45138_(LivingEntity entity, int duration) {
        int level = EnchantmentHelper.m_44836_(Enchantments.FIRE_PROTECTION, entity);
        return level > 0 ? duration - (int) Math.floor(duration * level * 0.15F) : duration;
    }

    public enum Type { ALL, FIRE, FALL, EXPLOSION, PROJECTILE }
}
