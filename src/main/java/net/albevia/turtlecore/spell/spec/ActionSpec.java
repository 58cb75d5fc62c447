/*
 * Defines the immutable records that describe each kind of spell action, and the JSON codecs that
 * read and write them. Schema builds one object codec per action type, each tagged with a required
 * "type" string. createActionsCodec joins these into one dispatching codec that picks the variant
 * by that key when decoding and by the record's class when encoding. While building, Schema also
 * stores every per-type schema in ACTION_SCHEMAS, which getFieldCodec walks to reach nested field
 * codecs. Record constructors turn null collections into immutable copies and reject out-of-range
 * summon values, and validateRelations adds cross-field rules that is wrapped into each variant
 * codec the dispatcher looks up by name.
 */
package net.albevia.turtlecore.spell.spec;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValidationException;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.SpellManager;

import org.jetbrains.annotations.Nullable;

/**
 * Common type of the action records nested below. Each record is registered as a Variant in
 * Schema.createActionsCodec. A record that implements this interface without a Variant there
 * cannot be encoded: the dispatcher's class lookup throws "Unregistered action class".
 */
public interface ActionSpec {
    /**
     * The supplier delays reading Schema.CODEC until the codec is first used. Initialising this
     * interface therefore does not itself require Schema's static fields to be built at that
     * moment.
     */
    JsonCodec<ActionSpec> CODEC = JsonCodecs.lazy(() -> Schema.CODEC);
    /**
     * Probability in the range 0 to 1 that the action applies. Every action codec in Schema reads
     * it with floatRange(0, 1) and a default of 1.
     */
    float chance();

    /**
     * Checks rules that link two fields of one action, which the per-field ranges in the codecs
     * cannot express. Each failure goes through SpellManager.requireValid with a message prefixed
     * by path, so the message names the offending key. Only the first matching branch of the
     * else-if chain runs. Because the action types are distinct records, at most one rule applies
     * to any action.
     */
    static void validateRelations(ResourceLocation spellId, String path, ActionSpec action) {
        if (action instanceof DamageActionSpec damage) {
            // A non-zero physical fraction is only allowed for MELEE or SPELL damage. The damage
            // codec defaults the fraction to 1 for melee and 0 for every other type, so an omitted
            // key always passes. For example, damage_type "frozen" with physical_fraction 0.5
            // fails here.
            SpellManager.requireValid(damage.physicalFraction() == 0f
                            || damage.damageType() == DamageActionSpec.DamageType.MELEE
                            || damage.damageType() == DamageActionSpec.DamageType.SPELL, spellId,
                    path + ".physical_fraction is supported only for spell or melee damage");
        } else if (action instanceof RevealActionSpec reveal && reveal.revealOres()) {
            // The reveal codec accepts radius up to 128. This tightens the limit to
            // SpellManager.MAX_BLOCK_RADIUS only when ores are revealed, so an entity-only reveal
            // keeps the wider range.
            SpellManager.requireValid(reveal.radius() <= SpellManager.MAX_BLOCK_RADIUS, spellId, path + ".radius exceeds ore reveal radius");
        } else if (action instanceof DashActionSpec dash && dash.mode() == DashActionSpec.DashMode.DIRECTIONAL) {
            // The dash codec allows rush_ticks of 0, which stays valid for INSTANT and
            // TOWARD_ENTITY. Only DIRECTIONAL mode demands at least one rush tick.
            SpellManager.requireValid(dash.rushTicks() >= 1, spellId, path + ".rush_ticks must be positive for directional dash");
        } else if (action instanceof MobTargetActionSpec target) {
            // duration_ticks defaults to 0, which passes for any mode. A positive duration is
            // rejected unless the mode is CLEAR; for example, mode NEAREST with duration_ticks 100
            // fails.
            SpellManager.requireValid(target.durationTicks() == 0 || target.mode() == MobTargetActionSpec.Mode.CLEAR,
                    spellId, path + ".duration_ticks applies only to clear mode");
        }
    }

    /**
     * Resolves the codec of a nested field within an action's schema.
     */
    static JsonCodec<?> getFieldCodec(String action, String... fields) {
        // Reading ACTION_SCHEMAS triggers Schema's static initialisation, which fills the map
        // while CODEC is built, so lookups see every registered type. An unknown action name gives
        // null here. With no field names, null is returned; with field names, the call below
        // throws a NullPointerException.
        JsonCodec<?> codec = Schema.ACTION_SCHEMAS.get(action);
        for (String field : fields) {
            // Each step casts the current codec to JsonSchema and descends one field. A field
            // whose codec is not a JsonSchema (a list or a plain value) fails the cast if another
            // name follows it. For example, ("effects", "defaults", "amplifier") reaches the
            // integer codec for amplifier.
            codec = ((JsonSchema<Object>) codec).getFieldCodec(field);
        }
        // With an empty field list, the result is the whole action schema for that type.
        return codec;
    }


    /**
     * Moves the caster instantly, toward an entity, or along a composed direction,
     * with optional rush damage and knockback.
     */
    record DashActionSpec(
            float chance,
            DashMode mode,
            Map<DashComponent, Float> directionComponents,
            float distance,
            float speed,
            float stoppingDistance,
            int timeoutTicks,
            int rushTicks,
            float rushDamage,
            float rushKnockback,
            boolean obstacleAvoidance,
            boolean cancelOnShift,
            String noTargetMessage,
            String onCancelMessage,
            String onTimeoutMessage
    ) implements ActionSpec {
        /**
         * The codec uses DEFAULT_MODE and DEFAULT_DIRECTION_COMPONENTS directly. createDashCodec
         * writes the numeric and boolean defaults below as literals with the same values, so the
         * two places must change together.
         */
        public static final DashMode DEFAULT_MODE = DashMode.INSTANT;
        /**
         * Used when direction_components is absent: a pure forward dash with weight 1. The map is
         * immutable.
         */
        public static final Map<DashComponent, Float> DEFAULT_DIRECTION_COMPONENTS = Map.of(DashComponent.FORWARD, 1f);
        public static final float DEFAULT_DISTANCE = 1f;
        public static final float DEFAULT_SPEED = 1.5f;
        public static final float DEFAULT_STOPPING_DISTANCE = 2f;
        /**
         * Default timeout in ticks; the codec requires at least 1.
         */
        public static final int DEFAULT_TIMEOUT_TICKS = 60;
        /**
         * Default rush duration. It must stay at 1 or more for DIRECTIONAL dashes, because
         * validateRelations rejects 0 in that mode.
         */
        public static final int DEFAULT_RUSH_TICKS = 16;
        public static final float DEFAULT_RUSH_DAMAGE = 0f;
        public static final float DEFAULT_RUSH_KNOCKBACK = 1.5f;
        public static final boolean DEFAULT_OBSTACLE_AVOIDANCE = true;
        public static final boolean DEFAULT_CANCEL_ON_SHIFT = true;

        /**
         * Null components become an empty map. Anything else is copied with Map.copyOf, which
         * throws on null keys or values and makes later changes to the caller's map invisible to
         * the record.
         */
        public DashActionSpec {
            directionComponents = directionComponents == null ? Map.of() : Map.copyOf(directionComponents);
        }
        /**
         * INSTANT is the default mode. Only DIRECTIONAL is checked by validateRelations, where it
         * requires a positive rush_ticks.
         */
        public enum DashMode { INSTANT, TOWARD_ENTITY, DIRECTIONAL }
        /**
         * Keys of directionComponents. The dash components codec reads them as an enum-keyed
         * dictionary, with each weight between -128 and 128.
         */
        public enum DashComponent { FORWARD, BACKWARD, LEFT, RIGHT, UP, DOWN }
    }

    /**
     * Teleports the caster to various destinations.
     * @param mode         TO_LOOK, RANDOM, or TO_CASTER.
     * @param maxDistance  Maximum teleport distance.
     */
    record TeleportActionSpec(
            float chance,
            TeleportMode mode,
            float maxDistance
    ) implements ActionSpec {
        /**
         * The codec defaults mode to TO_LOOK and maxDistance to 0, within a range of 0 to 128.
         */
        public enum TeleportMode {
            TO_LOOK,
            RANDOM,
            TO_CASTER
        }
    }

    /**
     * Applies a list of MobEffects to the target.
     */
    record EffectsActionSpec(
            float chance,
            EffectDefaults defaults,
            List<EffectEntry> effects
    ) implements ActionSpec {
        /**
         * The effects codec writes its chance default as the literal 1F rather than reading this
         * constant.
         */
        public static final float DEFAULT_CHANCE = 1f;
        /**
         * A null list becomes empty, and any other list is copied immutably. List.copyOf throws on
         * null elements. The codec itself never passes an empty list, because "effects" is read
         * with nonemptyList.
         */
        public EffectsActionSpec {
            effects = effects == null ? List.of() : List.copyOf(effects);
        }

        /**
         * Per-entry settings in which every component may be null. The overrides codec gives each
         * absent key a null default, so only keys present in the JSON are non-null.
         */
        public record EffectOverrides(
                @Nullable Integer durationTicks,
                @Nullable Integer amplifier,
                @Nullable Boolean ambient,
                @Nullable Boolean showParticles,
                @Nullable Boolean showIcon,
                @Nullable Float chance
        ) {}

        /**
         * The defaults codec reads this by enum name, with REPLACE taken from
         * EffectDefaults.DEFAULT.
         */
        public enum StackMode { REPLACE, ADD_AMPLIFIER, ADD_DURATION }

        /**
         * Settings shared by every entry of one effects action. Each key the defaults codec does
         * not find is taken from the matching component of DEFAULT.
         */
        public record EffectDefaults(
                int durationTicks,
                int amplifier,
                boolean ambient,
                boolean showParticles,
                boolean showIcon,
                float chance,
                StackMode stackMode
        ) {
            /**
             * 200 ticks, amplifier 0, not ambient, particles and icon shown, chance 1, REPLACE
             * stacking. The effects codec also uses this whole object when "defaults" is missing.
             */
            public static final EffectDefaults DEFAULT = new EffectDefaults(200, 0, false, true,
                    true, 1f, StackMode.REPLACE);
        }

        /**
         * overrides is null and useEffectColor is false both for a bare id string and for an
         * object that sets neither key. The entry codec writes such entries back as a bare id.
         */
        public record EffectEntry(
                ResourceLocation effectId,
                @Nullable EffectOverrides overrides,
                boolean useEffectColor
        ) {}
    }

