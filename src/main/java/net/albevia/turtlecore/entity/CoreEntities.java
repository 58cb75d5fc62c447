/*
 * Declares the mod's seven entity types across three deferred registers, all under the
 * "turtlecore" namespace. Each register is attached to the event bus only when its own module is
 * enabled: the spell projectile, emitter and beam with SPELLS, the two throwable weapons with
 * WEAPONS, and the two ability entities with DEVELOPER_TOOLS. Every type is built lazily by the
 * same builder chain, given its constructor reference and the miscellaneous mob category. The
 * groups differ only in the numbers passed along the chain.
 */
package net.albevia.turtlecore.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.entity.abilities.SanctuaryDomeEntity;
import net.albevia.turtlecore.entity.abilities.UnleashFuryEntity;
import net.albevia.turtlecore.entity.spell.SpellBeamEntity;
import net.albevia.turtlecore.entity.spell.SpellEmitterEntity;
import net.albevia.turtlecore.entity.spell.SpellProjectileEntity;
import net.albevia.turtlecore.entity.weapons.ThrowableDagger;
import net.albevia.turtlecore.entity.weapons.ThrowableHandaxe;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

/** Entity types in three registers, attached for SPELLS, WEAPONS and DEVELOPER_TOOLS. */
public class CoreEntities {
    /**
     * Three registers share one namespace so that each module group can be switched on or off on
     * its own. The split decides which types exist, not the namespace.
     */
    public static final DeferredRegister<EntityType<?>> SPELL_ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "turtlecore");
    public static final DeferredRegister<EntityType<?>> WEAPON_ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "turtlecore");
    public static final DeferredRegister<EntityType<?>> DEBUG_ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "turtlecore");

    /**
     * The spell projectile passes 0.25 where the emitter and beam pass 0.5. All three spell
     * entities share the following 8 and 10 values.
     */
    public static final RegistryObject<EntityType<SpellProjectileEntity>> SPELL_PROJECTILE = SPELL_ENTITIES.register(
            "spell_projectile", () -> EntityType.Builder.<SpellProjectileEntity>m_20704_(SpellProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(10).m_20712_("spell_projectile"));
    public static final RegistryObject<EntityType<SpellEmitterEntity>> SPELL_EMITTER = SPELL_ENTITIES.register(
            "spell_emitter", () -> EntityType.Builder.<SpellEmitterEntity>m_20704_(SpellEmitterEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(10).m_20712_("spell_emitter"));
    public static final RegistryObject<EntityType<SpellBeamEntity>> SPELL_BEAM = SPELL_ENTITIES.register(
            "spell_beam", () -> EntityType.Builder.<SpellBeamEntity>m_20704_(SpellBeamEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(10).m_20712_("spell_beam"));

    /**
     * Both throwables pass 4 and 20 where the spell entities pass 8 and 10. Each class needs a
     * constructor taking the entity type and level for its method reference to fit the builder.
     */
    public static final RegistryObject<EntityType<ThrowableDagger>> THROWABLE_DAGGER = WEAPON_ENTITIES.register(
            "throwable_dagger", () -> EntityType.Builder.<ThrowableDagger>m_20704_(ThrowableDagger::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20).m_20712_("throwable_dagger"));
    public static final RegistryObject<EntityType<ThrowableHandaxe>> THROWABLE_HANDAXE = WEAPON_ENTITIES.register(
            "throwable_handaxe", () -> EntityType.Builder.<ThrowableHandaxe>m_20704_(ThrowableHandaxe::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20).m_20712_("throwable_handaxe"));

    /**
     * The two ability entities skip the third builder call that every other entry makes, so that
     * setting keeps the builder's default.
     */
    public static final RegistryObject<EntityType<UnleashFuryEntity>> UNLEASH_FURY = DEBUG_ENTITIES.register(
            "unleash_fury", () -> EntityType.Builder.<UnleashFuryEntity>m_20704_(UnleashFuryEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(8).m_20712_("unleash_fury"));
    public static final RegistryObject<EntityType<SanctuaryDomeEntity>> SANCTUARY_DOME = DEBUG_ENTITIES.register(
            "sanctuary_dome", () -> EntityType.Builder.<SanctuaryDomeEntity>m_20704_(SanctuaryDomeEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(8).m_20712_("sanctuary_dome"));

    /**
     * Each module flag is checked independently, so any combination of the three groups can be
     * present. A disabled group's RegistryObjects never become present.
     */
    public static void register(IEventBus eventBus) {
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            SPELL_ENTITIES.register(eventBus);
        }
        if (CoreModules.isCommonEnabled(CoreModule.WEAPONS)) {
            WEAPON_ENTITIES.register(eventBus);
        }
        if (CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            DEBUG_ENTITIES.register(eventBus);
        }
    }
}
