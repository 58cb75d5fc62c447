/*
 * Declares the mod's status effects on a deferred register under the turtlecore namespace, and
 * wires them to the rest of the mod in three steps. register attaches the register to the event
 * bus only when the STATUS_EFFECTS module is enabled, and the two setup methods then reach the
 * created effects through their registry objects. Three fire types are built once as static
 * constants and shared: each fire effect holds its type, and registerFireTypes publishes that same
 * instance with its effect and block. Three effects raise attributes whose per-level amount comes
 * from the common config.
 */
package net.albevia.turtlecore.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.combat.CoreDamageSources;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.effect.custom.AttributeBoostEffect;
import net.albevia.turtlecore.effect.custom.BleedEffect;
import net.albevia.turtlecore.effect.custom.ChilledEffect;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.custom.FrozenEffect;
import net.albevia.turtlecore.effect.custom.LifeStealEffect;
import net.albevia.turtlecore.effect.custom.LuminousEffect;
import net.albevia.turtlecore.effect.custom.MagicResistanceEffect;
import net.albevia.turtlecore.effect.custom.RootedEffect;
import net.albevia.turtlecore.effect.custom.SleepEffect;
import net.albevia.turtlecore.effect.custom.StunnedEffect;
import net.albevia.turtlecore.effect.util.fire.FireType;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/**
 * Status effects, attached while STATUS_EFFECTS is enabled. The three built-in fire types are
 * fixed here so each fire effect is built with its type; registerFireTypes publishes them.
 */
public class CoreEffects {
    /**
     * The namespace here matches the one used by the fire type ids below.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "turtlecore");

    /**
     * The fire types are constants, not registry entries, so they exist before the effects are
     * created and can be passed into each FireEffect supplier.
     */
    private static final FireType FIRE_TYPE = new FireType(new ResourceLocation("turtlecore", "fire"),
            CoreDamageSources.FIRE_DAMAGE, FireType.DamageScaling.linear(1.0F, 1.0F), true, false, 1.0F, 0,
            FireType.Visuals.of("minecraft", "fire"), null, 0, 20);
    private static final FireType SOUL_FIRE_TYPE = new FireType(new ResourceLocation("turtlecore", "soul_fire"),
            CoreDamageSources.SOUL_FIRE_DAMAGE, FireType.DamageScaling.linear(2.0F, 1.0F), true, false, 1.0F, 1,
            FireType.Visuals.of("minecraft", "soul_fire"), null, 0, 20);
    /** Holy fire is not put out by water and burns the undead twice as hard. */
    private static final FireType HOLY_FIRE_TYPE = new FireType(new ResourceLocation("turtlecore", "holy_fire"),
            CoreDamageSources.HOLY_FIRE_DAMAGE, FireType.DamageScaling.linear(2.0F, 1.0F), false, false, 2.0F, 2,
            FireType.Visuals.of("turtlecore", "holy_fire"), null, 0, 20);

