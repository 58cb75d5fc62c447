/*
 * Declares ranged attributes through one deferred register. Each constant's supplier goes through
 * create, and register hooks the register to the mod bus only when the ATTRIBUTES module is on.
 * With the module off, the RegistryObjects stay unresolved.
 */
package net.albevia.turtlecore.attribute;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Combat and spell attributes, attached while ATTRIBUTES is enabled; TurtleCore adds every one to
 * every living entity type. Chances and resistances are percentages, the *_amp, critical damage,
 * healing and cooldown values are multipliers, the rest flat amounts.
 */
public class CoreAttributes {
    /**
     * Entries are registered under the turtlecore namespace, so dodge_chance becomes
     * turtlecore:dodge_chance.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "turtlecore");

    /**
     * The arguments are name, default, minimum and maximum; a RangedAttribute clamps its values
     * into the minimum–maximum range.
     */
    public static final RegistryObject<Attribute> ARMOR_PENETRATION = create("armor_penetration", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> COOLDOWN_REDUCTION = create("cooldown_reduction", 1.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> DAMAGE_RESISTANCE = create("damage_resistance", 0.0D, 0.0D, 100.0D);
    public static final RegistryObject<Attribute> DODGE_CHANCE = create("dodge_chance", 0.0D, 0.0D, 100.0D);
    public static final RegistryObject<Attribute> ELEMENTAL_AMP = create("elemental_amp", 1.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> ELEMENTAL_POWER = create("elemental_power", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> HEALING_EFFECTIVENESS = create("healing_effectiveness", 1.0D, 0.0D, 1024.0D);
    /**
     * Unlike dodge_chance and the critical chances, this one is capped at 1.0 and starts at that
     * cap.
     */
    public static final RegistryObject<Attribute> HIT_CHANCE = create("hit_chance", 1.0D, 0.0D, 1.0D);
    public static final RegistryObject<Attribute> LIFE_STEAL = create("life_steal", 0.0D, 0.0D, 100.0D);
    public static final RegistryObject<Attribute> MAGIC_AMP = create("magic_amp", 1.0D, 0.0D, 1024.0D);
    /** Critical chances may pass 100; each point above adds 0.1 to the critical multiplier. */
    public static final RegistryObject<Attribute> MAGIC_CRITICAL_CHANCE = create("magic_critical_chance", 0.0D, 0.0D, 1024.0D);
    /**
     * Both critical damage values start at 1.5, with 0 as the minimum.
     */
    public static final RegistryObject<Attribute> MAGIC_CRITICAL_DAMAGE = create("magic_critical_damage", 1.5D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> MAGIC_RESISTANCE = create("magic_resistance", 0.0D, 0.0D, 100.0D);
    public static final RegistryObject<Attribute> PHYSICAL_CRITICAL_CHANCE = create("physical_critical_chance", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> PHYSICAL_CRITICAL_DAMAGE = create("physical_critical_damage", 1.5D, 0.0D, 1024.0D);
    /**
     * The lowest allowed size is 0.1 rather than 0, and the highest is 16.
     */
    public static final RegistryObject<Attribute> PLAYER_SIZE = create("player_size", 1.0D, 0.1D, 16.0D);
    public static final RegistryObject<Attribute> RANGED_DAMAGE = create("ranged_damage", 0.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> SPELL_REAP = create("spell_reap", 0.0D, 0.0D, 100.0D);

    /**
     * The supplier is lazy, so the attribute is only built when the register fires. Its
     * translation key is attribute.name.turtlecore plus the name, e.g.
     * attribute.name.turtlecore.life_steal.
     */
    private static RegistryObject<Attribute> create(String name, double defaultValue, double min, double max) {
        // Synced so the client shows the values in tooltips and screens.
        return ATTRIBUTES.register(name, () -> new RangedAttribute("attribute.name.turtlecore." + name,
                defaultValue, min, max).m_22084_(true));
    }

    public static void register(IEventBus eventBus) {
        // Skipping this leaves every constant unregistered, and TurtleCore's attribute handler
        // checks the same module before reading them.
        if (CoreModules.isCommonEnabled(CoreModule.ATTRIBUTES)) {
            ATTRIBUTES.register(eventBus);
        }
    }
}
