/*
 * Describes an emitter as an immutable record of mode, timing, geometry, force, impact and spike
 * settings. Values come from JSON through a codec whose fields each fall back to DEFAULT. The
 * record's compact constructor fills in nulls and rejects inverted or out-of-range numbers. After
 * decoding, the codec runs cross-field checks that tie mode-specific settings to their mode.
 * SpikeSettings has its own codec, which the emitter codec embeds. Both validate methods pass the
 * value and its codec to SpellManager.validateValue.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.spell.SpellManager;

/**
 * The record has 26 components, with behavior last. The 25-argument constructor below lets callers
 * leave behavior out and get EmitterBehavior.DEFAULT.
 */
public record EmitterSpec(Mode mode, int durationTicks, int intervalTicks, int particleIntervalTicks, int particlesPerPulse, float radius, float height, float verticalOffset, ResourceLocation childSpell, int count, float arcDegrees, float minimumRadius, float maximumRadius, int stageIntervalTicks, float minimumForce, float maximumForce, float windShear, float targetLeadTicks, float impactRadius, float impactHeightJitter, float impactBiasExponent, boolean canAffectAllies, boolean freezeTerrain, SpikeSettings spikes, Map<String, PresentationSpec> events, EmitterBehavior behavior) {
    /**
     * JSON is decoded through JsonCodecs.enumeration in createCodec, so fromJson is a separate
     * entry point for callers that already hold the serialized name.
     */
    public enum Mode {
        CLOUD_PROJECTILES, GROUND_SPIKES, SPIRAL_FORCE;

        public static Mode fromJson(String serializedName) {
            return JsonCodecs.enumValue(Mode.class, serializedName);
        }
    }

    /**
     * createCodec reads DEFAULT, which is assigned only after this field. The codec is therefore
     * handed over as a method reference instead of being built here, where DEFAULT would still be
     * null.
     */
    public static final JsonCodec<EmitterSpec> CODEC = JsonCodecs.lazy(EmitterSpec::createCodec);

    /**
     * These values must pass the compact constructor's checks themselves, for example
     * minimumRadius 1 ≤ maximumRadius 6 and minimumForce 0.125 ≤ maximumForce 0.25. childSpell is
     * null, which validateRelations requires for every mode except CLOUD_PROJECTILES.
     */
    public static final EmitterSpec DEFAULT = new EmitterSpec(Mode.CLOUD_PROJECTILES, 100, 2, 1, 24, 6.0F, 6.0F, 0.0F, null, 18, 90.0F, 1.0F, 6.0F, 2, 0.125F, 0.25F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, false, false, SpikeSettings.DEFAULT, Map.of());

    /**
     * Used by DEFAULT. It forwards to the canonical constructor with EmitterBehavior.DEFAULT, so
     * behavior is never null here.
     */
    public EmitterSpec(Mode mode, int durationTicks, int intervalTicks, int particleIntervalTicks, int particlesPerPulse, float radius, float height, float verticalOffset, ResourceLocation childSpell, int count, float arcDegrees, float minimumRadius, float maximumRadius, int stageIntervalTicks, float minimumForce, float maximumForce, float windShear, float targetLeadTicks, float impactRadius, float impactHeightJitter, float impactBiasExponent, boolean canAffectAllies, boolean freezeTerrain, SpikeSettings spikes, Map<String, PresentationSpec> events) {
        this(mode, durationTicks, intervalTicks, particleIntervalTicks, particlesPerPulse, radius, height, verticalOffset, childSpell, count, arcDegrees, minimumRadius, maximumRadius, stageIntervalTicks, minimumForce, maximumForce, windShear, targetLeadTicks, impactRadius, impactHeightJitter, impactBiasExponent, canAffectAllies, freezeTerrain, spikes, events, EmitterBehavior.DEFAULT);
    }

