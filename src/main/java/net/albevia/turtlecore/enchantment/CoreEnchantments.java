/*
 * Declares the mod's five enchantments in one deferred register under the "turtlecore" namespace.
 * The register is attached to the event bus only when the ENCHANTMENTS module is enabled for
 * common code. Each entry is built by a supplier, so no enchantment object is created until the
 * register runs on the bus.
 */
package net.albevia.turtlecore.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/** Enchantments, attached while ENCHANTMENTS is enabled. */
public class CoreEnchantments {
    /**
     * Holds every entry below. If register is never called with a bus, none of them reach the game
     * registry and their RegistryObjects never become present.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "turtlecore");

    public static final RegistryObject<Enchantment> BARRAGE = ENCHANTMENTS.register("barrage",
            () -> new BarrageEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, EquipmentSlot.MAINHAND));
    /**
     * Parry may sit on any breakable item and counts from either hand, unlike the single-hand
     * entries.
     */
    public static final RegistryObject<Enchantment> PARRY = ENCHANTMENTS.register("parry",
            () -> new ParryEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE,
                    EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND));
    /**
     * This is the only entry built from a no-argument constructor, so no rarity, category or slots
     * are passed here.
     */
    public static final RegistryObject<Enchantment> MAGIC_PROTECTION = ENCHANTMENTS.register("magic_protection",
            MagicProtectionEnchantment::new);
    public static final RegistryObject<Enchantment> SEEKING = ENCHANTMENTS.register("seeking",
            () -> new SeekingEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, EquipmentSlot.MAINHAND));
    public static final RegistryObject<Enchantment> RUPTURE = ENCHANTMENTS.register("rupture",
            () -> new RuptureEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, EquipmentSlot.MAINHAND));

    public static void register(IEventBus eventBus) {
        // The module flag is read only at the moment this method is called.
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            ENCHANTMENTS.register(eventBus);
        }
    }
}