    /**
     * Explodes at the impact with configurable power, whether fires are caused, and
     * how the explosion interacts with blocks.
     * @param explosionStrength strength of the explosion
     * @param causesFire        explosion creates fire
     * @param blockInteraction  how the explosion affects blocks
     * @param damageEntities    explosion should damage entities
     * @param affectOwner       whether the caster should also take damage
     */
    record ExplodeActionSpec(
            float chance,
            float explosionStrength,
            boolean causesFire,
            BlockInteraction blockInteraction,
            boolean damageEntities,
            boolean affectOwner
    )implements ActionSpec {
        /**
         * The explode codec defaults blockInteraction to NONE, damageEntities to true, and
         * causesFire and affectOwner to false.
         */
        public enum BlockInteraction { NONE, BREAK, DESTROY }
    }

    /**
     * Ignites the target.
     * @param fireType       Fire type to apply
     * @param durationTicks  Burn duration in ticks
     * @param amplifier      Burn amplifier for ignite effect
     */
    record IgniteActionSpec(
            float chance,
            ResourceLocation fireType,
            int durationTicks,
            int amplifier
    ) implements ActionSpec {}

    /**
     * Pushes the target with a velocity vector composed of a planar force (based on horizontal) and an upward/downward vertical
     * The direction enum indicates the axis used to compute that planar component.
     * @param horizontal planar strength, always treated as positive.
     * @param vertical   vertical strength; positive values launch up, negative push down.
     * @param direction  planar axis to use when applying the force.
     */
    record LaunchActionSpec(
            float chance,
            float horizontal,
            float vertical,
            LaunchDirection direction
    ) implements ActionSpec {
        /**
         * The launch codec defaults direction to AWAY_FROM_CASTER, with horizontal limited to
         * 0–128 and vertical to -128–128.
         */
        public enum LaunchDirection {
            FORWARD,
            AWAY_FROM_CASTER,
            STRAIGHT_UP
        }
    }

    /**
     * Pushes the target with a velocity vector composed of a horizontal force and an upward/downward
     * vertical component derived from the chosen direction.
     *
     * @param strength   planar knockback strength, always treated as positive.
     * @param vertical   vertical strength; positive values launch up, negative push down.
     * @param direction  planar axis to use when applying the knockback.
     */
    record KnockbackActionSpec(
            float chance,
            double strength,
            double vertical,
            KnockbackDirection direction
    ) implements ActionSpec {
        /**
         * The knockback codec defaults direction to AWAY_FROM_CASTER, strength and vertical to 0.
         */
        public enum KnockbackDirection { AWAY_FROM_CASTER, TOWARD_CASTER, FORWARD_FROM_CASTER, AWAY_FROM_HIT_POSITION }
    }


    /**
     * Summons weighted entity choices around the target position.
     */

