/*
 * Declares the mod's items on two deferred registers and attaches each register to the mod bus
 * only while its module is enabled. Three private helpers build the repeated spell, system and
 * light entries, so every debug item lands on DEBUG_ITEMS. Each item is built lazily by its
 * supplier when the register fires, not when the class loads.
 */
package net.albevia.turtlecore.item;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.item.debug.DebugDynamicLightItem;
import net.albevia.turtlecore.item.debug.DebugSpellItem;
import net.albevia.turtlecore.item.debug.DebugSystemItem;
import net.albevia.turtlecore.item.weapon.ThrowableWeaponItem;
import net.albevia.turtlecore.item.weapon.TwoHandedWeaponItem;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.spell.SpellType;

/**
 * The holy fire block item (STATUS_EFFECTS) and the debug items (DEVELOPER_TOOLS) live in two
 * registers, each attached only while its module is enabled.
 */
public class CoreItems {
    /**
     * Both registers share the "turtlecore" namespace, so every entry name across the two must be
     * unique.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "turtlecore");
    /**
     * Static fields initialise in textual order, so this register must stay above the first field
     * that calls spell, system or light. Otherwise those calls would see null.
     */
    public static final DeferredRegister<Item> DEBUG_ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "turtlecore");

    /**
     * Being a supplier, it fetches the holy fire block only when the register fires, after the
     * block registry has filled that entry.
     */
    public static final RegistryObject<Item> HOLY_FIRE = ITEMS.register("holy_fire",
            () -> new BlockItem(CoreBlocks.HOLY_FIRE.get(), new Item.Properties()));

    /**
     * The debug throwable and two-handed weapons use the wood tier and point at textures under
     * item/.
     */
    public static final RegistryObject<Item> DEBUG_WOODEN_DAGGER = DEBUG_ITEMS.register("debug_wooden_dagger",
            () -> new ThrowableWeaponItem(ThrowableWeaponItem.Type.DAGGER, Tiers.WOOD, 2, -1.8F,
                    new ResourceLocation("turtlecore", "item/wooden_dagger"), new Item.Properties()));
    public static final RegistryObject<Item> DEBUG_WOODEN_HANDAXE = DEBUG_ITEMS.register("debug_wooden_handaxe",
            () -> new ThrowableWeaponItem(ThrowableWeaponItem.Type.HANDAXE, Tiers.WOOD, 4, -2.8F,
                    new ResourceLocation("turtlecore", "item/wooden_handaxe"), new Item.Properties()));
    public static final RegistryObject<Item> DEBUG_WOODEN_GREATSWORD = DEBUG_ITEMS.register("debug_wooden_greatsword",
            () -> new TwoHandedWeaponItem(Tiers.WOOD, 6, -3.2F, new Item.Properties()));

    /**
     * The ten spell items follow SpellType one for one through the spell helper.
     */
    public static final RegistryObject<Item> DEBUG_PROJECTILE_SPELL = spell(SpellType.PROJECTILE);
    public static final RegistryObject<Item> DEBUG_ARROW_SPELL = spell(SpellType.ARROW);
    public static final RegistryObject<Item> DEBUG_BEAM_SPELL = spell(SpellType.BEAM);
    public static final RegistryObject<Item> DEBUG_BUFF_SPELL = spell(SpellType.BUFF);
    public static final RegistryObject<Item> DEBUG_CIRCLE_SPELL = spell(SpellType.CIRCLE);
    public static final RegistryObject<Item> DEBUG_CONE_SPELL = spell(SpellType.CONE);
    public static final RegistryObject<Item> DEBUG_SHIELD_SPELL = spell(SpellType.SHIELD);
    public static final RegistryObject<Item> DEBUG_TRAP_SPELL = spell(SpellType.TRAP);
    public static final RegistryObject<Item> DEBUG_WALL_SPELL = spell(SpellType.WALL);
    public static final RegistryObject<Item> DEBUG_PULSE_SPELL = spell(SpellType.PULSE);

    /**
     * Entries with Action.NONE carry only their description.
     */
    public static final RegistryObject<Item> DEBUG_COLORED_GLINT = system("debug_colored_glint",
            DebugSystemItem.Action.NONE, "Renders a colored enchantment glint");
    public static final RegistryObject<Item> DEBUG_TRANSITION_GLINT = system("debug_transition_glint",
            DebugSystemItem.Action.NONE, "Renders a glint that shifts between two colors");
    public static final RegistryObject<Item> DEBUG_ENERGY_PROJECTION = system("debug_energy_projection",
            DebugSystemItem.Action.NONE, "Renders with an energy tint");
    public static final RegistryObject<Item> DEBUG_OUTLINE = system("debug_outline",
            DebugSystemItem.Action.NONE, "Renders a glowing outline");
    public static final RegistryObject<Item> DEBUG_OUTLINE_THROUGH = system("debug_outline_through",
            DebugSystemItem.Action.NONE, "Renders an outline visible through objects");
    public static final RegistryObject<Item> DEBUG_OUTLINE_LAYERS = system("debug_outline_layers",
            DebugSystemItem.Action.NONE, "Renders layered outlines");
    public static final RegistryObject<Item> DEBUG_OUTLINE_REGION = system("debug_outline_region",
            DebugSystemItem.Action.NONE, "Renders an outline on part of the item");
    public static final RegistryObject<Item> DEBUG_OUTLINE_TRANSITION = system("debug_outline_transition",
            DebugSystemItem.Action.NONE, "Renders an outline that changes shape");
    public static final RegistryObject<Item> DEBUG_ITEM_ANIMATION = system("debug_item_animation",
            DebugSystemItem.Action.NONE, "Plays the debug item animation while held");
    /**
     * The afterimage and luminous entries pass a specific action instead of NONE.
     */
    public static final RegistryObject<Item> DEBUG_AFTERIMAGE = system("debug_afterimage",
            DebugSystemItem.Action.AFTERIMAGE, "Afterimage");
    public static final RegistryObject<Item> DEBUG_LUMINOUS_FULL = system("debug_luminous_full",
            DebugSystemItem.Action.LUMINOUS_FULL, "Luminous: full body");
    public static final RegistryObject<Item> DEBUG_LUMINOUS_RISING = system("debug_luminous_rising",
            DebugSystemItem.Action.LUMINOUS_RISING, "Luminous: rising");
    public static final RegistryObject<Item> DEBUG_LUMINOUS_GRADIENT = system("debug_luminous_gradient",
            DebugSystemItem.Action.LUMINOUS_GRADIENT, "Luminous: gradient");
    public static final RegistryObject<Item> DEBUG_LUMINOUS_FLICKER = system("debug_luminous_flicker",
            DebugSystemItem.Action.LUMINOUS_FLICKER, "Luminous: flicker");
    public static final RegistryObject<Item> DEBUG_LUMINOUS_VISIBLE = system("debug_luminous_visible",
            DebugSystemItem.Action.LUMINOUS_VISIBLE, "Luminous: visible only");
    public static final RegistryObject<Item> DEBUG_SHADER_OVERLAY = system("debug_shader_overlay",
            DebugSystemItem.Action.NONE, "Tints the screen through a shader while held");
    public static final RegistryObject<Item> DEBUG_TEXTURE_OVERLAY = system("debug_texture_overlay",
            DebugSystemItem.Action.NONE, "Draws a texture over the screen while held");

    /**
     * One dynamic light item per mode. The helper passes no item properties.
     */
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT = light("debug_dynamic_light", DebugDynamicLightItem.Mode.STEADY);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_WATER = light("debug_dynamic_light_water", DebugDynamicLightItem.Mode.WATER_SENSITIVE);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_BREATHING = light("debug_dynamic_light_breathing", DebugDynamicLightItem.Mode.BREATHING);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_FLICKERING = light("debug_dynamic_light_flickering", DebugDynamicLightItem.Mode.FLICKERING);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_CONTROLS = light("debug_dynamic_light_controls", DebugDynamicLightItem.Mode.CONTROLS);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_RED = light("debug_dynamic_light_red", DebugDynamicLightItem.Mode.RED);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_GREEN = light("debug_dynamic_light_green", DebugDynamicLightItem.Mode.GREEN);
    public static final RegistryObject<Item> DEBUG_DYNAMIC_LIGHT_BLUE = light("debug_dynamic_light_blue", DebugDynamicLightItem.Mode.BLUE);

    /**
     * CIRCLE gives "debug_circle_spell". Locale.ROOT keeps the lowercasing the same in every
     * system locale.
     */
    private static RegistryObject<Item> spell(SpellType type) {
        // PROJECTILE gives debug_projectile_spell, matching the spell id DebugSpellItem builds.
        return DEBUG_ITEMS.register("debug_" + type.name().toLowerCase(Locale.ROOT) + "_spell",
                () -> new DebugSpellItem(type, new Item.Properties().m_41487_(1)));
    }

    /**
     * Each system item gets the description text and action given here, plus a fresh properties
     * object.
     */
    private static RegistryObject<Item> system(String name, DebugSystemItem.Action action, String description) {
        return DEBUG_ITEMS.register(name, () -> new DebugSystemItem(action, description, new Item.Properties().m_41487_(1)));
    }

    private static RegistryObject<Item> light(String name, DebugDynamicLightItem.Mode mode) {
        return DEBUG_ITEMS.register(name, () -> new DebugDynamicLightItem(mode));
    }

    /**
     * A register left unattached never fires, so its suppliers never run and its RegistryObjects
     * stay empty. Code using them must check the same module first.
     */
    public static void register(IEventBus eventBus) {
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            ITEMS.register(eventBus);
        }
        if (CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            DEBUG_ITEMS.register(eventBus);
        }
    }
}