    /**
     * Each supplier runs only when the register fires, so no effect object is created while this
     * class loads.
     */
    public static final RegistryObject<MobEffect> BLEEDING = EFFECTS.register("bleeding",
            () -> new BleedEffect(MobEffectCategory.HARMFUL, 0x8A0303));
    public static final RegistryObject<MobEffect> CHILLED = EFFECTS.register("chilled",
            () -> new ChilledEffect(MobEffectCategory.HARMFUL, 0xA5E3FF));
    /**
     * These entries are typed as FireEffect rather than MobEffect so that they can be passed to
     * FireTypeRegistry.registerEffect with their type.
     */
    public static final RegistryObject<FireEffect> FIRE = EFFECTS.register("fire",
            () -> new FireEffect(MobEffectCategory.HARMFUL, 0xFF6A00, FIRE_TYPE));
    public static final RegistryObject<FireEffect> SOUL_FIRE = EFFECTS.register("soul_fire",
            () -> new FireEffect(MobEffectCategory.HARMFUL, 0x3FD8E0, SOUL_FIRE_TYPE));
    public static final RegistryObject<FireEffect> HOLY_FIRE = EFFECTS.register("holy_fire",
            () -> new FireEffect(MobEffectCategory.HARMFUL, 0xFFE27A, HOLY_FIRE_TYPE));
    public static final RegistryObject<MobEffect> FROZEN = EFFECTS.register("frozen",
            () -> new FrozenEffect(MobEffectCategory.HARMFUL, 0x56B3FF));
    public static final RegistryObject<MobEffect> LUMINOUS = EFFECTS.register("luminous",
            () -> new LuminousEffect(MobEffectCategory.NEUTRAL, 0xFFF4B0));
    public static final RegistryObject<MobEffect> SLEEP = EFFECTS.register("sleep",
            () -> new SleepEffect(MobEffectCategory.HARMFUL, 0x6A5ACD));
    public static final RegistryObject<MobEffect> STUNNED = EFFECTS.register("stunned",
            () -> new StunnedEffect(MobEffectCategory.HARMFUL, 0xFFD34D));
    public static final RegistryObject<MobEffect> ROOTED = EFFECTS.register("rooted",
            () -> new RootedEffect(MobEffectCategory.HARMFUL, 0x5C4033));
    public static final RegistryObject<MagicResistanceEffect> MAGIC_RESISTANCE = EFFECTS.register("magic_resistance",
            MagicResistanceEffect::new);
    public static final RegistryObject<LifeStealEffect> LIFE_STEAL = EFFECTS.register("life_steal",
            LifeStealEffect::new);
    /**
     * The per-level amount is passed as a config getter, so the value is read when it is used, not
     * fixed when the effect is built.
     */
    public static final RegistryObject<AttributeBoostEffect> CRITICAL_CHANCE = EFFECTS.register("critical_chance",
            () -> new AttributeBoostEffect(0xFF8C1A, "critical_chance", TurtleCommonConfig.CRITICAL_CHANCE_PER_LEVEL::get,
                    CoreAttributes.PHYSICAL_CRITICAL_CHANCE, CoreAttributes.MAGIC_CRITICAL_CHANCE));
    public static final RegistryObject<AttributeBoostEffect> RANGED_POWER = EFFECTS.register("ranged_power",
            () -> new AttributeBoostEffect(0x8FBF3F, "ranged_power", TurtleCommonConfig.RANGED_POWER_PER_LEVEL::get,
                    CoreAttributes.RANGED_DAMAGE));
    public static final RegistryObject<AttributeBoostEffect> DODGE = EFFECTS.register("dodge",
            () -> new AttributeBoostEffect(0xC8F0FF, "dodge", TurtleCommonConfig.DODGE_PER_LEVEL::get,
                    CoreAttributes.DODGE_CHANCE));

    public static void register(IEventBus eventBus) {
        // When the module is off, the register is never attached, so none of these entries are
        // created and their registry objects hold no effect.
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            EFFECTS.register(eventBus);
        }
    }

    /**
     * Attributes register after mob effects, so the effects that raise one get their modifiers
     * here, once, during common setup.
     */
    public static void attachAttributeModifiers() {
        // Each call uses get(), so this has to run after registration has filled these registry
        // objects.
        MAGIC_RESISTANCE.get().attachAttributeModifiers();
        LIFE_STEAL.get().attachAttributeModifiers();
        CRITICAL_CHANCE.get().attachAttributeModifiers();
        RANGED_POWER.get().attachAttributeModifiers();
        DODGE.get().attachAttributeModifiers();
    }

    /**
     * Publishes turtlecore:fire (the default), soul_fire and holy_fire with their effects and the
     * fire blocks that set them on contact. Runs once, during common setup.
     */
    public static void registerFireTypes() {
        // Each type is registered before it is linked to its effect and block, and the same
        // instances the effects were built with are passed in.
        FireTypeRegistry.register(FIRE_TYPE);
        FireTypeRegistry.register(SOUL_FIRE_TYPE);
        FireTypeRegistry.register(HOLY_FIRE_TYPE);
        FireTypeRegistry.registerEffect(FIRE_TYPE, FIRE);
        FireTypeRegistry.registerEffect(SOUL_FIRE_TYPE, SOUL_FIRE);
        FireTypeRegistry.registerEffect(HOLY_FIRE_TYPE, HOLY_FIRE);
        // The plain fire type is the one set as the default.
        FireTypeRegistry.setDefaultFireType(FIRE_TYPE);
        // The blocks are handed over as suppliers, so they are looked up only when used; the holy
        // fire block is passed as its own registry object.
        FireTypeRegistry.registerBlock(FIRE_TYPE, () -> Blocks.f_50083_);
        FireTypeRegistry.registerBlock(SOUL_FIRE_TYPE, () -> Blocks.f_50084_);
        FireTypeRegistry.registerBlock(HOLY_FIRE_TYPE, CoreBlocks.HOLY_FIRE);
    }
}