    record SummonActionSpec(
            float chance,
            int minimumCount,
            int maximumCount,
            float spawnRadius,
            int lifetimeTicks,
            boolean alliedToCaster,
            boolean inheritTarget,
            boolean hostile,
            ResourceLocation spawnParticle,
            int spawnParticleCount,
            float spawnParticleSpread,
            float spawnParticleHeight,
            float spawnParticleSpeed,
            ResourceLocation spawnSound,
            float spawnSoundVolume,
            float spawnSoundPitch,
            List<EntityChoice> entities,
            SummonBehavior behavior
    ) implements ActionSpec {
        /**
         * Used by the codec as the default for both minimum_count and maximum_count, giving
         * exactly one summon when neither is set.
         */
        public static final int DEFAULT_COUNT = 1;
        /**
         * Zero is the codec's default and the lowest value the constructor allows.
         */
        public static final int DEFAULT_LIFETIME_TICKS = 0;

        /**
         * Convenience constructor without a behavior argument. It delegates to the canonical
         * constructor with SummonBehavior.DEFAULT, so all validation below still runs.
         */
        public SummonActionSpec(
                float chance,
                int minimumCount,
                int maximumCount,
                float spawnRadius,
                int lifetimeTicks,
                boolean alliedToCaster,
                boolean inheritTarget,
                boolean hostile,
                ResourceLocation spawnParticle,
                int spawnParticleCount,
                float spawnParticleSpread,
                float spawnParticleHeight,
                float spawnParticleSpeed,
                ResourceLocation spawnSound,
                float spawnSoundVolume,
                float spawnSoundPitch,
                List<EntityChoice> entities
        ) {
            this(chance, minimumCount, maximumCount, spawnRadius, lifetimeTicks, alliedToCaster,
                    inheritTarget, hostile, spawnParticle, spawnParticleCount, spawnParticleSpread,
                    spawnParticleHeight, spawnParticleSpeed, spawnSound, spawnSoundVolume,
                    spawnSoundPitch, entities, SummonBehavior.DEFAULT);
        }

        /**
         * Validates every construction, including direct ones that never pass through the codec.
         * The float bounds here reach Float.MAX_VALUE, while the codec applies tighter limits such
         * as 128 for spawn_radius.
         */
        public SummonActionSpec {
            // A null behavior is replaced rather than rejected, matching the default the summon
            // codec uses.
            behavior = behavior == null ? SummonBehavior.DEFAULT : behavior;
            // The codec checks minimum_count and maximum_count separately, each from 1 to
            // MAX_SUMMON_COUNT. Only this check catches an inverted pair: minimum 3 with maximum 2
            // throws, while 2 and 2 passes. spawnSoundPitch has the lower bound Float.MIN_VALUE,
            // the smallest positive float, where the other floats start at 0.
            if (minimumCount < 1 || maximumCount < minimumCount
                    || lifetimeTicks < 0 || spawnParticleCount < 0
                    || !JsonValues.isInRange(spawnRadius, 0d, Float.MAX_VALUE)
                    || !JsonValues.isInRange(spawnParticleSpread, 0d, Float.MAX_VALUE)
                    || !JsonValues.isInRange(spawnParticleHeight, 0d, Float.MAX_VALUE)
                    || !JsonValues.isInRange(spawnParticleSpeed, 0d, Float.MAX_VALUE)
                    || !JsonValues.isInRange(spawnSoundVolume, 0d, Float.MAX_VALUE)
                    || !JsonValues.isInRange(spawnSoundPitch, Float.MIN_VALUE, Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Summon action contains a non-finite, inverted, or out-of-range value");
            }
            // The copy is made after the range checks. List.copyOf throws on a null element.
            entities = entities == null ? List.of() : List.copyOf(entities);
        }

        /**
         * One weighted entity type to summon. The loadouts and equipment lists are both optional
         * and default to empty.
         */
        public record EntityChoice(ResourceLocation entityType, float weight,
                                   List<LoadoutChoice> loadouts, List<EquipmentChoice> equipment) {
            /**
             * Builds a choice with loadouts but an empty equipment list.
             */
            public EntityChoice(ResourceLocation entityType, float weight, List<LoadoutChoice> loadouts) {
                this(entityType, weight, loadouts, List.of());
            }

            public EntityChoice {
                // The lower bound Float.MIN_VALUE makes any weight of 0 or below fail. The codec
                // applies the same floatRange, so decoded data already satisfies it.
                if (!JsonValues.isInRange(weight, Float.MIN_VALUE, Float.MAX_VALUE)) {
                    throw new IllegalArgumentException("Summon entity weight must be positive");
                }
                // Both lists are copied after the weight check. Null becomes an empty list.
                loadouts = loadouts == null ? List.of() : List.copyOf(loadouts);
                equipment = equipment == null ? List.of() : List.copyOf(equipment);
            }
        }

        /**
         * A weighted set of equipment choices. chooseOne defaults to false both in the
         * two-argument constructor and in the loadout codec.
         */
        public record LoadoutChoice(float weight, List<EquipmentChoice> equipment, boolean chooseOne) {
            public LoadoutChoice(float weight, List<EquipmentChoice> equipment) { this(weight, equipment, false); }

            /**
             * Same positive-weight rule as EntityChoice.
             */
            public LoadoutChoice {
                if (!JsonValues.isInRange(weight, Float.MIN_VALUE, Float.MAX_VALUE)) {
                    throw new IllegalArgumentException("Summon loadout weight must be positive");
                }
                equipment = equipment == null ? List.of() : List.copyOf(equipment);
            }
        }

        /**
         * Equipment for one slot, given by name. The item list may be empty: the codec reads
         * "items" with list, not nonemptyList.
         */
        public record EquipmentChoice(String slot, float chance, float dropChance, List<ItemChoice> items) {
            public EquipmentChoice {
                // Both probabilities must lie between 0 and 1. The codec defaults chance to 1 and
                // drop_chance to 0.
                if (!JsonValues.isInRange(chance, 0d, 1d) || !JsonValues.isInRange(dropChance, 0d, 1d)) {
                    throw new IllegalArgumentException("Summon equipment chances must be between zero and one");
                }
                items = items == null ? List.of() : List.copyOf(items);
            }
        }

        /**
         * One weighted item stack. An explicit canonical constructor assigns the fields after
         * validating them.
         */
        public record ItemChoice(ResourceLocation item, float weight, int count) {
            public ItemChoice(ResourceLocation item, float weight, int count) {
                // The count must be at least 1, and the codec caps it at 64. A weight of 0 fails
                // just as it does for entities and loadouts.
                if (!JsonValues.isInRange(weight, Float.MIN_VALUE, Float.MAX_VALUE) || count < 1) {
                    throw new IllegalArgumentException("Summon item weight and count must be positive");
                }
                this.item = item;
                this.weight = weight;
                this.count = count;
            }
        }
    }

    /**
     * Casts another spell from an action, enabling spell chaining.
     * @param spellId The spell to cast.
     * @param origin Where the sub-spell originates. See {@link CastOrigin}.
     * @param inheritRange Inherit range from the parent cast.
     * @param rangeMultiplier Rescale range when inherited (1.0 = same, 1.5 = 50% longer).
     * @param maxChainDepth Max depth for this chain link.
     * @param overrides Stat overrides applied to the sub-spell.
     */
    record CastActionSpec(
            float chance,
            ResourceLocation spellId,
            CastOrigin origin,
            boolean inheritRange,
            float rangeMultiplier,
            int maxChainDepth,
            Map<String, Float> overrides
    ) implements ActionSpec {
        /**
         * A null overrides map becomes empty. Any other map is copied with Map.copyOf, which
         * throws on null keys or values.
         */
        public CastActionSpec {
            overrides = overrides == null ? Map.of() : Map.copyOf(overrides);
        }
    }

    /**
     * Applies the brand with the given id for a duration.
     */

    record BrandActionSpec(
            float chance,
            int durationTicks,
            String brandId
    ) implements ActionSpec {
        /**
         * The brand codec uses this as its duration default and requires durations from 1 to
         * 12000.
         */
        public static final int DEFAULT_DURATION_TICKS = 200;
        /**
         * Used when brand_id is absent. A brand_id that is present but blank is rejected by the
         * codec.
         */
        public static final String DEFAULT_BRAND_ID = "default";
    }

    /**
     * Resets or reduces a cooldown when its condition (on hit or on kill) is met.
     */
    record CooldownEffectSpec(
            String condition,
            boolean reset,
            int reduceTicks
    ) {
        /**
         * condition must be one of these two strings; the cooldown codec reads it with a choice of
         * exactly these values.
         */
        public static final String CONDITION_ON_KILL = "on_kill";
        public static final String CONDITION_ON_HIT = "on_hit";
    }

    /**
     * Damages the target entity. Supports optional scaling based on the amplifier
     * of a configurable mob effect and a minimum damage floor if scaling
     * brings the total below a threshold.
     */
    record DamageActionSpec(
            @Nullable String key,
            float chance,
            DamageType damageType,
            @Nullable ResourceLocation fireType,
            float damage,
            float percentHealthDamage,
            float attackDamageMultiplier,
            boolean ignoreArmor,
            float missingHealthScaling,
            @Nullable CooldownEffectSpec cooldownEffect,
            float minimumDamage,
            @Nullable ResourceLocation scalingEffect,
            float perAmplifierMultiplier,
            @Nullable ResourceLocation resistanceAttribute,
            float physicalFraction
    ) implements ActionSpec {
        /**
         * The damage codec uses this as the default for missing_health_scaling, whose range is 0
         * to 1000.
         */
        public static final float DEFAULT_MISSING_HEALTH_SCALING = 0f;
        /**
         * Chosen when damage_type is absent; it is paired with a null fire type.
         */
        public static final DamageType DEFAULT_DAMAGE_TYPE = DamageType.SPELL;

        /**
         * SPELL, MELEE and FROZEN are read from their names. FIRE is only produced by a namespaced
         * fire-type id, as readDamageSource shows.
         */
        public enum DamageType { SPELL, MELEE, FROZEN, FIRE }
    }

    /**
     * Restores a resource by a fixed amount and/or a percentage.
     */
    record RestoreActionSpec(
            @Nullable String key,
            float chance,
            ResourceLocation resource,
            double restore,
            double restorePercent
    ) implements ActionSpec {}

    /**
     * Grows crops or saplings within configurable radius around the impact point.
     */
    record GrowActionSpec(
            float chance,
            int growthAttempts,
            int radius
    ) implements ActionSpec {
        /**
         * The grow codec writes these defaults, 3 and 2, as literals.
         */
        public static final int DEFAULT_GROWTH_ATTEMPTS = 3;
        public static final int DEFAULT_RADIUS = 2;
    }

    /**
     * Summons a lightning bolt near the impact position, optionally cosmetic only.
     */
    record LightningActionSpec(
            float chance,
            boolean cosmetic
    ) implements ActionSpec {}

    /**
     * Removes nearby fire blocks within a radius.
     */
    record ExtinguishActionSpec(
            float chance,
            float blockRadius
    ) implements ActionSpec {}

    /**
     * Freezes water into ice within a radius, optionally snowing the surface.
     */
    record FreezeActionSpec(
            float chance,
            int radius,
            int depth,
            boolean freezeWater,
            boolean snowSurface
    ) implements ActionSpec {
        /**
         * The freeze codec writes these defaults, 3 and 1, as literals. radius is capped at
         * SpellManager.MAX_BLOCK_RADIUS and depth at 32.
         */
        public static final int DEFAULT_RADIUS = 3;
        public static final int DEFAULT_DEPTH = 1;
    }

    /**
     * Converts grass/dirt blocks into farmland within a configurable radius around the impact point.
     */
    record TillActionSpec(
            float chance,
            int radius
    ) implements ActionSpec {
        /**
         * The till codec writes its radius default 2 as a literal, with the same block-radius cap.
         */
        public static final int DEFAULT_RADIUS = 2;
    }

    /**
     * Drains water and/or lava bodies within a radius.
     */
    record DrainLiquidActionSpec(
            float chance,
            int radius,
            boolean drainWater,
            boolean drainLava
    ) implements ActionSpec {
        /**
         * The drain codec defaults to draining water but not lava.
         */
        public static final int DEFAULT_RADIUS = 3;
    }

    /**
     * Sets or clears the target of nearby mobs matching the filter.
     */
    record MobTargetActionSpec(
            float chance,
            MobTargetActionSpec.Mode mode,
            double radius,
            TargetFilter filter,
            boolean preferPlayers,
            boolean excludeCaster,
            int durationTicks
    ) implements ActionSpec {
        /**
         * Required by the codec, so it has no default. Only CLEAR may carry a non-zero
         * durationTicks, per validateRelations.
         */
        public enum Mode { CLEAR, NEAREST, CASTER }
    }

    /**
     * Sets the caster's teleport waypoint, or teleports to the last saved waypoint.
     */
    record RecallActionSpec(
            float chance,
            RecallActionSpec.RecallMode mode
    ) implements ActionSpec {
        /**
         * The recall codec defaults to TELEPORT_TO_WAYPOINT.
         */
        public enum RecallMode { SET_WAYPOINT, TELEPORT_TO_WAYPOINT }
    }

    /**
     * Reveals nearby entities and optionally ores.
     */
    record RevealActionSpec(
            float chance,
            int radius,
            int durationTicks,
            boolean revealEntities,
            boolean revealOres
    ) implements ActionSpec {
        /**
         * The codec allows radius up to 128. When revealOres is set, validateRelations lowers the
         * limit to SpellManager.MAX_BLOCK_RADIUS.
         */
        public static final int DEFAULT_RADIUS = 16;
        public static final int DEFAULT_DURATION_TICKS = 200;
    }

    /** Applies a timed taunt. */
    record TauntActionSpec(
            float chance,
            int durationTicks
    ) implements ActionSpec {
        /**
         * The taunt codec uses this default and requires durations from 1 to 12000.
         */
        public static final int DEFAULT_DURATION_TICKS = 60;
    }

    /** Builds the codecs of all action types. */
    final class Schema {
        /**
         * Filled by createActionsCodec while CODEC is initialised. It must stay declared before
         * CODEC: static fields initialise in source order, so moving it below CODEC would leave it
         * null when createActionsCodec writes to it.
         */
        private static final Map<String, JsonSchema<?>> ACTION_SCHEMAS = new HashMap<>();

        /**
         * Starts the field list shared by every action schema. The "type" key is added first and
         * is the same key the dispatcher in createActionsCodec switches on.
         */
        private static <T extends ActionSpec> JsonSchema.Fields<T>
        createActionFields(String actionType) {
            JsonSchema.Fields<T> schemaFields = JsonSchema.fields();
            // Decoding accepts only this one type string. The getter always returns the constant,
            // so encoding writes the same tag whatever the record holds.
            schemaFields.required("type", JsonCodecs.choice(actionType), action -> actionType);
            return schemaFields;
        }

        private static JsonCodec<IgniteActionSpec>
        createIgniteCodec() {
            JsonSchema.Fields<IgniteActionSpec> schemaFields = createActionFields("ignite");
            // The fire type defaults to the id turtlecore:fire. The duration and amplifier default
            // to 0, within 0–12000 and 0–255.
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, IgniteActionSpec::chance);
            JsonSchema.Field<ResourceLocation> fireType = schemaFields.optional("fire_type", JsonCodecs.RESOURCE_LOCATION, new ResourceLocation("turtlecore", "fire"), IgniteActionSpec::fireType);
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(0, 12000), 0, IgniteActionSpec::durationTicks);
            JsonSchema.Field<Integer> amplifier = schemaFields.optional("amplifier", JsonCodecs.integer(0, 255), 0, IgniteActionSpec::amplifier);
            // The build lambda takes each decoded or defaulted value by its Field handle and
            // passes them to the record in component order.
            return schemaFields.build(values -> new IgniteActionSpec(values.get(chance), values.get(fireType),
                            values.get(durationTicks), values.get(amplifier)));
        }

