// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public class Enchantments {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static final Enchantment FIRE_PROTECTION = register("fire_protection",
            new ProtectionEnchantment(Enchantment.Rarity.UNCOMMON, ProtectionEnchantment.Type.FIRE, ARMOR));
    public static final Enchantment f_44981_ = register("fire_aspect",
            new FireAspectEnchantment(Enchantment.Rarity.RARE, EquipmentSlot.MAINHAND));
    /**
     * Loyalty and quick charge keep the base cost of one plus ten per level, while the game gives
     * each its own costs.
     */
    public static final Enchantment f_44955_ = register("loyalty", new Enchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT,
            new EquipmentSlot[]{EquipmentSlot.MAINHAND}) {
        @Override public int m_6586_() { return 3; }
    });
    public static final Enchantment QUICK_CHARGE = register("quick_charge", new Enchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW,
            new EquipmentSlot[]{EquipmentSlot.MAINHAND}) {
        @Override public int m_6586_() { return 3; }
    });

    private static Enchantment register(String id, Enchantment enchantment) {
        return BuiltInRegistries.ENCHANTMENT.register(new ResourceLocation(id), enchantment);
    }
}