    /**
     * Only basic bounds are enforced here, so direct construction is looser than JSON. For
     * example, arcDegrees may be any finite value here, while the codec limits it to 0 to 360.
     * Mode-dependent rules are checked only by validateRelations during decoding.
     */
    public EmitterSpec {
        behavior = behavior == null ? EmitterBehavior.DEFAULT : behavior;
        // Bounds of ±Float.MAX_VALUE only reject values outside the finite range, which matches
        // "non-finite" in the message. maximumRadius and maximumForce use their minimum as the
        // lower bound, so minimumRadius 4 with maximumRadius 2 throws. Float.MIN_VALUE is the
        // smallest positive float, so an impactBiasExponent of 0 is rejected while
        // particlesPerPulse may be 0.
        if (durationTicks < 1 || intervalTicks < 1
                || particleIntervalTicks < 1 || stageIntervalTicks < 1 || count < 1
                || particlesPerPulse < 0
                || !JsonValues.isInRange(radius, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(height, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(verticalOffset, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(arcDegrees, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(minimumRadius, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(maximumRadius, minimumRadius, Float.MAX_VALUE)
                || !JsonValues.isInRange(minimumForce, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(maximumForce, minimumForce, Float.MAX_VALUE)
                || !JsonValues.isInRange(windShear, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(targetLeadTicks, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(impactRadius, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(impactHeightJitter, 0.0D, Float.MAX_VALUE)
                || !JsonValues.isInRange(impactBiasExponent, Float.MIN_VALUE, Float.MAX_VALUE))
            throw new IllegalArgumentException("Emitter contains a non-finite, inverted, or out-of-range value");
        // These nulls are replaced after the check, which never reads mode, spikes or events. A
        // null mode becomes CLOUD_PROJECTILES, the same as DEFAULT.
        mode = mode == null ? Mode.CLOUD_PROJECTILES : mode;
        spikes = spikes == null ? SpikeSettings.DEFAULT : spikes;
        // Map.copyOf gives an unmodifiable copy, so changes to the caller's map never reach the
        // record. It throws on null keys or values.
        events = events == null ? Map.of() : Map.copyOf(events);
    }

    /**
     * Copies every other component, including behavior, which the 25-argument constructor would
     * otherwise reset. A null map becomes an empty map.
     */
    public EmitterSpec withEvents(Map<String, PresentationSpec> events) {
        return new EmitterSpec(mode, durationTicks, intervalTicks, particleIntervalTicks, particlesPerPulse, radius, height, verticalOffset, childSpell, count, arcDegrees, minimumRadius, maximumRadius, stageIntervalTicks, minimumForce, maximumForce, windShear, targetLeadTicks, impactRadius, impactHeightJitter, impactBiasExponent, canAffectAllies, freezeTerrain, spikes, events, behavior);
    }

    /**
     * The record checks nothing itself. Width and height are limited to 0.01 to 256 only when
     * decoded by the spike codec.
     */
    public record SpikeVariant(ResourceLocation texture, float width, float height) {
    }

    /**
     * Apart from copying variants, the constructor checks no ranges. Those limits, and the
     * growth/lifetime and size-order rules, are applied only by the codec from createSpikesCodec.
     */
    public record SpikeSettings(List<SpikeVariant> variants, int stages, float stageHeight, float hitRadius, int lifetimeTicks, float growthTicks, float shrinkStart, float fadeStart, float minimumSize, float maximumSize, float finalSize, float translationJitter, float pitchJitterDegrees, float yawJitterDegrees, float rollJitterDegrees) {
        /**
         * Same reason as EmitterSpec.CODEC: createSpikesCodec reads SpikeSettings.DEFAULT, which
         * is declared after this field.
         */
        public static final JsonCodec<SpikeSettings> CODEC = JsonCodecs.lazy(EmitterSpec::createSpikesCodec);

        /**
         * Passes validateSpikeRelations: growth 0.75 ≤ lifetime 60, and maximumSize 0.1875 ≥
         * minimumSize 0.0625. validateRelations also compares against this instance to detect
         * spike settings used outside GROUND_SPIKES.
         */
        public static final SpikeSettings DEFAULT = new SpikeSettings(List.of(), 3, 0.5F, 1.25F, 60, 0.75F, 0.5F, 0.9F, 0.0625F, 0.1875F, 0.15F, 1.0F, 30.0F, 5.0F, 15.0F);

        public SpikeSettings {
            // An unmodifiable copy keeps record equality stable, which the DEFAULT comparison in
            // validateRelations relies on.
            variants = variants == null ? List.of() : List.copyOf(variants);
        }

        public static void validate(ResourceLocation id, SpikeSettings spikes) {
            SpellManager.validateValue(id, CODEC, spikes);
        }
    }

    /**
     * Builds the nested variant codec first because the variants field needs it. Each optional
     * field takes its fallback from SpikeSettings.DEFAULT, so an empty JSON object decodes to a
     * value equal to DEFAULT.
     */
    private static JsonCodec<SpikeSettings> createSpikesCodec() {
        JsonSchema.Fields<SpikeVariant> variantFields = JsonSchema.fields();
        JsonSchema.Field<ResourceLocation> texture = variantFields.required("texture", JsonCodecs.RESOURCE_LOCATION, SpikeVariant::texture);
        JsonSchema.Field<Float> width = variantFields.required("width", JsonCodecs.floatRange(0.01D, 256.0D), SpikeVariant::width);
        JsonSchema.Field<Float> height = variantFields.required("height", JsonCodecs.floatRange(0.01D, 256.0D), SpikeVariant::height);

        // All three variant fields are required, so a variant missing texture, width or height
        // fails to decode instead of getting a default.
        JsonCodec<SpikeVariant> variantCodec = variantFields.build(values -> new SpikeVariant(values.get(texture), values.get(width), values.get(height)));

        JsonSchema.Fields<SpikeSettings> fields = JsonSchema.fields();
        JsonSchema.Field<List<SpikeVariant>> variants = fields.optional("variants", JsonCodecs.list(variantCodec, 32), List.of(), SpikeSettings::variants);
        JsonSchema.Field<Integer> stages = fields.optional("stages", JsonCodecs.integer(1, 64), SpikeSettings.DEFAULT.stages, SpikeSettings::stages);
        JsonSchema.Field<Float> stageHeight = fields.optional("stage_height", JsonCodecs.floatRange(0.0D, 128.0D), SpikeSettings.DEFAULT.stageHeight, SpikeSettings::stageHeight);
        JsonSchema.Field<Float> hitRadius = fields.optional("hit_radius", JsonCodecs.floatRange(0.0D, 128.0D), SpikeSettings.DEFAULT.hitRadius, SpikeSettings::hitRadius);
        JsonSchema.Field<Integer> lifetimeTicks = fields.optional("lifetime_ticks", JsonCodecs.integer(1, 12000), SpikeSettings.DEFAULT.lifetimeTicks, SpikeSettings::lifetimeTicks);
        JsonSchema.Field<Float> growthTicks = fields.optional("growth_ticks", JsonCodecs.floatRange(0.0D, 12000.0D), SpikeSettings.DEFAULT.growthTicks, SpikeSettings::growthTicks);
        JsonSchema.Field<Float> shrinkStart = fields.optional("shrink_start", JsonCodecs.floatRange(0.0D, 0.99D), SpikeSettings.DEFAULT.shrinkStart, SpikeSettings::shrinkStart);
        JsonSchema.Field<Float> fadeStart = fields.optional("fade_start", JsonCodecs.floatRange(0.0D, 0.99D), SpikeSettings.DEFAULT.fadeStart, SpikeSettings::fadeStart);
        JsonSchema.Field<Float> minimumSize = fields.optional("minimum_size", JsonCodecs.floatRange(0.0D, 16.0D), SpikeSettings.DEFAULT.minimumSize, SpikeSettings::minimumSize);
        JsonSchema.Field<Float> maximumSize = fields.optional("maximum_size", JsonCodecs.floatRange(0.0D, 16.0D), SpikeSettings.DEFAULT.maximumSize, SpikeSettings::maximumSize);
        JsonSchema.Field<Float> finalSize = fields.optional("final_size", JsonCodecs.floatRange(0.0D, 16.0D), SpikeSettings.DEFAULT.finalSize, SpikeSettings::finalSize);
        JsonSchema.Field<Float> translationJitter = fields.optional("translation_jitter", JsonCodecs.floatRange(0.0D, 128.0D), SpikeSettings.DEFAULT.translationJitter, SpikeSettings::translationJitter);
        JsonSchema.Field<Float> pitchJitterDegrees = fields.optional("pitch_jitter_degrees", JsonCodecs.floatRange(0.0D, 360.0D), SpikeSettings.DEFAULT.pitchJitterDegrees, SpikeSettings::pitchJitterDegrees);
        JsonSchema.Field<Float> yawJitterDegrees = fields.optional("yaw_jitter_degrees", JsonCodecs.floatRange(0.0D, 360.0D), SpikeSettings.DEFAULT.yawJitterDegrees, SpikeSettings::yawJitterDegrees);
        JsonSchema.Field<Float> rollJitterDegrees = fields.optional("roll_jitter_degrees", JsonCodecs.floatRange(0.0D, 360.0D), SpikeSettings.DEFAULT.rollJitterDegrees, SpikeSettings::rollJitterDegrees);

        // The codec has no spell id at this point, so relation failures are reported under the
        // fixed id turtlecore:spikes and not the id of the spell being loaded.
        return fields.build(values -> new SpikeSettings(values.get(variants), values.get(stages), values.get(stageHeight), values.get(hitRadius), values.get(lifetimeTicks), values.get(growthTicks), values.get(shrinkStart), values.get(fadeStart), values.get(minimumSize), values.get(maximumSize), values.get(finalSize), values.get(translationJitter), values.get(pitchJitterDegrees), values.get(yawJitterDegrees), values.get(rollJitterDegrees))).validate(value -> validateSpikeRelations(new ResourceLocation("turtlecore", "spikes"), value));
    }

    /**
     * Each optional field falls back to the matching DEFAULT component. The JSON ranges are
     * narrower than the constructor's, for example radius is limited to 0 to 128.
     */
    private static JsonCodec<EmitterSpec> createCodec() {
        JsonSchema.Fields<EmitterSpec> fields = JsonSchema.fields();
        JsonSchema.Field<Mode> mode = fields.optional("mode", JsonCodecs.enumeration(Mode.class), DEFAULT.mode, EmitterSpec::mode);
        JsonSchema.Field<Integer> durationTicks = fields.optional("duration_ticks", JsonCodecs.integer(1, 12000), DEFAULT.durationTicks, EmitterSpec::durationTicks);
        JsonSchema.Field<Integer> intervalTicks = fields.optional("interval_ticks", JsonCodecs.integer(1, 12000), DEFAULT.intervalTicks, EmitterSpec::intervalTicks);
        JsonSchema.Field<Integer> particleIntervalTicks = fields.optional("particle_interval_ticks", JsonCodecs.integer(1, 12000), DEFAULT.particleIntervalTicks, EmitterSpec::particleIntervalTicks);
        // The upper bound comes from SpellManager, so changing that constant changes what JSON
        // accepts here.
        JsonSchema.Field<Integer> particlesPerPulse = fields.optional("particles_per_pulse", JsonCodecs.integer(0, SpellManager.MAX_PARTICLES_PER_PULSE), DEFAULT.particlesPerPulse, EmitterSpec::particlesPerPulse);
        JsonSchema.Field<Float> radius = fields.optional("radius", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.radius, EmitterSpec::radius);
        JsonSchema.Field<Float> height = fields.optional("height", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.height, EmitterSpec::height);
        JsonSchema.Field<Float> verticalOffset = fields.optional("vertical_offset", JsonCodecs.floatRange(-128.0D, 128.0D), DEFAULT.verticalOffset, EmitterSpec::verticalOffset);
        JsonSchema.Field<ResourceLocation> childSpell = fields.optional("child_spell", JsonCodecs.RESOURCE_LOCATION, DEFAULT.childSpell, EmitterSpec::childSpell);
        JsonSchema.Field<Integer> count = fields.optional("count", JsonCodecs.integer(1, SpellManager.MAX_EMITTER_COUNT), DEFAULT.count, EmitterSpec::count);
        JsonSchema.Field<Float> arcDegrees = fields.optional("arc_degrees", JsonCodecs.floatRange(0.0D, 360.0D), DEFAULT.arcDegrees, EmitterSpec::arcDegrees);
        JsonSchema.Field<Float> minimumRadius = fields.optional("minimum_radius", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.minimumRadius, EmitterSpec::minimumRadius);
        JsonSchema.Field<Float> maximumRadius = fields.optional("maximum_radius", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.maximumRadius, EmitterSpec::maximumRadius);
        JsonSchema.Field<Integer> stageIntervalTicks = fields.optional("stage_interval_ticks", JsonCodecs.integer(1, 12000), DEFAULT.stageIntervalTicks, EmitterSpec::stageIntervalTicks);
        JsonSchema.Field<Float> minimumForce = fields.optional("minimum_force", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.minimumForce, EmitterSpec::minimumForce);
        JsonSchema.Field<Float> maximumForce = fields.optional("maximum_force", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.maximumForce, EmitterSpec::maximumForce);
        JsonSchema.Field<Float> windShear = fields.optional("wind_shear", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.windShear, EmitterSpec::windShear);
        JsonSchema.Field<Float> targetLeadTicks = fields.optional("target_lead_ticks", JsonCodecs.floatRange(0.0D, 12000.0D), DEFAULT.targetLeadTicks, EmitterSpec::targetLeadTicks);
        JsonSchema.Field<Float> impactRadius = fields.optional("impact_radius", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.impactRadius, EmitterSpec::impactRadius);
        JsonSchema.Field<Float> impactHeightJitter = fields.optional("impact_height_jitter", JsonCodecs.floatRange(0.0D, 128.0D), DEFAULT.impactHeightJitter, EmitterSpec::impactHeightJitter);
        // The lower bound 0.01 is stricter than the constructor's Float.MIN_VALUE, so JSON cannot
        // reach the near-zero exponents that direct construction allows.
        JsonSchema.Field<Float> impactBiasExponent = fields.optional("impact_bias_exponent", JsonCodecs.floatRange(0.01F, 128.0D), DEFAULT.impactBiasExponent, EmitterSpec::impactBiasExponent);
        JsonSchema.Field<Boolean> canAffectAllies = fields.optional("can_affect_allies", JsonCodecs.BOOLEAN, DEFAULT.canAffectAllies, EmitterSpec::canAffectAllies);
        JsonSchema.Field<Boolean> freezeTerrain = fields.optional("freeze_terrain", JsonCodecs.BOOLEAN, DEFAULT.freezeTerrain, EmitterSpec::freezeTerrain);
        // Behavior is declared among the fields here, but it is passed as the last constructor
        // argument in the build lambda below. Keep the two orders in step when adding fields.
        JsonSchema.Field<EmitterBehavior> behavior = fields.optional("behavior", EmitterBehavior.CODEC, EmitterBehavior.DEFAULT, EmitterSpec::behavior);
        JsonSchema.Field<SpikeSettings> spikes = fields.optional("spikes", SpikeSettings.CODEC, SpikeSettings.DEFAULT, EmitterSpec::spikes);
        JsonSchema.Field<Map<String, PresentationSpec>> events = fields.optional("events", JsonCodecs.dictionary(PresentationSpec.CODEC, 16), Map.of(), EmitterSpec::events);

        // Runs validateRelations after construction, under the fixed id turtlecore:definition, so
        // mode-dependent errors surface only for decoded values.
        return fields.build(values -> new EmitterSpec(values.get(mode), values.get(durationTicks), values.get(intervalTicks), values.get(particleIntervalTicks), values.get(particlesPerPulse), values.get(radius), values.get(height), values.get(verticalOffset), values.get(childSpell), values.get(count), values.get(arcDegrees), values.get(minimumRadius), values.get(maximumRadius), values.get(stageIntervalTicks), values.get(minimumForce), values.get(maximumForce), values.get(windShear), values.get(targetLeadTicks), values.get(impactRadius), values.get(impactHeightJitter), values.get(impactBiasExponent), values.get(canAffectAllies), values.get(freezeTerrain), values.get(spikes), values.get(events), values.get(behavior))).validate(value -> validateRelations(new ResourceLocation("turtlecore", "definition"), value));
    }

    /**
     * Re-checks an already built emitter against CODEC, using the real spell id for reporting.
     */
    public static void validate(ResourceLocation spellId, EmitterSpec emitter) {
        SpellManager.validateValue(spellId, CODEC, emitter);
    }

    // Settings that only make sense for one mode are rejected for the others
    private static void validateRelations(ResourceLocation spellId, EmitterSpec emitterSpec) {
        // "start" and "pulse" are allowed in every mode. The other three keys are further
        // restricted to GROUND_SPIKES by the check below.
        PresentationSpec.validateEvents(spellId, "emitter.events", emitterSpec.events(), Set.of("start", "pulse", "placed", "stage", "impact"));
        // Outside CLOUD_PROJECTILES, child_spell must be absent. For example, GROUND_SPIKES with a
        // child_spell fails.
        SpellManager.requireValid(emitterSpec.mode() == Mode.CLOUD_PROJECTILES || emitterSpec.childSpell() == null, spellId, "child_spell requires cloud_projectiles");
        // For other modes, spikes must equal SpikeSettings.DEFAULT by record equality. A JSON
        // spikes object that repeats every default still passes, but changing any single value,
        // such as stages 4 under SPIRAL_FORCE, fails. The same applies to freeze_terrain true or a
        // "stage" event.
        SpellManager.requireValid(emitterSpec.mode() == Mode.GROUND_SPIKES || (!emitterSpec.freezeTerrain() && emitterSpec.spikes().equals(SpikeSettings.DEFAULT) && emitterSpec.events().keySet().stream().noneMatch(Set.of("placed", "stage", "impact")::contains)), spellId, "spike settings and placed/stage/impact events require ground_spikes");
    }

    /**
     * Called only from the spike codec. finalSize is not compared with the other sizes, and
     * shrinkStart and fadeStart are not ordered against each other.
     */
    private static void validateSpikeRelations(ResourceLocation spellId, SpikeSettings spikes) {
        // This compares a float with an int tick count. For example, growth 100 with lifetime 60
        // fails, although each value is within its own codec range of up to 12000.
        SpellManager.requireValid(spikes.growthTicks() <= spikes.lifetimeTicks(), spellId, "spike growth exceeds lifetime");
        SpellManager.requireValid(spikes.maximumSize() >= spikes.minimumSize(), spellId, "spike maximum_size is less than minimum_size");
    }
}