        private static JsonCodec<KnockbackActionSpec>
        createKnockbackCodec() {
            JsonSchema.Fields<KnockbackActionSpec> schemaFields = createActionFields("knockback");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, KnockbackActionSpec::chance);
            // strength starts at 0, so its direction comes only from the direction field. vertical
            // may be negative, down to -128.
            JsonSchema.Field<Double> strength = schemaFields.optional("strength", JsonCodecs.decimal(0.0, 128.0), 0.0, KnockbackActionSpec::strength);
            JsonSchema.Field<Double> vertical = schemaFields.optional("vertical", JsonCodecs.decimal(-128.0, 128.0), 0.0, KnockbackActionSpec::vertical);
            JsonSchema.Field<KnockbackActionSpec.KnockbackDirection> direction = schemaFields.optional("direction", JsonCodecs.enumeration(KnockbackActionSpec.KnockbackDirection.class), KnockbackActionSpec.KnockbackDirection.AWAY_FROM_CASTER, KnockbackActionSpec::direction);
            return schemaFields.build(values -> new KnockbackActionSpec(values.get(chance), values.get(strength),
                            values.get(vertical), values.get(direction)));
        }

        private static JsonCodec<ExplodeActionSpec>
        createExplodeCodec() {
            JsonSchema.Fields<ExplodeActionSpec> schemaFields = createActionFields("explode");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, ExplodeActionSpec::chance);
            // Explosion strength is limited to 0–32 and defaults to 0.
            JsonSchema.Field<Float> explosionStrength = schemaFields.optional("explosion_strength", JsonCodecs.floatRange(0, 32), 0F, ExplodeActionSpec::explosionStrength);
            JsonSchema.Field<Boolean> causesFire = schemaFields.optional("causes_fire", JsonCodecs.BOOLEAN, false, ExplodeActionSpec::causesFire);
            JsonSchema.Field<ExplodeActionSpec.BlockInteraction> blockInteraction = schemaFields.optional("block_interaction", JsonCodecs.enumeration(ExplodeActionSpec.BlockInteraction.class), ExplodeActionSpec.BlockInteraction.NONE, ExplodeActionSpec::blockInteraction);
            JsonSchema.Field<Boolean> damageEntities = schemaFields.optional("damage_entities", JsonCodecs.BOOLEAN, true, ExplodeActionSpec::damageEntities);
            JsonSchema.Field<Boolean> affectOwner = schemaFields.optional("affect_owner", JsonCodecs.BOOLEAN, false, ExplodeActionSpec::affectOwner);
            return schemaFields.build(values -> new ExplodeActionSpec(values.get(chance), values.get(explosionStrength),
                            values.get(causesFire), values.get(blockInteraction), values.get(damageEntities), values.get(affectOwner)));
        }

        private static JsonCodec<CastActionSpec>
        createCastCodec() {
            JsonSchema.Fields<CastActionSpec> schemaFields = createActionFields("cast");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, CastActionSpec::chance);
            // spell_id is required. origin defaults to HIT_ENTITY_POS and range_multiplier to 1.
            JsonSchema.Field<ResourceLocation> spellId = schemaFields.required("spell_id", JsonCodecs.RESOURCE_LOCATION, CastActionSpec::spellId);
            JsonSchema.Field<CastOrigin> origin = schemaFields.optional("origin", CastOrigin.CODEC, CastOrigin.HIT_ENTITY_POS, CastActionSpec::origin);
            JsonSchema.Field<Boolean> inheritRange = schemaFields.optional("inherit_range", JsonCodecs.BOOLEAN, true, CastActionSpec::inheritRange);
            JsonSchema.Field<Float> rangeMultiplier = schemaFields.optional("range_multiplier", JsonCodecs.floatRange(0, 1000), 1F, CastActionSpec::rangeMultiplier);
            // The chain depth is capped by SpellDispatcher.ABSOLUTE_MAX_CHAIN_DEPTH and defaults
            // to one link.
            JsonSchema.Field<Integer> maxChainDepth = schemaFields.optional("max_chain_depth", JsonCodecs.integer(0, SpellDispatcher.ABSOLUTE_MAX_CHAIN_DEPTH), 1, CastActionSpec::maxChainDepth);
            // Overrides are decoded by SpellManager.Overrides.CODEC. An absent key gives an empty
            // map.
            JsonSchema.Field<Map<String, Float>> overrides = schemaFields.optional("overrides", SpellManager.Overrides.CODEC, Map.of(), CastActionSpec::overrides);
            return schemaFields.build(values -> new CastActionSpec(values.get(chance), values.get(spellId),
                            values.get(origin), values.get(inheritRange), values.get(rangeMultiplier),
                            values.get(maxChainDepth), values.get(overrides)));
        }

        private static JsonCodec<RestoreActionSpec>
        createRestoreCodec() {
            JsonSchema.Fields<RestoreActionSpec> schemaFields = createActionFields("restore");
            JsonSchema.Field<String> key = schemaFields.optional("key", JsonCodecs.KEY, null, RestoreActionSpec::key);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, RestoreActionSpec::chance);
            JsonSchema.Field<ResourceLocation> resource = schemaFields.required("resource", JsonCodecs.RESOURCE_LOCATION, RestoreActionSpec::resource);
            // Both amounts default to null rather than 0, so the build step can tell whether
            // either key was present.
            JsonSchema.Field<Double> restore = schemaFields.optional("restore", JsonCodecs.decimal(0.0, 1_000_000.0), null, RestoreActionSpec::restore);
            JsonSchema.Field<Double> restorePercent = schemaFields.optional("restore_percent", JsonCodecs.decimal(0.0, 1_000_000.0), null, RestoreActionSpec::restorePercent);
            return schemaFields.build(values -> {
                // At least one of restore and restore_percent must be given. An action with only
                // the resource id is rejected.
                if (values.get(restore) == null && values.get(restorePercent) == null) {
                    throw new IllegalArgumentException("restore requires restore or restore_percent");
                }
                // A missing amount becomes 0.0. For example, restore_percent 25 alone gives
                // restore 0.0 and restorePercent 25.0.
                return new RestoreActionSpec(values.get(key), values.get(chance),
                        values.get(resource), values.get(restore) != null ? values.get(restore) : 0.0,
                        values.get(restorePercent) != null ? values.get(restorePercent) : 0.0);
            });
        }

        private static JsonCodec<TeleportActionSpec>
        createTeleportCodec() {
            JsonSchema.Fields<TeleportActionSpec> schemaFields = createActionFields("teleport");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, TeleportActionSpec::chance);
            JsonSchema.Field<TeleportActionSpec.TeleportMode> mode = schemaFields.optional("mode", JsonCodecs.enumeration(TeleportActionSpec.TeleportMode.class), TeleportActionSpec.TeleportMode.TO_LOOK, TeleportActionSpec::mode);
            // max_distance defaults to 0 and is limited to 128.
            JsonSchema.Field<Float> maxDistance = schemaFields.optional("max_distance", JsonCodecs.floatRange(0, 128), 0F, TeleportActionSpec::maxDistance);
            return schemaFields.build(values -> new TeleportActionSpec(values.get(chance), values.get(mode), values.get(maxDistance)));
        }

        private static JsonCodec<GrowActionSpec>
        createGrowCodec() {
            JsonSchema.Fields<GrowActionSpec> schemaFields = createActionFields("grow");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, GrowActionSpec::chance);
            // Up to 1024 attempts are allowed. The radius is capped by
            // SpellManager.MAX_BLOCK_RADIUS.
            JsonSchema.Field<Integer> growthAttempts = schemaFields.optional("growth_attempts", JsonCodecs.integer(0, 1_024), 3, GrowActionSpec::growthAttempts);
            JsonSchema.Field<Integer> radius = schemaFields.optional("radius", JsonCodecs.integer(0, SpellManager.MAX_BLOCK_RADIUS), 2, GrowActionSpec::radius);
            return schemaFields.build(values -> new GrowActionSpec(values.get(chance), values.get(growthAttempts), values.get(radius)));
        }

        private static JsonCodec<LightningActionSpec>
        createLightningCodec() {
            JsonSchema.Fields<LightningActionSpec> schemaFields = createActionFields("lightning");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, LightningActionSpec::chance);
            // Lightning is not cosmetic unless cosmetic is set.
            JsonSchema.Field<Boolean> cosmetic = schemaFields.optional("cosmetic", JsonCodecs.BOOLEAN, false, LightningActionSpec::cosmetic);
            return schemaFields.build(values -> new LightningActionSpec(values.get(chance), values.get(cosmetic)));
        }

        private static JsonCodec<LaunchActionSpec>
        createLaunchCodec() {
            JsonSchema.Fields<LaunchActionSpec> schemaFields = createActionFields("launch");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, LaunchActionSpec::chance);
            // horizontal cannot be negative. vertical may point down to -128.
            JsonSchema.Field<Float> horizontal = schemaFields.optional("horizontal", JsonCodecs.floatRange(0, 128), 0F, LaunchActionSpec::horizontal);
            JsonSchema.Field<Float> vertical = schemaFields.optional("vertical", JsonCodecs.floatRange(-128, 128), 0F, LaunchActionSpec::vertical);
            JsonSchema.Field<LaunchActionSpec.LaunchDirection> direction = schemaFields.optional("direction", JsonCodecs.enumeration(LaunchActionSpec.LaunchDirection.class), LaunchActionSpec.LaunchDirection.AWAY_FROM_CASTER, LaunchActionSpec::direction);
            return schemaFields.build(values -> new LaunchActionSpec(values.get(chance), values.get(horizontal),
                            values.get(vertical), values.get(direction)));
        }

        private static JsonCodec<ExtinguishActionSpec>
        createExtinguishCodec() {
            JsonSchema.Fields<ExtinguishActionSpec> schemaFields = createActionFields("extinguish");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, ExtinguishActionSpec::chance);
            // A float radius capped by the same block limit as the integer radii. It defaults to
            // 0.
            JsonSchema.Field<Float> blockRadius = schemaFields.optional("block_radius", JsonCodecs.floatRange(0, SpellManager.MAX_BLOCK_RADIUS), 0F, ExtinguishActionSpec::blockRadius);
            return schemaFields.build(values -> new ExtinguishActionSpec(values.get(chance), values.get(blockRadius)));
        }

        private static JsonCodec<FreezeActionSpec>
        createFreezeCodec() {
            JsonSchema.Fields<FreezeActionSpec> schemaFields = createActionFields("freeze");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, FreezeActionSpec::chance);
            JsonSchema.Field<Integer> radius = schemaFields.optional("radius", JsonCodecs.integer(0, SpellManager.MAX_BLOCK_RADIUS), 3, FreezeActionSpec::radius);
            // depth is limited to 0–32. Water freezing is on and surface snow is off by default.
            JsonSchema.Field<Integer> depth = schemaFields.optional("depth", JsonCodecs.integer(0, 32), 1, FreezeActionSpec::depth);
            JsonSchema.Field<Boolean> freezeWater = schemaFields.optional("freeze_water", JsonCodecs.BOOLEAN, true, FreezeActionSpec::freezeWater);
            JsonSchema.Field<Boolean> snowSurface = schemaFields.optional("snow_surface", JsonCodecs.BOOLEAN, false, FreezeActionSpec::snowSurface);
            return schemaFields.build(values -> new FreezeActionSpec(values.get(chance), values.get(radius),
                            values.get(depth), values.get(freezeWater), values.get(snowSurface)));
        }

        private static JsonCodec<TillActionSpec>
        createTillCodec() {
            JsonSchema.Fields<TillActionSpec> schemaFields = createActionFields("till");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, TillActionSpec::chance);
            // Radius defaults to 2 and is limited by SpellManager.MAX_BLOCK_RADIUS.
            JsonSchema.Field<Integer> radius = schemaFields.optional("radius", JsonCodecs.integer(0, SpellManager.MAX_BLOCK_RADIUS), 2, TillActionSpec::radius);
            return schemaFields.build(values -> new TillActionSpec(values.get(chance), values.get(radius)));
        }

        private static JsonCodec<DrainLiquidActionSpec>
        createDrainLiquidCodec() {
            JsonSchema.Fields<DrainLiquidActionSpec> schemaFields = createActionFields("drain_liquid");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, DrainLiquidActionSpec::chance);
            // Radius defaults to 3. Only water is drained unless drain_lava is set.
            JsonSchema.Field<Integer> radius = schemaFields.optional("radius", JsonCodecs.integer(0, SpellManager.MAX_BLOCK_RADIUS), 3, DrainLiquidActionSpec::radius);
            JsonSchema.Field<Boolean> drainWater = schemaFields.optional("drain_water", JsonCodecs.BOOLEAN, true, DrainLiquidActionSpec::drainWater);
            JsonSchema.Field<Boolean> drainLava = schemaFields.optional("drain_lava", JsonCodecs.BOOLEAN, false, DrainLiquidActionSpec::drainLava);
            return schemaFields.build(values -> new DrainLiquidActionSpec(values.get(chance), values.get(radius),
                            values.get(drainWater), values.get(drainLava)));
        }

        private static JsonCodec<MobTargetActionSpec>
        createMobTargetCodec() {
            JsonSchema.Fields<MobTargetActionSpec> schemaFields = createActionFields("mob_target");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, MobTargetActionSpec::chance);
            // mode is the only required field. A mob_target action without it fails to decode.
            JsonSchema.Field<MobTargetActionSpec.Mode> mode = schemaFields.required("mode", JsonCodecs.enumeration(MobTargetActionSpec.Mode.class), MobTargetActionSpec::mode);
            // The radius defaults to 32 within 0–128. The filter defaults to TargetFilter.ALL, and
            // the caster is excluded by default.
            JsonSchema.Field<Double> radius = schemaFields.optional("radius", JsonCodecs.decimal(0.0, 128.0), 32.0, MobTargetActionSpec::radius);
            JsonSchema.Field<TargetFilter> filter = schemaFields.optional("filter", JsonCodecs.enumeration(TargetFilter.class), TargetFilter.ALL, MobTargetActionSpec::filter);
            JsonSchema.Field<Boolean> players = schemaFields.optional("prefer_players", JsonCodecs.BOOLEAN, false, MobTargetActionSpec::preferPlayers);
            JsonSchema.Field<Boolean> exclude = schemaFields.optional("exclude_caster", JsonCodecs.BOOLEAN, true, MobTargetActionSpec::excludeCaster);
            // Any value up to 12000 decodes here. A non-zero value outside CLEAR mode is rejected
            // later by validateRelations.
            JsonSchema.Field<Integer> duration = schemaFields.optional("duration_ticks", JsonCodecs.integer(0, 12_000), 0, MobTargetActionSpec::durationTicks);
            return schemaFields.build(values -> new MobTargetActionSpec(values.get(chance), values.get(mode),
                            values.get(radius), values.get(filter), values.get(players), values.get(exclude),
                            values.get(duration)));
        }

        private static JsonCodec<RecallActionSpec>
        createRecallCodec() {
            JsonSchema.Fields<RecallActionSpec> schemaFields = createActionFields("recall");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, RecallActionSpec::chance);
            // Without a mode, recall teleports to the saved waypoint rather than setting one.
            JsonSchema.Field<RecallActionSpec.RecallMode> mode = schemaFields.optional("mode", JsonCodecs.enumeration(RecallActionSpec.RecallMode.class), RecallActionSpec.RecallMode.TELEPORT_TO_WAYPOINT, RecallActionSpec::mode);
            return schemaFields.build(values -> new RecallActionSpec(values.get(chance), values.get(mode)));
        }

        private static JsonCodec<BrandActionSpec>
        createBrandCodec() {
            JsonSchema.Fields<BrandActionSpec> schemaFields = createActionFields("brand");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, BrandActionSpec::chance);
            // The lower bound is 1, so a brand always lasts at least one tick.
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(1, 12_000), BrandActionSpec.DEFAULT_DURATION_TICKS, BrandActionSpec::durationTicks);
            JsonSchema.Field<String> brandId = schemaFields.optional("brand_id",
                    JsonCodecs.STRING.validate(value -> {
                        // A present but blank brand_id, such as "  ", fails decoding. An absent
                        // key takes DEFAULT_BRAND_ID instead.
                        if (value.isBlank()) throw new IllegalArgumentException("brand_id must not be blank");
                    }),
                    BrandActionSpec.DEFAULT_BRAND_ID, BrandActionSpec::brandId);
            return schemaFields.build(values -> new BrandActionSpec(values.get(chance), values.get(durationTicks),
                    values.get(brandId)));
        }

        private static JsonCodec<RevealActionSpec>
        createRevealCodec() {
            JsonSchema.Fields<RevealActionSpec> schemaFields = createActionFields("reveal");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, RevealActionSpec::chance);
            // The default radius is 16. Entities are revealed and ores are not unless reveal_ores
            // is set.
            JsonSchema.Field<Integer> radius = schemaFields.optional("radius", JsonCodecs.integer(0, 128), RevealActionSpec.DEFAULT_RADIUS, RevealActionSpec::radius);
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(0, 12_000), RevealActionSpec.DEFAULT_DURATION_TICKS, RevealActionSpec::durationTicks);
            JsonSchema.Field<Boolean> revealEntities = schemaFields.optional("reveal_entities", JsonCodecs.BOOLEAN, true, RevealActionSpec::revealEntities);
            JsonSchema.Field<Boolean> revealOres = schemaFields.optional("reveal_ores", JsonCodecs.BOOLEAN, false, RevealActionSpec::revealOres);
            return schemaFields.build(values -> new RevealActionSpec(values.get(chance), values.get(radius),
                    values.get(durationTicks), values.get(revealEntities), values.get(revealOres)));
        }

        private static JsonCodec<TauntActionSpec>
        createTauntCodec() {
            JsonSchema.Fields<TauntActionSpec> schemaFields = createActionFields("taunt");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, TauntActionSpec::chance);
            // The duration must be 1–12000 ticks and defaults to DEFAULT_DURATION_TICKS.
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(1, 12_000), TauntActionSpec.DEFAULT_DURATION_TICKS, TauntActionSpec::durationTicks);
            return schemaFields.build(values -> new TauntActionSpec(values.get(chance), values.get(durationTicks)));
        }

        private static JsonCodec<EffectsActionSpec.EffectDefaults>
        createEffectDefaultsCodec() {
            // This object has no "type" field, because it is nested inside an effects action
            // rather than dispatched.
            JsonSchema.Fields<EffectsActionSpec.EffectDefaults> schemaFields = JsonSchema.fields();
            // Each default comes from the matching component of EffectDefaults.DEFAULT. For
            // example, {"amplifier": 2} decodes to 200 ticks, amplifier 2, and otherwise DEFAULT's
            // values.
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(0, 12000), EffectsActionSpec.EffectDefaults.DEFAULT.durationTicks(), EffectsActionSpec.EffectDefaults::durationTicks);
            JsonSchema.Field<Integer> amplifier = schemaFields.optional("amplifier", JsonCodecs.integer(0, 255), EffectsActionSpec.EffectDefaults.DEFAULT.amplifier(), EffectsActionSpec.EffectDefaults::amplifier);
            JsonSchema.Field<Boolean> ambient = schemaFields.optional("ambient", JsonCodecs.BOOLEAN, EffectsActionSpec.EffectDefaults.DEFAULT.ambient(), EffectsActionSpec.EffectDefaults::ambient);
            JsonSchema.Field<Boolean> showParticles = schemaFields.optional("show_particles", JsonCodecs.BOOLEAN, EffectsActionSpec.EffectDefaults.DEFAULT.showParticles(), EffectsActionSpec.EffectDefaults::showParticles);
            JsonSchema.Field<Boolean> showIcon = schemaFields.optional("show_icon", JsonCodecs.BOOLEAN, EffectsActionSpec.EffectDefaults.DEFAULT.showIcon(), EffectsActionSpec.EffectDefaults::showIcon);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), EffectsActionSpec.EffectDefaults.DEFAULT.chance(), EffectsActionSpec.EffectDefaults::chance);
            JsonSchema.Field<EffectsActionSpec.StackMode> stackMode = schemaFields.optional("stack_mode", JsonCodecs.enumeration(EffectsActionSpec.StackMode.class), EffectsActionSpec.EffectDefaults.DEFAULT.stackMode(), EffectsActionSpec.EffectDefaults::stackMode);
            return schemaFields.build(values -> new EffectsActionSpec.EffectDefaults(values.get(durationTicks), values.get(amplifier),
                            values.get(ambient), values.get(showParticles), values.get(showIcon),
                            values.get(chance), values.get(stackMode)));
        }

        private static JsonCodec<EffectsActionSpec.EffectOverrides>
        createEffectOverridesCodec() {
            // Every field here defaults to null, so an overrides object records only the keys
            // written in the JSON.
            JsonSchema.Fields<EffectsActionSpec.EffectOverrides> schemaFields = JsonSchema.fields();
            JsonSchema.Field<Integer> durationTicks = schemaFields.optional("duration_ticks", JsonCodecs.integer(0, 12000), null, EffectsActionSpec.EffectOverrides::durationTicks);
            JsonSchema.Field<Integer> amplifier = schemaFields.optional("amplifier", JsonCodecs.integer(0, 255), null, EffectsActionSpec.EffectOverrides::amplifier);
            JsonSchema.Field<Boolean> ambient = schemaFields.optional("ambient", JsonCodecs.BOOLEAN, null, EffectsActionSpec.EffectOverrides::ambient);
            JsonSchema.Field<Boolean> showParticles = schemaFields.optional("show_particles", JsonCodecs.BOOLEAN, null, EffectsActionSpec.EffectOverrides::showParticles);
            JsonSchema.Field<Boolean> showIcon = schemaFields.optional("show_icon", JsonCodecs.BOOLEAN, null, EffectsActionSpec.EffectOverrides::showIcon);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), null, EffectsActionSpec.EffectOverrides::chance);
            return schemaFields.build(values -> new EffectsActionSpec.EffectOverrides(values.get(durationTicks), values.get(amplifier),
                            values.get(ambient), values.get(showParticles), values.get(showIcon), values.get(chance)));
        }

        private static JsonCodec<EffectsActionSpec.EffectEntry>
        createEffectEntryObjectCodec() {
            JsonSchema.Fields<EffectsActionSpec.EffectEntry> schemaFields = JsonSchema.fields();
            // effect_id is required in object form. overrides defaults to null and
            // use_effect_color to false.
            JsonSchema.Field<ResourceLocation> effectId = schemaFields.required("effect_id", JsonCodecs.RESOURCE_LOCATION, EffectsActionSpec.EffectEntry::effectId);
            JsonSchema.Field<EffectsActionSpec.EffectOverrides> overrides = schemaFields.optional("overrides", createEffectOverridesCodec(), null, EffectsActionSpec.EffectEntry::overrides);
            JsonSchema.Field<Boolean> useEffectColor = schemaFields.optional("use_effect_color", JsonCodecs.BOOLEAN, false, EffectsActionSpec.EffectEntry::useEffectColor);
            return schemaFields.build(values -> new EffectsActionSpec.EffectEntry(values.get(effectId), values.get(overrides), values.get(useEffectColor)));
        }

        /** Accepts a bare effect id or a full entry object; plain entries are written back as bare ids. */
        private static JsonCodec<EffectsActionSpec.EffectEntry>
        createEffectEntryCodec() {
            // The object codec is built once and shared by the anonymous codec below.
            JsonCodec<EffectsActionSpec.EffectEntry> effectEntryCodec = createEffectEntryObjectCodec();
            return new JsonCodec<>() {
                // A JSON primitive is read as a bare effect id with no overrides and no effect
                // colour. Anything else, including a null element, goes to the object codec, which
                // requires effect_id.
                @Override public EffectsActionSpec.EffectEntry decode(JsonElement value, String path) {
                    return value != null && value.isJsonPrimitive()
                            ? new EffectsActionSpec.EffectEntry(JsonCodecs.RESOURCE_LOCATION.decode(value, path), null, false)
                            : effectEntryCodec.decode(value, path);
                }
                // Returns only the JSON half of the result of encodeValue.
                @Override public JsonElement encode(EffectsActionSpec.EffectEntry value) {
                    return encodeValue(value).json();
                }
                @Override public Encoded<EffectsActionSpec.EffectEntry> encodeValue(EffectsActionSpec.EffectEntry value) {
                    // Encoding a null entry throws at the root path "$".
                    if (value == null) throw new JsonValidationException("$", "effect entry is required");
                    // An entry with neither overrides nor effect colour is written as a bare id
                    // string. The returned value is rebuilt from the encoded id, so it matches
                    // what decoding that string gives. For example, an entry for minecraft:speed
                    // with null overrides and false colour becomes the string "minecraft:speed".
                    if (value.overrides() == null && !value.useEffectColor()) {
                        Encoded<ResourceLocation> id = JsonCodecs.RESOURCE_LOCATION.encodeValue(value.effectId());
                        return new Encoded<>(id.json(), new EffectsActionSpec.EffectEntry(id.value(), null, false));
                    }
                    // Entries with overrides or effect colour are written as full objects.
                    return effectEntryCodec.encodeValue(value);
                }
            };
        }

        private static JsonCodec<EffectsActionSpec>
        createEffectsCodec() {
            JsonSchema.Fields<EffectsActionSpec> schemaFields = createActionFields("effects");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, EffectsActionSpec::chance);
            // An absent defaults object gives EffectDefaults.DEFAULT as a whole. A partial one is
            // filled per key by the defaults codec.
            JsonSchema.Field<EffectsActionSpec.EffectDefaults> defaults = schemaFields.optional("defaults", createEffectDefaultsCodec(), EffectsActionSpec.EffectDefaults.DEFAULT, EffectsActionSpec::defaults);
            // "effects" must be a non-empty list, capped at 256. Each element is a bare id or an
            // entry object.
            JsonSchema.Field<List<EffectsActionSpec.EffectEntry>> effects = schemaFields.required("effects", JsonCodecs.nonemptyList(createEffectEntryCodec(), 256), EffectsActionSpec::effects);
            return schemaFields.build(values -> new EffectsActionSpec(values.get(chance), values.get(defaults),
                            values.get(effects)));
        }

        private static JsonCodec<ActionSpec.CooldownEffectSpec>
        createCooldownEffectCodec() {
            JsonSchema.Fields<ActionSpec.CooldownEffectSpec> schemaFields = JsonSchema.fields();
            // Only "on_hit" and "on_kill" are accepted. Reset is off and reduce_ticks is 0 unless
            // given.
            JsonSchema.Field<String> condition = schemaFields.required("condition", JsonCodecs.choice(CooldownEffectSpec.CONDITION_ON_HIT, CooldownEffectSpec.CONDITION_ON_KILL), ActionSpec.CooldownEffectSpec::condition);
            JsonSchema.Field<Boolean> reset = schemaFields.optional("reset", JsonCodecs.BOOLEAN, false, ActionSpec.CooldownEffectSpec::reset);
            JsonSchema.Field<Integer> reduceTicks = schemaFields.optional("reduce_ticks", JsonCodecs.integer(0, 12000), 0, ActionSpec.CooldownEffectSpec::reduceTicks);
            return schemaFields.build(values -> new ActionSpec.CooldownEffectSpec(values.get(condition), values.get(reset),
                            values.get(reduceTicks)));
        }

        private static JsonCodec<ActionSpec.DamageActionSpec>
        createDamageCodec() {
            JsonSchema.Fields<ActionSpec.DamageActionSpec> schemaFields = createActionFields("damage");
            JsonSchema.Field<String> key = schemaFields.optional("key", JsonCodecs.KEY, null, ActionSpec.DamageActionSpec::key);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, ActionSpec.DamageActionSpec::chance);
            // Fire damage is written as its fire type id, other types by enum name.
            JsonSchema.Field<DamageSource> damageTypeField = schemaFields.optional("damage_type", JsonCodecs.STRING.map(ActionSpec.Schema::readDamageSource, source -> {
                // A FIRE source without a fire type cannot be written, because a bare name would
                // decode to a different type or fail.
                if (source.type() == DamageActionSpec.DamageType.FIRE) {
                    if (source.fireType() == null) {
                        throw new IllegalArgumentException("fire damage requires a fire type");
                    }
                    return source.fireType().toString();
                }
                return JsonCodecs.enumName(source.type());
            }), new DamageSource(ActionSpec.DamageActionSpec.DEFAULT_DAMAGE_TYPE, null), value -> new DamageSource(value.damageType(), value.fireType()));
            JsonSchema.Field<Float> damage = schemaFields.optional("damage", JsonCodecs.floatRange(0, 1_000_000), 0F, ActionSpec.DamageActionSpec::damage);
            JsonSchema.Field<Float> percentHealthDamage = schemaFields.optional("percent_health_damage", JsonCodecs.floatRange(0, 1_000_000), 0F, ActionSpec.DamageActionSpec::percentHealthDamage);
            JsonSchema.Field<Float> attackDamageMultiplier = schemaFields.optional("attack_damage_multiplier", JsonCodecs.floatRange(0, 1000), 0F, ActionSpec.DamageActionSpec::attackDamageMultiplier);
            JsonSchema.Field<Boolean> ignoreArmor = schemaFields.optional("ignore_armor", JsonCodecs.BOOLEAN, false, ActionSpec.DamageActionSpec::ignoreArmor);
            JsonSchema.Field<Float> missingHealthScaling = schemaFields.optional("missing_health_scaling", JsonCodecs.floatRange(0, 1000), ActionSpec.DamageActionSpec.DEFAULT_MISSING_HEALTH_SCALING, ActionSpec.DamageActionSpec::missingHealthScaling);
            // The cooldown effect is optional. An absent key leaves it null.
            JsonSchema.Field<CooldownEffectSpec> cooldownEffect = schemaFields.optional("cooldown_effect", createCooldownEffectCodec(), null, ActionSpec.DamageActionSpec::cooldownEffect);
            JsonSchema.Field<Float> minimumDamage = schemaFields.optional("minimum_damage", JsonCodecs.floatRange(0, 1_000_000), 0F, ActionSpec.DamageActionSpec::minimumDamage);
            JsonSchema.Field<ResourceLocation> scalingEffect = schemaFields.optional("scaling_effect", JsonCodecs.RESOURCE_LOCATION, null, ActionSpec.DamageActionSpec::scalingEffect);
            JsonSchema.Field<Float> perAmplifierMultiplier = schemaFields.optional("per_amplifier_multiplier", JsonCodecs.floatRange(0, 1000), 0F, ActionSpec.DamageActionSpec::perAmplifierMultiplier);
            JsonSchema.Field<ResourceLocation> resistanceAttribute = schemaFields.optional("resistance_attribute", JsonCodecs.RESOURCE_LOCATION, null, ActionSpec.DamageActionSpec::resistanceAttribute);
            // physical_fraction defaults to null so the build step can choose a default based on
            // the damage type.
            JsonSchema.Field<Float> physicalFraction = schemaFields.optional("physical_fraction", JsonCodecs.floatRange(0, 1), null, ActionSpec.DamageActionSpec::physicalFraction);
            // The damage-type value is read three times from the same decoded DamageSource, to get
            // its type and its fire type.
            return schemaFields.build(values -> new ActionSpec.DamageActionSpec(values.get(key), values.get(chance),
                            values.get(damageTypeField).type(),
                            values.get(damageTypeField).fireType(), values.get(damage), values.get(percentHealthDamage),
                            values.get(attackDamageMultiplier), values.get(ignoreArmor), values.get(missingHealthScaling),
                            values.get(cooldownEffect), values.get(minimumDamage), values.get(scalingEffect),
                            values.get(perAmplifierMultiplier), values.get(resistanceAttribute),
                            values.get(physicalFraction) != null ? values.get(physicalFraction)
                                    : values.get(damageTypeField).type() == DamageActionSpec.DamageType.MELEE ? 1F : 0F));
        }

        /** A namespaced id selects fire damage of that fire type; otherwise the name selects the damage type. */
        private static DamageSource readDamageSource(String value) {
            // Any string containing a colon is taken as a fire-type resource id. For example,
            // "turtlecore:fire" gives FIRE with that id.
            if (value.contains(":")) return new DamageSource(DamageActionSpec.DamageType.FIRE, JsonValues.parseResource(value));
            // Only these three lowercase names are recognised. The word "fire" without a namespace
            // has no case and throws as an unknown damage_type.
            DamageActionSpec.DamageType type = switch (value) {
                case "spell" -> DamageActionSpec.DamageType.SPELL;
                case "melee" -> DamageActionSpec.DamageType.MELEE;
                case "frozen" -> DamageActionSpec.DamageType.FROZEN;
                default -> throw new IllegalArgumentException("Unknown damage_type: " + value);
            };
            return new DamageSource(type, null);
        }

        private static JsonCodec<DashActionSpec>
        createDashCodec() {
            JsonSchema.Fields<DashActionSpec> schemaFields = createActionFields("dash");
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, DashActionSpec::chance);
            JsonSchema.Field<DashActionSpec.DashMode> mode = schemaFields.optional("mode", JsonCodecs.enumeration(DashActionSpec.DashMode.class), DashActionSpec.DEFAULT_MODE, DashActionSpec::mode);
            // Missing components give a pure forward dash of weight 1.
            JsonSchema.Field<Map<DashActionSpec.DashComponent, Float>> directionComponents = schemaFields.optional("direction_components", createDashComponentsCodec(), DashActionSpec.DEFAULT_DIRECTION_COMPONENTS, DashActionSpec::directionComponents);
            JsonSchema.Field<Float> distance = schemaFields.optional("distance", JsonCodecs.floatRange(0, 128), 1F, DashActionSpec::distance);
            // speed has a lower bound of 0.01, so it is never zero. timeout_ticks must be at least
            // 1.
            JsonSchema.Field<Float> speed = schemaFields.optional("speed", JsonCodecs.floatRange(0.01F, 32), 1.5F, DashActionSpec::speed);
            JsonSchema.Field<Float> stoppingDistance = schemaFields.optional("stopping_distance", JsonCodecs.floatRange(0, 128), 2F, DashActionSpec::stoppingDistance);
            JsonSchema.Field<Integer> timeoutTicks = schemaFields.optional("timeout_ticks", JsonCodecs.integer(1, 12_000), 60, DashActionSpec::timeoutTicks);
            // 0 is accepted here. validateRelations rejects 0 for DIRECTIONAL dashes only.
            JsonSchema.Field<Integer> rushTicks = schemaFields.optional("rush_ticks", JsonCodecs.integer(0, 12_000), 16, DashActionSpec::rushTicks);
            JsonSchema.Field<Float> rushDamage = schemaFields.optional("rush_damage", JsonCodecs.floatRange(0, 1_000_000), 0F, DashActionSpec::rushDamage);
            JsonSchema.Field<Float> rushKnockback = schemaFields.optional("rush_knockback", JsonCodecs.floatRange(0, 128), 1.5F, DashActionSpec::rushKnockback);
            JsonSchema.Field<Boolean> obstacleAvoidance = schemaFields.optional("obstacle_avoidance", JsonCodecs.BOOLEAN, true, DashActionSpec::obstacleAvoidance);
            JsonSchema.Field<Boolean> cancelOnShift = schemaFields.optional("cancel_on_shift", JsonCodecs.BOOLEAN, true, DashActionSpec::cancelOnShift);
            // The three messages default to empty strings rather than null.
            JsonSchema.Field<String> noTargetMessage = schemaFields.optional("no_target_message", JsonCodecs.STRING, "", DashActionSpec::noTargetMessage);
            JsonSchema.Field<String> onCancelMessage = schemaFields.optional("on_cancel_message", JsonCodecs.STRING, "", DashActionSpec::onCancelMessage);
            JsonSchema.Field<String> onTimeoutMessage = schemaFields.optional("on_timeout_message", JsonCodecs.STRING, "", DashActionSpec::onTimeoutMessage);
            return schemaFields.build(values -> new DashActionSpec(values.get(chance), values.get(mode),
                            values.get(directionComponents), values.get(distance), values.get(speed),
                            values.get(stoppingDistance), values.get(timeoutTicks),
                            values.get(rushTicks), values.get(rushDamage), values.get(rushKnockback),
                            values.get(obstacleAvoidance), values.get(cancelOnShift), values.get(noTargetMessage),
                            values.get(onCancelMessage), values.get(onTimeoutMessage)));
        }

        private static JsonCodec<Map<DashActionSpec.DashComponent, Float>>
        createDashComponentsCodec() {
            // Keys are DashComponent names read as an enum. Each weight lies between -128 and 128.
            return JsonCodecs.dictionary(
                    JsonCodecs.enumeration(DashActionSpec.DashComponent.class),
                    JsonCodecs.floatRange(-128, 128),
                    6);
        }

        private static JsonCodec<SummonActionSpec.ItemChoice>
        createItemChoiceCodec() {
            JsonSchema.Fields<SummonActionSpec.ItemChoice> schemaFields = JsonSchema.fields();
            JsonSchema.Field<ResourceLocation> item = schemaFields.required("item", JsonCodecs.RESOURCE_LOCATION, SummonActionSpec.ItemChoice::item);
            // A weight of 0 or less is rejected by the range's Float.MIN_VALUE bound, the same
            // bound the record constructor enforces.
            JsonSchema.Field<Float> weight = schemaFields.optional("weight", JsonCodecs.floatRange(Float.MIN_VALUE, Float.MAX_VALUE), 1F, SummonActionSpec.ItemChoice::weight);
            JsonSchema.Field<Integer> count = schemaFields.optional("count", JsonCodecs.integer(1, 64), 1, SummonActionSpec.ItemChoice::count);
            return schemaFields.build(values -> new SummonActionSpec.ItemChoice(values.get(item),
                            values.get(weight), values.get(count)));
        }

        private static JsonCodec<SummonActionSpec.EquipmentChoice>
        createEquipmentChoiceCodec() {
            JsonSchema.Fields<SummonActionSpec.EquipmentChoice> schemaFields = JsonSchema.fields();
            // The slot string is passed to EquipmentSlot::m_20747_ as the validator, in the same
            // way the blank check validates brand_id.
            JsonSchema.Field<String> slot = schemaFields.required("slot", JsonCodecs.STRING.validate(EquipmentSlot::m_20747_), SummonActionSpec.EquipmentChoice::slot);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, SummonActionSpec.EquipmentChoice::chance);
            JsonSchema.Field<Float> dropChance = schemaFields.optional("drop_chance", JsonCodecs.floatRange(0, 1), 0F, SummonActionSpec.EquipmentChoice::dropChance);
            // "items" is required but may be an empty list, capped at 256.
            JsonSchema.Field<List<SummonActionSpec.ItemChoice>> items = schemaFields.required("items", JsonCodecs.list(createItemChoiceCodec(), 256), SummonActionSpec.EquipmentChoice::items);
            return schemaFields.build(values -> new SummonActionSpec.EquipmentChoice(values.get(slot),
                            values.get(chance), values.get(dropChance), values.get(items)));
        }

        private static JsonCodec<SummonActionSpec.LoadoutChoice>
        createLoadoutChoiceCodec() {
            JsonSchema.Fields<SummonActionSpec.LoadoutChoice> schemaFields = JsonSchema.fields();
            JsonSchema.Field<Float> weight = schemaFields.optional("weight", JsonCodecs.floatRange(Float.MIN_VALUE, Float.MAX_VALUE), 1F, SummonActionSpec.LoadoutChoice::weight);
            // Loadout equipment is optional and defaults to an empty list.
            JsonSchema.Field<List<SummonActionSpec.EquipmentChoice>> equipment = schemaFields.optional("equipment", JsonCodecs.list(createEquipmentChoiceCodec(), 256), List.of(), SummonActionSpec.LoadoutChoice::equipment);
            JsonSchema.Field<Boolean> chooseOne = schemaFields.optional("choose_one", JsonCodecs.BOOLEAN, false, SummonActionSpec.LoadoutChoice::chooseOne);
            return schemaFields.build(values -> new SummonActionSpec.LoadoutChoice(values.get(weight),
                            values.get(equipment), values.get(chooseOne)));
        }

        private static JsonCodec<SummonActionSpec.EntityChoice>
        createEntityChoiceCodec() {
            JsonSchema.Fields<SummonActionSpec.EntityChoice> schemaFields = JsonSchema.fields();
            // Both nested lists are optional. Loadouts and direct equipment are decoded by
            // separate codec instances.
            JsonSchema.Field<ResourceLocation> entityType = schemaFields.required("entity_type", JsonCodecs.RESOURCE_LOCATION, SummonActionSpec.EntityChoice::entityType);
            JsonSchema.Field<Float> weight = schemaFields.optional("weight", JsonCodecs.floatRange(Float.MIN_VALUE, Float.MAX_VALUE), 1F, SummonActionSpec.EntityChoice::weight);
            JsonSchema.Field<List<SummonActionSpec.LoadoutChoice>> loadouts = schemaFields.optional("loadouts", JsonCodecs.list(createLoadoutChoiceCodec(), 256), List.of(), SummonActionSpec.EntityChoice::loadouts);
            JsonSchema.Field<List<SummonActionSpec.EquipmentChoice>> equipment = schemaFields.optional("equipment", JsonCodecs.list(createEquipmentChoiceCodec(), 256), List.of(), SummonActionSpec.EntityChoice::equipment);
            return schemaFields.build(values -> new SummonActionSpec.EntityChoice(values.get(entityType),
                            values.get(weight), values.get(loadouts), values.get(equipment)));
        }

        private static JsonCodec<ActionSpec.SummonActionSpec>
        createSummonCodec() {
            JsonSchema.Fields<ActionSpec.SummonActionSpec> schemaFields = createActionFields("summon");
            // behavior is decoded by SummonBehavior.CODEC and defaults to SummonBehavior.DEFAULT,
            // the same fallback the record applies to null.
            JsonSchema.Field<SummonBehavior> behavior = schemaFields.optional("behavior", SummonBehavior.CODEC, SummonBehavior.DEFAULT, ActionSpec.SummonActionSpec::behavior);
            JsonSchema.Field<Float> chance = schemaFields.optional("chance", JsonCodecs.floatRange(0, 1), 1F, ActionSpec.SummonActionSpec::chance);
            // Each count is checked alone against 1 to MAX_SUMMON_COUNT. The record constructor
            // then rejects a maximum below the minimum.
            JsonSchema.Field<Integer> minimumCount = schemaFields.optional("minimum_count", JsonCodecs.integer(1, SpellManager.MAX_SUMMON_COUNT), ActionSpec.SummonActionSpec.DEFAULT_COUNT, ActionSpec.SummonActionSpec::minimumCount);
            JsonSchema.Field<Integer> maximumCount = schemaFields.optional("maximum_count", JsonCodecs.integer(1, SpellManager.MAX_SUMMON_COUNT), ActionSpec.SummonActionSpec.DEFAULT_COUNT, ActionSpec.SummonActionSpec::maximumCount);
            JsonSchema.Field<Float> spawnRadius = schemaFields.optional("spawn_radius", JsonCodecs.floatRange(0, 128), 1.5F, ActionSpec.SummonActionSpec::spawnRadius);
            JsonSchema.Field<Integer> lifetimeTicks = schemaFields.optional("lifetime_ticks", JsonCodecs.integer(0, 12000), ActionSpec.SummonActionSpec.DEFAULT_LIFETIME_TICKS, ActionSpec.SummonActionSpec::lifetimeTicks);
            // The default is null rather than a boolean, so the build step can tell an absent key
            // from an explicit false.
            JsonSchema.Field<Boolean> alliedToCaster = schemaFields.optional("allied_to_caster", JsonCodecs.BOOLEAN, null, ActionSpec.SummonActionSpec::alliedToCaster);
            JsonSchema.Field<Boolean> inheritTarget = schemaFields.optional("inherit_target", JsonCodecs.BOOLEAN, true, ActionSpec.SummonActionSpec::inheritTarget);
            JsonSchema.Field<Boolean> hostile = schemaFields.optional("hostile", JsonCodecs.BOOLEAN, false, ActionSpec.SummonActionSpec::hostile);
            JsonSchema.Field<ResourceLocation> spawnParticle = schemaFields.optional("spawn_particle", JsonCodecs.RESOURCE_LOCATION, null, ActionSpec.SummonActionSpec::spawnParticle);
            JsonSchema.Field<Integer> spawnParticleCount = schemaFields.optional("spawn_particle_count", JsonCodecs.integer(0, 256), 0, ActionSpec.SummonActionSpec::spawnParticleCount);
            JsonSchema.Field<Float> spawnParticleSpread = schemaFields.optional("spawn_particle_spread", JsonCodecs.floatRange(0, 128), 0.5F, ActionSpec.SummonActionSpec::spawnParticleSpread);
            JsonSchema.Field<Float> spawnParticleHeight = schemaFields.optional("spawn_particle_height", JsonCodecs.floatRange(0, 128), 1F, ActionSpec.SummonActionSpec::spawnParticleHeight);
            JsonSchema.Field<Float> spawnParticleSpeed = schemaFields.optional("spawn_particle_speed", JsonCodecs.floatRange(0, 128), 0.01F, ActionSpec.SummonActionSpec::spawnParticleSpeed);
            JsonSchema.Field<ResourceLocation> spawnSound = schemaFields.optional("spawn_sound", JsonCodecs.RESOURCE_LOCATION, null, ActionSpec.SummonActionSpec::spawnSound);
            JsonSchema.Field<Float> spawnSoundVolume = schemaFields.optional("spawn_sound_volume", JsonCodecs.floatRange(0, 16), 1F, ActionSpec.SummonActionSpec::spawnSoundVolume);
            JsonSchema.Field<Float> spawnSoundPitch = schemaFields.optional("spawn_sound_pitch", JsonCodecs.floatRange(0.01F, 8), 1F, ActionSpec.SummonActionSpec::spawnSoundPitch);
            // At least one entity choice is required, with at most 64.
            JsonSchema.Field<List<SummonActionSpec.EntityChoice>> entities = schemaFields.required("entities", JsonCodecs.nonemptyList(createEntityChoiceCodec(), 64), ActionSpec.SummonActionSpec::entities);
            // Summons are allied to the caster unless hostile, when not set explicitly.
            return schemaFields.build(values -> new ActionSpec.SummonActionSpec(values.get(chance), values.get(minimumCount),
                            values.get(maximumCount), values.get(spawnRadius), values.get(lifetimeTicks),
                            values.get(alliedToCaster) == null ? !values.get(hostile)
                                    : values.get(alliedToCaster), values.get(inheritTarget),
                            values.get(hostile), values.get(spawnParticle), values.get(spawnParticleCount),
                            values.get(spawnParticleSpread), values.get(spawnParticleHeight),
                            values.get(spawnParticleSpeed), values.get(spawnSound), values.get(spawnSoundVolume),
                            values.get(spawnSoundPitch), values.get(entities), values.get(behavior)));
        }

        private static JsonCodec<ActionSpec>
        createActionsCodec() {
            // Each Variant pairs a type name, its record class and its codec. The name must equal
            // the string given to createActionFields in that codec, because decoding picks the
            // variant by that name and the schema then requires the same "type" value.
            List<Variant<?>> variants = List.of(
                    new Variant<>("ignite", IgniteActionSpec.class,
                            createIgniteCodec()),
                    new Variant<>("knockback", KnockbackActionSpec.class,
                            createKnockbackCodec()),
                    new Variant<>("explode", ExplodeActionSpec.class,
                            createExplodeCodec()),
                    new Variant<>("cast", CastActionSpec.class,
                            createCastCodec()),
                    new Variant<>("restore", RestoreActionSpec.class,
                            createRestoreCodec()),
                    new Variant<>("teleport", TeleportActionSpec.class,
                            createTeleportCodec()),
                    new Variant<>("grow", GrowActionSpec.class,
                            createGrowCodec()),
                    new Variant<>("lightning", LightningActionSpec.class,
                            createLightningCodec()),
                    new Variant<>("launch", LaunchActionSpec.class,
                            createLaunchCodec()),
                    new Variant<>("extinguish", ExtinguishActionSpec.class,
                            createExtinguishCodec()),
                    new Variant<>("freeze", FreezeActionSpec.class,
                            createFreezeCodec()),
                    new Variant<>("till", TillActionSpec.class,
                            createTillCodec()),
                    new Variant<>("drain_liquid", DrainLiquidActionSpec.class,
                            createDrainLiquidCodec()),
                    new Variant<>("mob_target", MobTargetActionSpec.class,
                            createMobTargetCodec()),
                    new Variant<>("recall", RecallActionSpec.class,
                            createRecallCodec()),
                    new Variant<>("brand", BrandActionSpec.class,
                            createBrandCodec()),
                    new Variant<>("reveal", RevealActionSpec.class,
                            createRevealCodec()),
                    new Variant<>("taunt", TauntActionSpec.class,
                            createTauntCodec()),
                    new Variant<>("effects", EffectsActionSpec.class,
                            createEffectsCodec()),
                    new Variant<>("damage", DamageActionSpec.class,
                            createDamageCodec()),
                    new Variant<>("dash", DashActionSpec.class,
                            createDashCodec()),
                    new Variant<>("summon", ActionSpec.SummonActionSpec.class,
                            createSummonCodec()));
            // byName serves decoding. The variants list itself serves encoding, where lookup is by
            // class.
            Map<String, Variant<?>> byName = new HashMap<>();
            variants.forEach(values -> {
                byName.put(values.name(), values);
                // Each variant codec is cast to JsonSchema. A codec of any other kind would fail
                // this cast while Schema is being initialised.
                ACTION_SCHEMAS.put(values.name(), (JsonSchema<?>) values.codec());
            });
            // When encoding, the name comes from the first variant whose class matches the value.
            // The records are distinct classes, so exactly one matches any registered action, and
            // any other class throws.
            return JsonCodecs.dispatch("type", value -> variants.stream()
                    .filter(variant -> variant.type().isInstance(value)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Unregistered action class: " + value.getClass())).name(), name -> {
                // When decoding, an unknown type name gives null, and the dispatch codec decides
                // how to report it.
                Variant<?> variant = byName.get(name);
                // Each looked-up codec is wrapped so that validateRelations runs on its values,
                // using the fixed id turtlecore:action and the root path "$" in any messages.
                return variant == null ? null : variant.codec()
                        .validate(value -> validateRelations(new ResourceLocation("turtlecore", "action"), "$", value));
            });
        }

        /**
         * Built once when Schema initialises. This fills ACTION_SCHEMAS as a side effect, so it
         * must stay below that field's declaration.
         */
        private static final JsonCodec<ActionSpec> CODEC = createActionsCodec();

        /**
         * Carries the damage type and the optional fire type through the single damage_type key.
         * fireType is non-null only for FIRE sources read from a namespaced id.
         */
        private record DamageSource(DamageActionSpec.DamageType type, ResourceLocation fireType) {}

        /**
         * Registration entry that ties a type name and a record class to the codec for that class.
         */
        private record Variant<T extends ActionSpec>(
                String name, Class<T> type, JsonCodec<T> codec) {}

        /**
         * Schema has only static members, so creating an instance throws.
         */
        private Schema() {
            throw new UnsupportedOperationException("Utility class");
        }
    }
}
