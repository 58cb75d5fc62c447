/*
 * Holds one spell definition as an immutable record and converts it to and from JSON through a
 * two-level schema. The root object carries cooldown, classes, icon, description and resource
 * costs, and nests the behaviour fields under a required "spell" object. Decoding builds a
 * SpellSpec from the nested body with placeholder root values, then the root schema copies it
 * through the Builder and overwrites those root values. Both schemas are built once by
 * getRootSchema and kept in static fields shared by CODEC and the field-codec lookups. Every
 * decode through CODEC also passes the result to SpellManager.validateRelations.
 */
package net.albevia.turtlecore.spell.spec;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.spell.SpellManager;
import net.albevia.turtlecore.spell.SpellType;

import org.jetbrains.annotations.Nullable;

/**
 * Every record component is normalized by the compact constructor below, so collections are never
 * null on a constructed instance and nested specs fall back to their DEFAULT or EMPTY values.
 */
public record SpellSpec(
        int cooldownTicks,
        Set<String> spellClasses,
        @Nullable ResourceLocation iconTexture,
        String description,
        SpellType type,
        float range,
        float angleDegrees,
        float speed,
        int durationTicks,
        int pulses,
        List<ActionGroupSpec> actionGroups,
        ResourceLocation particle,
        @Nullable Integer colorRgb,
        CastOrigin origin,
        @Nullable ResourceLocation auraTexture,
        boolean tintAura,
        boolean useFloorParticles,
        int maxChannelTicks,
        @Nullable String toggleCondition,
        List<SpellResourceCostSpec> resourceCosts,
        List<ActionGroupSpec> onCastGroups,
        List<ActionGroupSpec> onEndGroups,
        ProjectileSpec projectile,
        EmitterSpec emitter,
        float damage,
        float percentHealthDamage,
        @Nullable Float radius,
        @Nullable Float particleScale,
        @Nullable String visualAction,
        @Nullable Float beamRadius,
        BeamSettings beam,
        PresentationSpec castEvent,
        CombatSpec combat
) {
    /**
     * The schema comes from a lambda instead of being built here because createBodyCodec reads
     * DEFAULT_ORIGIN and DEFAULT_PARTICLE. Those fields are not compile-time constants and are
     * assigned later in textual order, so building the schema during class initialization would
     * see them as null. After decoding, each spec is checked by SpellManager.validateRelations
     * under a fixed identifier.
     */
    public static final JsonCodec<SpellSpec> CODEC = JsonCodecs.lazy(() ->
            getRootSchema().validate(spec ->
                    SpellManager.validateRelations(new ResourceLocation("turtlecore", "definition"), spec)));
    /**
     * Cached root schema, created on the first call to getRootSchema and reused after that.
     */
    private static JsonSchema<SpellSpec> rootSchema;
    /**
     * Cached body schema for the nested "spell" object; it is assigned in the same synchronized
     * block as rootSchema, so reading it is only meaningful after getRootSchema has run.
     */
    private static JsonSchema<SpellSpec> bodySchema;

    /**
     * Convenience constructor for callers that have no combat settings; it delegates with
     * CombatSpec.DEFAULT, which is also what the compact constructor would substitute for null.
     */
    public SpellSpec(int cooldownTicks, Set<String> spellClasses, @Nullable ResourceLocation iconTexture,
                     String description, SpellType type, float range, float angleDegrees, float speed,
                     int durationTicks, int pulses, List<ActionGroupSpec> actionGroups, ResourceLocation particle,
                     @Nullable Integer colorRgb, CastOrigin origin, @Nullable ResourceLocation auraTexture,
                     boolean tintAura, boolean useFloorParticles, int maxChannelTicks,
                     @Nullable String toggleCondition, List<SpellResourceCostSpec> resourceCosts,
                     List<ActionGroupSpec> onCastGroups, List<ActionGroupSpec> onEndGroups,
                     ProjectileSpec projectile, EmitterSpec emitter, float damage, float percentHealthDamage,
                     @Nullable Float radius, @Nullable Float particleScale, @Nullable String visualAction,
                     @Nullable Float beamRadius, BeamSettings beam, PresentationSpec castEvent) {
        this(cooldownTicks, spellClasses, iconTexture, description, type, range, angleDegrees, speed, durationTicks,
                pulses, actionGroups, particle, colorRgb, origin, auraTexture, tintAura, useFloorParticles,
                maxChannelTicks, toggleCondition, resourceCosts, onCastGroups, onEndGroups, projectile, emitter,
                damage, percentHealthDamage, radius, particleScale, visualAction, beamRadius, beam, castEvent,
                CombatSpec.DEFAULT);
    }

    /**
     * Null collections become empty immutable ones, and non-null collections are copied with
     * Set.copyOf or List.copyOf. This means null elements throw, duplicate classes collapse, and
     * later changes to the caller's collection have no effect. Null nested specs are replaced by
     * their shared defaults. Fields not handled here, such as type, particle, origin, description
     * and the nullable Float and String fields, are stored exactly as given, null included.
     */
    public SpellSpec {
        combat = combat == null ? CombatSpec.DEFAULT : combat;
        spellClasses = spellClasses == null ? Set.of() : Set.copyOf(spellClasses);
        actionGroups = actionGroups == null ? List.of() : List.copyOf(actionGroups);
        resourceCosts = resourceCosts == null ? List.of() : List.copyOf(resourceCosts);
        onCastGroups = onCastGroups == null ? List.of() : List.copyOf(onCastGroups);
        onEndGroups = onEndGroups == null ? List.of() : List.copyOf(onEndGroups);
        projectile = projectile == null ? ProjectileSpec.DEFAULT : projectile;
        emitter = emitter == null ? EmitterSpec.DEFAULT : emitter;
        beam = beam == null ? BeamSettings.DEFAULT : beam;
        castEvent = castEvent == null ? PresentationSpec.EMPTY : castEvent;
    }

    /**
     * Starts a Builder seeded with every component of the given spec; the root schema uses this to
     * overwrite only its own fields on the decoded body.
     */
    public static Builder from(SpellSpec spellSpec) {
        return new Builder(spellSpec);
    }

    /**
     * Synchronized so that concurrent first callers cannot build the schemas twice or see
     * rootSchema set while bodySchema is still null. The body is built first because the root
     * schema embeds it as its "spell" field.
     */
    private static synchronized JsonSchema<SpellSpec> getRootSchema() {
        if (rootSchema == null) {
            bodySchema = createBodyCodec();
            rootSchema = createRootCodec(bodySchema);
        }
        return rootSchema;
    }

    /**
     * Returns the codec registered for a root-level key such as "cooldown_ticks" or "spell",
     * building the schemas first if needed.
     */
    public static JsonCodec<?> getRootFieldCodec(String field) {
        return getRootSchema().getFieldCodec(field);
    }

    public static JsonCodec<?> getBodyFieldCodec(String field) {
        // Called only for its side effect: it makes sure bodySchema has been assigned, otherwise
        // the next line could dereference null on first use.
        getRootSchema();
        return bodySchema.getFieldCodec(field);
    }

    /**
     * Decodes the full root object, including the nested "spell" body and relation validation. Any
     * error handling on malformed input is left to the codec.
     */
    public static SpellSpec fromJson(JsonObject json) {
        return CODEC.decode(json);
    }

    /**
     * Encodes through the root schema, which writes a JSON object, so the getAsJsonObject cast
     * holds for output produced here.
     */
    public static JsonObject toJson(SpellSpec spellSpec) {
        return CODEC.encode(spellSpec).getAsJsonObject();
    }

    /**
     * Builds the codec for the optional "beam" object. Each key is range-checked and, when absent,
     * falls back to the same values as BeamSettings.DEFAULT: speed 2, ramp 0 and max speed 20.
     */
    private static JsonCodec<BeamSettings> createBeamCodec() {
        JsonSchema.Fields<BeamSettings> fields = JsonSchema.fields();
        JsonSchema.Field<Float> speed = fields.optional(
                "speed",
                JsonCodecs.floatRange(0.0D, 20.0D),
                2.0f,
                BeamSettings::speed
        );
        JsonSchema.Field<Float> speedRampPerSecond = fields.optional(
                "speed_ramp_per_second",
                JsonCodecs.floatRange(-20.0D, 20.0D),
                0.0f,
                BeamSettings::speedRampPerSecond
        );
        JsonSchema.Field<Float> maxSpeed = fields.optional(
                "max_speed",
                JsonCodecs.floatRange(0.0D, 20.0D),
                20.0f,
                BeamSettings::maxSpeed
        );
        return fields.build(values -> new BeamSettings(
                values.get(speed),
                values.get(speedRampPerSecond),
                values.get(maxSpeed)
        ));
    }

    /**
     * Builds the schema for the nested "spell" object, which holds everything except the
     * root-level fields.
     */
    private static JsonSchema<SpellSpec> createBodyCodec() {
        JsonSchema.Fields<SpellSpec> fields = JsonSchema.fields();
        // The spell type is the only required key in the body, so a body object without "type"
        // fails to decode.
        JsonSchema.Field<SpellType> type = fields.required("type", JsonCodecs.enumeration(SpellType.class), SpellSpec::type);
        JsonSchema.Field<CombatSpec> combat = fields.optional("combat", CombatSpec.CODEC, CombatSpec.DEFAULT, SpellSpec::combat);
        JsonSchema.Field<PresentationSpec> castEvent = fields.optional("cast_event", PresentationSpec.CODEC,
                PresentationSpec.EMPTY, SpellSpec::castEvent);
        // A null default means that when "radius" is absent the record keeps null rather than a
        // number; the same applies to particle_scale, visual_action, beam_radius, color_rgb,
        // aura_texture and toggle_condition.
        JsonSchema.Field<Float> radius = fields.optional(
                "radius",
                JsonCodecs.floatRange(0.0D, 128.0D),
                null,
                SpellSpec::radius
        );
        JsonSchema.Field<Float> particleScale = fields.optional(
                "particle_scale",
                JsonCodecs.floatRange(0.01D, 4.0D),
                null,
                SpellSpec::particleScale
        );
        JsonSchema.Field<String> visualAction = fields.optional(
                "visual_action",
                JsonCodecs.STRING,
                null,
                SpellSpec::visualAction
        );
        JsonSchema.Field<Float> beamRadius = fields.optional(
                "beam_radius",
                JsonCodecs.floatRange(0.01D, 16.0D),
                null,
                SpellSpec::beamRadius
        );
        // A fresh beam codec is created each time this method runs, which happens once because
        // getRootSchema caches the resulting schema.
        JsonSchema.Field<BeamSettings> beam = fields.optional("beam", createBeamCodec(), BeamSettings.DEFAULT, SpellSpec::beam);
        JsonSchema.Field<Float> damage = fields.optional("damage", JsonCodecs.floatRange(0.0D, 1_000_000.0D), 0.0f, SpellSpec::damage);
        JsonSchema.Field<Float> percentHealthDamage = fields.optional(
                "percent_health_damage",
                JsonCodecs.floatRange(0.0D, 1_000_000.0D),
                0.0f,
                SpellSpec::percentHealthDamage
        );
        // The upper bound comes from SpellManager.MAX_RANGE, so raising the engine limit
        // automatically widens what JSON may contain.
        JsonSchema.Field<Float> range = fields.optional("range", JsonCodecs.floatRange(0.0D, SpellManager.MAX_RANGE), DEFAULT_RANGE, SpellSpec::range);
        JsonSchema.Field<Float> angleDegrees = fields.optional(
                "angle_degrees",
                JsonCodecs.floatRange(0.0D, 360.0D),
                DEFAULT_ANGLE_DEGREES,
                SpellSpec::angleDegrees
        );
        JsonSchema.Field<Float> speed = fields.optional("speed", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT_SPEED, SpellSpec::speed);
        JsonSchema.Field<Integer> durationTicks = fields.optional(
                "duration_ticks",
                JsonCodecs.integer(0, SpellManager.MAX_DURATION_TICKS),
                DEFAULT_DURATION_TICKS,
                SpellSpec::durationTicks
        );
        // Pulses must be at least 1, unlike durations and counts elsewhere that accept 0.
        JsonSchema.Field<Integer> pulses = fields.optional("pulses", JsonCodecs.integer(1, SpellManager.MAX_PULSES), DEFAULT_PULSES, SpellSpec::pulses);
        JsonSchema.Field<List<ActionGroupSpec>> actionGroups = fields.optional(
                "action_groups",
                ActionGroupSpec.LIST_CODEC,
                List.of(),
                SpellSpec::actionGroups
        );
        JsonSchema.Field<ResourceLocation> particle = fields.optional(
                "particle",
                PresentationSpec.PARTICLE_CODEC,
                DEFAULT_PARTICLE,
                SpellSpec::particle
        );
        JsonSchema.Field<Integer> colorRgb = fields.optional("color_rgb", JsonCodecs.RGB, null, SpellSpec::colorRgb);
        JsonSchema.Field<CastOrigin> origin = fields.optional("origin", CastOrigin.CODEC, DEFAULT_ORIGIN, SpellSpec::origin);
        JsonSchema.Field<ResourceLocation> auraTexture = fields.optional(
                "aura_texture",
                JsonCodecs.RESOURCE_LOCATION,
                null,
                SpellSpec::auraTexture
        );
        JsonSchema.Field<Boolean> tintAura = fields.optional("tint_aura", JsonCodecs.BOOLEAN, true, SpellSpec::tintAura);
        JsonSchema.Field<Boolean> useFloorParticles = fields.optional(
                "use_floor_particles",
                JsonCodecs.BOOLEAN,
                false,
                SpellSpec::useFloorParticles
        );
        // Channel time is limited to 0–12000 ticks, the same bounds used for cooldown_ticks in the
        // root schema.
        JsonSchema.Field<Integer> maxChannelTicks = fields.optional(
                "max_channel_ticks",
                JsonCodecs.integer(0, 12_000),
                DEFAULT_MAX_CHANNEL_TICKS,
                SpellSpec::maxChannelTicks
        );
        JsonSchema.Field<String> toggleCondition = fields.optional(
                "toggle_condition",
                JsonCodecs.STRING,
                null,
                SpellSpec::toggleCondition
        );
        JsonSchema.Field<List<ActionGroupSpec>> onCastGroups = fields.optional(
                "on_cast",
                ActionGroupSpec.LIST_CODEC,
                List.of(),
                SpellSpec::onCastGroups
        );
        JsonSchema.Field<List<ActionGroupSpec>> onEndGroups = fields.optional(
                "on_end",
                ActionGroupSpec.LIST_CODEC,
                List.of(),
                SpellSpec::onEndGroups
        );
        JsonSchema.Field<ProjectileSpec> projectile = fields.optional(
                "projectile",
                ProjectileSpec.CODEC,
                ProjectileSpec.DEFAULT,
                SpellSpec::projectile
        );
        JsonSchema.Field<EmitterSpec> emitter = fields.optional(
                "emitter",
                EmitterSpec.CODEC,
                EmitterSpec.DEFAULT,
                SpellSpec::emitter
        );
        // Cooldown, classes, icon, description and resource costs are filled with placeholders
        // here because the body JSON never contains them. createRootCodec replaces all five
        // through the Builder, so these values only persist if the body schema is used on its own.
        return fields.build(values -> new SpellSpec(
                DEFAULT_COOLDOWN_TICKS,
                Set.of(),
                null,
                "",
                values.get(type),
                values.get(range),
                values.get(angleDegrees),
                values.get(speed),
                values.get(durationTicks),
                values.get(pulses),
                values.get(actionGroups),
                values.get(particle),
                values.get(colorRgb),
                values.get(origin),
                values.get(auraTexture),
                values.get(tintAura),
                values.get(useFloorParticles),
                values.get(maxChannelTicks),
                values.get(toggleCondition),
                List.of(),
                values.get(onCastGroups),
                values.get(onEndGroups),
                values.get(projectile),
                values.get(emitter),
                values.get(damage),
                values.get(percentHealthDamage),
                values.get(radius),
                values.get(particleScale),
                values.get(visualAction),
                values.get(beamRadius),
                values.get(beam),
                values.get(castEvent),
                values.get(combat)
        ));
    }

    /**
     * Builds the outer schema: the root-level fields plus the required "spell" body, merged into a
     * single SpellSpec.
     */
    private static JsonSchema<SpellSpec> createRootCodec(JsonSchema<SpellSpec> bodySchema) {
        JsonSchema.Fields<SpellSpec> fields = JsonSchema.fields();
        // Only the value 2 is accepted, and encoding always writes 2. The decoded value is not
        // stored, so the field handle is discarded.
        fields.optional("schema_version", JsonCodecs.integer(2, 2), 2, ignored -> 2);
        JsonSchema.Field<Integer> cooldownTicks = fields.optional(
                "cooldown_ticks",
                JsonCodecs.integer(0, 12_000),
                DEFAULT_COOLDOWN_TICKS,
                SpellSpec::cooldownTicks
        );
        // Class names are normalized on decode: trimmed, lowercased with Locale.ROOT, and spaces
        // and hyphens turned into underscores. For example, " Fire-Mage " becomes "fire_mage".
        // Encoding writes the stored names unchanged but sorted, so output order is stable even
        // though the set has no order. At most 256 entries are accepted.
        JsonSchema.Field<List<String>> classes = fields.optional(
                "classes",
                JsonCodecs.list(
                        JsonCodecs.STRING.map(
                                value -> value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'),
                                value -> value
                        ),
                        256
                ),
                List.of(),
                spell -> spell.spellClasses().stream().sorted().toList()
        );
        JsonSchema.Field<ResourceLocation> icon = fields.optional(
                "icon",
                JsonCodecs.RESOURCE_LOCATION,
                null,
                SpellSpec::iconTexture
        );
        JsonSchema.Field<String> description = fields.optional(
                "description",
                JsonCodecs.STRING,
                "",
                SpellSpec::description
        );
        JsonSchema.Field<List<SpellResourceCostSpec>> resourceCosts = fields.optional(
                "resource_costs",
                JsonCodecs.list(SpellResourceCostSpec.CODEC, SpellManager.MAX_RESOURCE_COSTS),
                List.of(),
                SpellSpec::resourceCosts
        );
        // The body schema decodes the nested object. On encode, the whole spec is handed to it
        // unchanged, and the body schema writes only its own fields from it.
        JsonSchema.Field<SpellSpec> spell = fields.required("spell", bodySchema, body -> body);
        // The root fields overwrite the body's placeholders. Set.copyOf merges names that become
        // equal after normalization, so ["Fire Mage", "fire-mage"] yields the single class
        // "fire_mage".
        return fields.build(values -> from(values.get(spell))
                .cooldownTicks(values.get(cooldownTicks))
                .spellClasses(Set.copyOf(values.get(classes)))
                .iconTexture(values.get(icon))
                .description(values.get(description))
                .resourceCosts(values.get(resourceCosts))
                .build());
    }

    public static final int DEFAULT_COOLDOWN_TICKS = 0;
    public static final Set<String> DEFAULT_CLASSES = Set.of();
    public static final float DEFAULT_RANGE = 0.0f;
    public static final float DEFAULT_ANGLE_DEGREES = 60.0f;
    public static final float DEFAULT_SPEED = 0.0f;
    public static final int DEFAULT_DURATION_TICKS = 0;
    public static final int DEFAULT_PULSES = 1;
    public static final int DEFAULT_MAX_CHANNEL_TICKS = 0;
    public static final CastOrigin DEFAULT_ORIGIN = CastOrigin.CASTER;
    /**
     * Used when "particle" is absent from the body JSON; it names the vanilla dust particle type.
     */
    public static final ResourceLocation DEFAULT_PARTICLE = new ResourceLocation("minecraft", "dust");

    /**
     * Describes how fast a beam animation advances, in cycles per second, with an optional linear
     * ramp toward a limit.
     */
    public record BeamSettings(float speed, float speedRampPerSecond, float maxSpeed) {
        public static final BeamSettings DEFAULT = new BeamSettings(2.0f, 0.0f, 20.0f);
        /**
         * Minecraft's standard server tick rate, used to convert entity age in ticks to seconds.
         */
        private static final double TICKS_PER_SECOND = 20.0D;

        /**
         * Integrates speed over time. A positive ramp accelerates toward maxSpeed, a negative one
         * decelerates toward 0, and speed then holds at that target. Example: speed 2, ramp 4, max
         * 20 at 100 ticks (5 s) gives a ramp time of (20−2)/4 = 4.5 s, ramped cycles 2·4.5 +
         * 0.5·4·4.5² = 49.5, then 20·0.5 = 10, so 59.5 in total. Negative ages count as 0.
         */
        public double getCycles(double ageTicks) {
            double elapsedSeconds = Math.max(0.0D, ageTicks) / TICKS_PER_SECOND;
            // With no ramp the speed is constant; the defaults (2, 0, 20) at 40 ticks give 2·2 = 4
            // cycles.
            if (this.speedRampPerSecond == 0.0f) {
                return this.speed * elapsedSeconds;
            }

            // The ramp direction selects the target: maxSpeed when accelerating, 0 when
            // decelerating. A decelerating beam therefore stops and then accumulates no more
            // cycles.
            double targetSpeed = this.speedRampPerSecond > 0.0f ? this.maxSpeed : 0.0D;
            double rampDurationSeconds = (targetSpeed - this.speed) / this.speedRampPerSecond;
            // A negative ramp duration, for example speed 5 above max 3 with ramp 1 giving −2 s,
            // is clamped to 0, so the beam moves at the target speed from the start. Otherwise the
            // ramp ends early if not enough time has passed.
            double rampAge = Math.min(elapsedSeconds, Math.max(0.0D, rampDurationSeconds));
            double rampedCycles = this.speed * rampAge
                    + 0.5D * this.speedRampPerSecond * rampAge * rampAge;
            // Time left after the ramp is spent at the target speed. For speed 2 and ramp −1 this
            // adds 0, so the total stays at 2·2 − 0.5·1·2² = 2 cycles after 2 seconds.
            double constantSpeedCycles = targetSpeed * Math.max(0.0D, elapsedSeconds - rampAge);
            return rampedCycles + constantSpeedCycles;
        }
    }

    public @Nullable Integer colorRgb() { return this.colorRgb; }

    public @Nullable ResourceLocation auraTexture() { return this.auraTexture; }

    public @Nullable String toggleCondition() { return this.toggleCondition; }

    public @Nullable Float radius() { return this.radius; }

    public @Nullable Float particleScale() { return this.particleScale; }

    public @Nullable String visualAction() { return this.visualAction; }

    public @Nullable Float beamRadius() { return this.beamRadius; }

    /**
     * Mutable copy of every component, used to change a few fields of an existing spec. Setters do
     * no range checks or class-name normalization. build only goes through the compact
     * constructor, so values set here skip both the JSON range checks and
     * SpellManager.validateRelations.
     */
    public static final class Builder {
        private int cooldownTicks;
        private Set<String> spellClasses;
        private ResourceLocation iconTexture;
        private String description;
        private SpellType type;
        private Float radius;
        private Float particleScale;
        private String visualAction;
        private Float beamRadius;
        private BeamSettings beam;
        private PresentationSpec castEvent;
        private CombatSpec combat;
        private float damage;
        private float percentHealthDamage;
        private float range;
        private float angleDegrees;
        private float speed;
        private int durationTicks;
        private int pulses;
        private List<ActionGroupSpec> actionGroups;
        private ResourceLocation particle;
        private Integer colorRgb;
        private CastOrigin origin;
        private ResourceLocation auraTexture;
        private boolean tintAura;
        private boolean useFloorParticles;
        private int maxChannelTicks;
        private String toggleCondition;
        private List<SpellResourceCostSpec> resourceCosts;
        private List<ActionGroupSpec> onCastGroups;
        private List<ActionGroupSpec> onEndGroups;
        private ProjectileSpec projectile;
        private EmitterSpec emitter;

        /**
         * Only reachable through SpellSpec.from, so a Builder always starts as a full copy of a
         * valid instance rather than with unset fields.
         */
        private Builder(SpellSpec spellSpec) {
            this.cooldownTicks = spellSpec.cooldownTicks();
            this.spellClasses = spellSpec.spellClasses();
            this.iconTexture = spellSpec.iconTexture();
            this.description = spellSpec.description();
            this.type = spellSpec.type();
            this.radius = spellSpec.radius();
            this.particleScale = spellSpec.particleScale();
            this.visualAction = spellSpec.visualAction();
            this.beamRadius = spellSpec.beamRadius();
            this.beam = spellSpec.beam();
            this.castEvent = spellSpec.castEvent();
            this.combat = spellSpec.combat();
            this.damage = spellSpec.damage();
            this.percentHealthDamage = spellSpec.percentHealthDamage();
            this.range = spellSpec.range();
            this.angleDegrees = spellSpec.angleDegrees();
            this.speed = spellSpec.speed();
            this.durationTicks = spellSpec.durationTicks();
            this.pulses = spellSpec.pulses();
            this.actionGroups = spellSpec.actionGroups();
            this.particle = spellSpec.particle();
            this.colorRgb = spellSpec.colorRgb();
            this.origin = spellSpec.origin();
            this.auraTexture = spellSpec.auraTexture();
            this.tintAura = spellSpec.tintAura();
            this.useFloorParticles = spellSpec.useFloorParticles();
            this.maxChannelTicks = spellSpec.maxChannelTicks();
            this.toggleCondition = spellSpec.toggleCondition();
            this.resourceCosts = spellSpec.resourceCosts();
            this.onCastGroups = spellSpec.onCastGroups();
            this.onEndGroups = spellSpec.onEndGroups();
            this.projectile = spellSpec.projectile();
            this.emitter = spellSpec.emitter();
        }

        public Builder cooldownTicks(int cooldownTicks) {
            this.cooldownTicks = cooldownTicks;
            return this;
        }

        /**
         * The set is stored as given and copied only at build time; names are not normalized here,
         * unlike names decoded from the "classes" JSON key.
         */
        public Builder spellClasses(Set<String> spellClasses) {
            this.spellClasses = spellClasses;
            return this;
        }

        public Builder iconTexture(ResourceLocation iconTexture) {
            this.iconTexture = iconTexture;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder type(SpellType type) {
            this.type = type;
            return this;
        }

        public Builder radius(Float radius) {
            this.radius = radius;
            return this;
        }

        public Builder particleScale(Float particleScale) {
            this.particleScale = particleScale;
            return this;
        }

        public Builder visualAction(String visualAction) {
            this.visualAction = visualAction;
            return this;
        }

        public Builder beamRadius(Float beamRadius) {
            this.beamRadius = beamRadius;
            return this;
        }

        public Builder castEvent(PresentationSpec castEvent) {
            this.castEvent = castEvent;
            return this;
        }

        public Builder beam(BeamSettings beam) {
            this.beam = beam;
            return this;
        }

        public Builder damage(float damage) {
            this.damage = damage;
            return this;
        }

        public Builder percentHealthDamage(float percentHealthDamage) {
            this.percentHealthDamage = percentHealthDamage;
            return this;
        }

        public Builder range(float range) {
            this.range = range;
            return this;
        }

        public Builder angleDegrees(float angleDegrees) {
            this.angleDegrees = angleDegrees;
            return this;
        }

        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder durationTicks(int durationTicks) {
            this.durationTicks = durationTicks;
            return this;
        }

        public Builder pulses(int pulses) {
            this.pulses = pulses;
            return this;
        }

        public Builder actionGroups(List<ActionGroupSpec> actionGroups) {
            this.actionGroups = actionGroups;
            return this;
        }

        public Builder particle(ResourceLocation particle) {
            this.particle = particle;
            return this;
        }

        public Builder colorRgb(Integer colorRgb) {
            this.colorRgb = colorRgb;
            return this;
        }

        public Builder origin(CastOrigin origin) {
            this.origin = origin;
            return this;
        }

        public Builder auraTexture(ResourceLocation auraTexture) {
            this.auraTexture = auraTexture;
            return this;
        }

        public Builder tintAura(boolean tintAura) {
            this.tintAura = tintAura;
            return this;
        }

        public Builder useFloorParticles(boolean useFloorParticles) {
            this.useFloorParticles = useFloorParticles;
            return this;
        }

        public Builder maxChannelTicks(int maxChannelTicks) {
            this.maxChannelTicks = maxChannelTicks;
            return this;
        }

        public Builder toggleCondition(String toggleCondition) {
            this.toggleCondition = toggleCondition;
            return this;
        }

        /**
         * A null list is accepted here and becomes an empty list when build runs the compact
         * constructor.
         */
        public Builder resourceCosts(List<SpellResourceCostSpec> resourceCosts) {
            this.resourceCosts = resourceCosts;
            return this;
        }

        public Builder onCastGroups(List<ActionGroupSpec> onCastGroups) {
            this.onCastGroups = onCastGroups;
            return this;
        }

        public Builder onEndGroups(List<ActionGroupSpec> onEndGroups) {
            this.onEndGroups = onEndGroups;
            return this;
        }

        public Builder projectile(ProjectileSpec projectile) {
            this.projectile = projectile;
            return this;
        }

        public Builder emitter(EmitterSpec emitter) {
            this.emitter = emitter;
            return this;
        }

        /**
         * Passing null here is accepted; build turns it into CombatSpec.DEFAULT.
         */
        public Builder combat(CombatSpec combat) {
            this.combat = combat;
            return this;
        }

        /**
         * Creates a new record from the current builder state, so the builder can be reused.
         * Collections are copied by the compact constructor, and later changes to lists passed to
         * the setters do not affect specs already built.
         */
        public SpellSpec build() {
            return new SpellSpec(
                    this.cooldownTicks,
                    this.spellClasses,
                    this.iconTexture,
                    this.description,
                    this.type,
                    this.range,
                    this.angleDegrees,
                    this.speed,
                    this.durationTicks,
                    this.pulses,
                    this.actionGroups,
                    this.particle,
                    this.colorRgb,
                    this.origin,
                    this.auraTexture,
                    this.tintAura,
                    this.useFloorParticles,
                    this.maxChannelTicks,
                    this.toggleCondition,
                    this.resourceCosts,
                    this.onCastGroups,
                    this.onEndGroups,
                    this.projectile,
                    this.emitter,
                    this.damage,
                    this.percentHealthDamage,
                    this.radius,
                    this.particleScale,
                    this.visualAction,
                    this.beamRadius,
                    this.beam,
                    this.castEvent,
                    this.combat
            );
        }
    }
}
