/*
 * Describes one spell projectile as an immutable record and reads it from JSON through a schema
 * codec whose optional fields default to the values in DEFAULT. Checking happens at three levels:
 * each field codec rejects values outside its JSON range, the record constructors enforce looser
 * bounds and replace null parts with defaults, and codec-level validate hooks apply cross-field
 * rules such as allowed event names, the total spawn/release delay and appearance-kind
 * consistency. Nested records cover homing, appearance, model parts and render transform. The
 * public validate methods pass a value and its codec to SpellManager.validateValue together with
 * the caller's id.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;
import net.albevia.turtlecore.data.json.JsonValues;
import net.albevia.turtlecore.spell.SpellManager;

import org.jetbrains.annotations.Nullable;

/**
 * Components cover spawn timing, formation placement, flight, visuals, collision, homing, tether
 * anchor, named presentation events and motion. The constructor bounds are wider than the codec's:
 * a directly built spec may hold, say, spreadDegrees of 720, which decoding would reject because
 * the codec caps it at 360.
 */
public record ProjectileSpec(Delivery delivery, int count, int spawnIntervalTicks, int windupTicks, int releaseIntervalTicks,
                             int releaseJitterTicks, float spreadDegrees, float formationArcDegrees,
                             float formationRadius, FormationPlane formationPlane,
                             float forwardOffset, float verticalOffset, boolean canHitAllies,
                             int lifetimeTicks, Appearance appearance, float visualScale,
                             int growthTicks, float spinXDegreesPerTick, float spinYDegreesPerTick,
                             float spinZDegreesPerTick, float maxHealth, float hitRadius,
                             float inaccuracy, HomingSpec homing, float collisionSize,
                             int collisionGrowthTicks,
                             TetherAnchor tetherAnchor, Map<String, PresentationSpec> events,
                             ProjectileMotion motion) {
    /**
     * Deferring construction matters because createCodec reads DEFAULT, which is assigned on the
     * next line. If the builder ran eagerly here, DEFAULT would still be null and the first
     * DEFAULT.delivery() call would throw.
     */
    public static final JsonCodec<ProjectileSpec> CODEC = JsonCodecs.lazy(ProjectileSpec::createCodec);
    /**
     * Passes 28 arguments, so it goes through the secondary constructor and receives
     * ProjectileMotion.DEFAULT. Its values are the defaults for every optional JSON field, apart
     * from the few fields the codec gives literal defaults.
     */
    public static final ProjectileSpec DEFAULT = new ProjectileSpec(
            Delivery.SINGLE, 1, 0, 0, 0, 0, 0.0F, 90.0F,
            1.0F, FormationPlane.HORIZONTAL, 0.4F, 0.0F, false, 200, Appearance.NONE, 1.0F, 0,
            0.0F, 0.0F, 0.0F, 0.0F, 0.3125F, 0.0F, HomingSpec.DEFAULT, 0.3125F, 0, TetherAnchor.EYE, Map.of());

    /**
     * Convenience form without a motion argument. It forwards to the canonical constructor, so all
     * of the canonical checks and null replacements still run.
     */
    public ProjectileSpec(Delivery delivery, int count, int spawnIntervalTicks, int windupTicks, int releaseIntervalTicks,
                          int releaseJitterTicks, float spreadDegrees, float formationArcDegrees,
                          float formationRadius, FormationPlane formationPlane,
                          float forwardOffset, float verticalOffset, boolean canHitAllies,
                          int lifetimeTicks, Appearance appearance, float visualScale, int growthTicks,
                          float spinXDegreesPerTick, float spinYDegreesPerTick, float spinZDegreesPerTick,
                          float maxHealth, float hitRadius, float inaccuracy, HomingSpec homing,
                          float collisionSize, int collisionGrowthTicks, TetherAnchor tetherAnchor,
                          Map<String, PresentationSpec> events) {
        this(delivery, count, spawnIntervalTicks, windupTicks, releaseIntervalTicks, releaseJitterTicks,
                spreadDegrees, formationArcDegrees, formationRadius, formationPlane, forwardOffset,
                verticalOffset, canHitAllies, lifetimeTicks, appearance, visualScale, growthTicks,
                spinXDegreesPerTick, spinYDegreesPerTick, spinZDegreesPerTick, maxHealth, hitRadius,
                inaccuracy, homing, collisionSize, collisionGrowthTicks, tetherAnchor, events,
                ProjectileMotion.DEFAULT);
    }

    /**
     * Compact canonical constructor that every creation path goes through, including the codec
     * build lambda and withEvents. Bad numbers throw IllegalArgumentException, while null object
     * components are replaced by their defaults instead of being rejected.
     */
    public ProjectileSpec {
        // Motion is normalised before the range check. The other null replacements come after it,
        // which has no effect on the outcome because the check reads only primitives.
        motion = motion == null ? ProjectileMotion.DEFAULT : motion;
        // Integer fields only need a lower bound here (count and lifetimeTicks at least 1, the
        // rest at least 0). For fields bounded by ±Float.MAX_VALUE the range check serves only to
        // screen out non-finite values, as the message says. visualScale must be at least
        // Float.MIN_VALUE, the smallest positive float, so zero is refused. hitRadius and
        // collisionSize share the 0.05 floor that the codec uses.
        if (count < 1 || spawnIntervalTicks < 0 || windupTicks < 0 || releaseIntervalTicks < 0
                || releaseJitterTicks < 0 || lifetimeTicks < 1 || growthTicks < 0
                || collisionGrowthTicks < 0
                || !JsonValues.isInRange(spreadDegrees, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(formationArcDegrees, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(formationRadius, 0.0, Float.MAX_VALUE)
                || !JsonValues.isInRange(forwardOffset, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(verticalOffset, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(visualScale, Float.MIN_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(spinXDegreesPerTick, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(spinYDegreesPerTick, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(spinZDegreesPerTick, -Float.MAX_VALUE, Float.MAX_VALUE)
                || !JsonValues.isInRange(maxHealth, 0.0, Float.MAX_VALUE)
                || !JsonValues.isInRange(hitRadius, 0.05F, Float.MAX_VALUE)
                || !JsonValues.isInRange(collisionSize, 0.05F, Float.MAX_VALUE)
                || !JsonValues.isInRange(inaccuracy, 0.0, Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Projectile contains a non-finite or out-of-range value");
        }
        // A null delivery, plane, appearance or anchor becomes the same value DEFAULT uses, so
        // callers may pass null to mean "unspecified".
        delivery = delivery == null ? Delivery.SINGLE : delivery;
        formationPlane = formationPlane == null ? FormationPlane.HORIZONTAL : formationPlane;
        appearance = appearance == null ? Appearance.NONE : appearance;
        tetherAnchor = tetherAnchor == null ? TetherAnchor.EYE : tetherAnchor;
        // Map.copyOf makes an unmodifiable snapshot, so later changes to the caller's map do not
        // leak into the record. It also throws NullPointerException if any key or value is null.
        events = events == null ? Map.of() : Map.copyOf(events);
        homing = homing == null ? HomingSpec.DEFAULT : homing;
    }

    /**
     * Rebuilds the record with only the event map replaced and every other component, motion
     * included, carried over. The new instance goes through the full constructor checks again and
     * gets its own copy of the map.
     */
    public ProjectileSpec withEvents(Map<String, PresentationSpec> events) {
        return new ProjectileSpec(delivery, count, spawnIntervalTicks, windupTicks, releaseIntervalTicks,
                releaseJitterTicks, spreadDegrees, formationArcDegrees, formationRadius, formationPlane,
                forwardOffset, verticalOffset, canHitAllies, lifetimeTicks, appearance, visualScale, growthTicks,
                spinXDegreesPerTick, spinYDegreesPerTick, spinZDegreesPerTick, maxHealth, hitRadius, inaccuracy,
                homing, collisionSize, collisionGrowthTicks, tetherAnchor, events, motion);
    }

    /**
     * Chosen by the codec's delivery field, which defaults to SINGLE.
     */
    public enum Delivery {
        SINGLE,
        SEQUENTIAL,
        PREPARED;

        /**
         * Name lookup through JsonCodecs.enumValue. The spec codec itself decodes this field with
         * JsonCodecs.enumeration.
         */
        public static Delivery fromJson(String serializedName) {
            return JsonCodecs.enumValue(Delivery.class, serializedName);
        }
    }

    public enum FormationPlane {
        HORIZONTAL,
        VERTICAL;

        public static FormationPlane fromJson(String serializedName) {
            return JsonCodecs.enumValue(FormationPlane.class, serializedName);
        }
    }

    /**
     * Unlike the other two enums this one has no fromJson helper. JSON reaches it only through the
     * tether_anchor field codec.
     */
    public enum TetherAnchor { EYE, ABOVE_BODY }

    /**
     * Settings for steering toward a target. Decoding caps delay at 12000 and acceleration, speed
     * multiplier and range at 128, but the constructor enforces only the lower bounds (and 0..1
     * for turnStrength), so direct construction can exceed the JSON caps.
     */
    public record HomingSpec(boolean enabled, int delayTicks, float turnStrength,
                             float accelerationPerTick, float maxSpeedMultiplier,
                             float maxTrackingRange) {
        /**
         * Homing is disabled by default, yet the other values are still filled in so that a JSON
         * object which only sets "enabled": true gets usable tuning.
         */
        public static final HomingSpec DEFAULT = new HomingSpec(false, 0, 0.35F, 0.0F, 1.0F, 64.0F);

        /**
         * maxSpeedMultiplier must be at least 1.0. For example, 0.5 throws here even though it is
         * finite.
         */
        public HomingSpec {
            if (delayTicks < 0
                    || !JsonValues.isInRange(turnStrength, 0.0, 1.0)
                    || !JsonValues.isInRange(accelerationPerTick, 0.0, Float.MAX_VALUE)
                    || !JsonValues.isInRange(maxSpeedMultiplier, 1.0, Float.MAX_VALUE)
                    || !JsonValues.isInRange(maxTrackingRange, 0.0, Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Homing contains an out-of-range value");
            }
        }
    }

    /**
     * Every field is optional and defaults to HomingSpec.DEFAULT, so an empty JSON object decodes
     * to an instance equal to DEFAULT. Each call builds a new codec, and createCodec calls it once
     * while assembling the homing field.
     */
    private static JsonCodec<HomingSpec> createHomingCodec() {
        JsonSchema.Fields<HomingSpec> schemaFields = JsonSchema.fields();
        JsonSchema.Field<Boolean> enabled = schemaFields.optional("enabled", JsonCodecs.BOOLEAN,
                HomingSpec.DEFAULT.enabled(), HomingSpec::enabled);
        JsonSchema.Field<Integer> delayTicks = schemaFields.optional("delay_ticks", JsonCodecs.integer(0, 12_000),
                HomingSpec.DEFAULT.delayTicks(), HomingSpec::delayTicks);
        JsonSchema.Field<Float> turnStrength = schemaFields.optional("turn_strength", JsonCodecs.floatRange(0.0, 1.0),
                HomingSpec.DEFAULT.turnStrength(), HomingSpec::turnStrength);
        JsonSchema.Field<Float> accelerationPerTick = schemaFields.optional("acceleration_per_tick",
                JsonCodecs.floatRange(0.0, 128.0), HomingSpec.DEFAULT.accelerationPerTick(),
                HomingSpec::accelerationPerTick);
        JsonSchema.Field<Float> maxSpeedMultiplier = schemaFields.optional("max_speed_multiplier",
                JsonCodecs.floatRange(1.0, 128.0), HomingSpec.DEFAULT.maxSpeedMultiplier(),
                HomingSpec::maxSpeedMultiplier);
        JsonSchema.Field<Float> maxTrackingRange = schemaFields.optional("max_tracking_range",
                JsonCodecs.floatRange(0.0, 128.0), HomingSpec.DEFAULT.maxTrackingRange(),
                HomingSpec::maxTrackingRange);
        // The build lambda fetches values by field handle, so the constructor's argument order
        // comes from this call and not from the order the fields were declared.
        return schemaFields.build(values -> new HomingSpec(values.get(enabled), values.get(delayTicks),
                values.get(turnStrength), values.get(accelerationPerTick), values.get(maxSpeedMultiplier),
                values.get(maxTrackingRange)));
    }

    /**
     * Describes how a projectile is drawn. Which of resource, texture, parts and cracks may or
     * must be set depends on kind, and that is enforced by validateAppearanceRelations when
     * decoding, not by the constructor.
     */
    public record Appearance(Kind kind, @Nullable ResourceLocation resource,
                             @Nullable ResourceLocation texture,
                             java.util.List<Part> parts, boolean billboard, boolean orientToMotion,
                             float translateY, boolean cracks, boolean tint, float opacity,
                             Transform transform) {
        /**
         * Lazy like the outer CODEC. The builder reads Transform.DEFAULT and the Transform codec,
         * not NONE.
         */
        public static final JsonCodec<Appearance> CODEC = JsonCodecs.lazy(ProjectileSpec::createAppearanceCodec);
        /**
         * Kind NONE with no resource, texture or parts, orientToMotion on, full opacity and the
         * default transform. It satisfies every relation check because all of those rules are
         * conditioned on kind.
         */
        public static final Appearance NONE = new Appearance(Kind.NONE, null, null, java.util.List.of(), false, true,
                0.0F, false, false, 1.0F);
        /**
         * Ten-argument form that fills in Transform.DEFAULT, used by NONE.
         */
        public Appearance(Kind kind, @Nullable ResourceLocation resource, @Nullable ResourceLocation texture,
                          java.util.List<Part> parts, boolean billboard, boolean orientToMotion, float translateY,
                          boolean cracks, boolean tint, float opacity) {
            this(kind, resource, texture, parts, billboard, orientToMotion, translateY, cracks, tint, opacity,
                    Transform.DEFAULT);
        }

        /**
         * Only transform and parts are defaulted. A null kind is accepted here and would make the
         * switch in validateAppearanceRelations throw.
         */
        public Appearance {
            transform = transform == null ? Transform.DEFAULT : transform;
            // List.copyOf gives an unmodifiable snapshot and throws if any element is null.
            parts = parts == null ? java.util.List.of() : java.util.List.copyOf(parts);
        }
        /**
         * Runs the full appearance codec check for a standalone appearance under the supplied id.
         */
        public static void validate(ResourceLocation id, Appearance appearance) {
            SpellManager.validateValue(id, CODEC, appearance);
        }

        @Nullable
        public ResourceLocation resource() {
            return resource;
        }

        @Nullable
        public ResourceLocation texture() {
            return texture;
        }

        public enum Kind { NONE, ITEM, BLOCK, MODEL, SPRITE }
    }

    /**
     * One textured model part. The codec reads opacity from the JSON key "alpha" and defaults it
     * to 1.0, with tint off.
     */
    public record Part(String part, ResourceLocation texture, boolean tint, float opacity) { }

    /**
     * Render flags plus a near-camera hide window. The constructor repeats the codec's 0..1200
     * tick and 0..64 distance bounds, so direct construction is held to the same limits as JSON.
     */
    public record Transform(boolean localTranslation, boolean entityRotation, boolean cutout,
                            int nearCameraHideTicks, float nearCameraHideDistance) {
        public static final Transform DEFAULT = new Transform(false, false, false, 0, 0.0F);
        /**
         * All fields are optional with false/zero defaults, so an absent or empty transform object
         * decodes to a value equal to DEFAULT.
         */
        public static final JsonCodec<Transform> CODEC = JsonCodecs.lazy(() -> {
            JsonSchema.Fields<Transform> schemaFields = JsonSchema.fields();
            JsonSchema.Field<Boolean> localTranslation = schemaFields.optional("local_translation",
                    JsonCodecs.BOOLEAN, false, Transform::localTranslation);
            JsonSchema.Field<Boolean> entityRotation = schemaFields.optional("entity_rotation",
                    JsonCodecs.BOOLEAN, false, Transform::entityRotation);
            JsonSchema.Field<Boolean> cutout = schemaFields.optional("cutout",
                    JsonCodecs.BOOLEAN, false, Transform::cutout);
            JsonSchema.Field<Integer> nearCameraHideTicks = schemaFields.optional("near_camera_hide_ticks",
                    JsonCodecs.integer(0, 1_200), 0, Transform::nearCameraHideTicks);
            JsonSchema.Field<Float> nearCameraHideDistance = schemaFields.optional("near_camera_hide_distance",
                    JsonCodecs.floatRange(0, 64), 0.0F, Transform::nearCameraHideDistance);
            return schemaFields.build(values -> new Transform(values.get(localTranslation),
                    values.get(entityRotation), values.get(cutout), values.get(nearCameraHideTicks),
                    values.get(nearCameraHideDistance)));
        });

        /**
         * Float.isFinite is tested first because NaN fails both of the following comparisons and
         * would otherwise slip through.
         */
        public Transform {
            if (nearCameraHideTicks < 0 || nearCameraHideTicks > 1_200
                    || !Float.isFinite(nearCameraHideDistance) || nearCameraHideDistance < 0.0F
                    || nearCameraHideDistance > 64.0F) {
                throw new IllegalArgumentException("Invalid near-camera visibility settings");
            }
        }
    }

    /**
     * Builds the part codec first, since the appearance codec's parts list is made from it, and
     * then the appearance schema with a cross-field validation step on top.
     */
    private static JsonCodec<Appearance> createAppearanceCodec() {
        JsonSchema.Fields<Part> partFields = JsonSchema.fields();
        // Part names must be one or more segments of letters, digits, underscores or hyphens
        // joined by single slashes. For example "body/left_arm" passes, while "body//arm", "/body"
        // and "arm." throw.
        JsonSchema.Field<String> partName = partFields.required("part", JsonCodecs.STRING.validate(value -> {
            if (!value.matches("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) throw new IllegalArgumentException("invalid model part");
        }), Part::part);
        JsonSchema.Field<ResourceLocation> partTexture = partFields.required("texture", JsonCodecs.RESOURCE_LOCATION,
                Part::texture);
        JsonSchema.Field<Boolean> partTint = partFields.optional("tint", JsonCodecs.BOOLEAN, false, Part::tint);
        JsonSchema.Field<Float> partOpacity = partFields.optional("alpha", JsonCodecs.floatRange(0, 1), 1.0F, Part::opacity);
        JsonCodec<Part> partCodec = partFields.build(values -> new Part(values.get(partName), values.get(partTexture),
                values.get(partTint), values.get(partOpacity)));

        JsonSchema.Fields<Appearance> schemaFields = JsonSchema.fields();
        JsonSchema.Field<Transform> transform = schemaFields.optional("transform", Transform.CODEC,
                Transform.DEFAULT, Appearance::transform);
        // kind is the only required appearance field. Decoding fails without it, and every other
        // field falls back to the defaults also used by NONE.
        JsonSchema.Field<Appearance.Kind> kind = schemaFields.required("kind", JsonCodecs.enumeration(Appearance.Kind.class), Appearance::kind);
        JsonSchema.Field<ResourceLocation> resource = schemaFields.optional("resource",
                JsonCodecs.RESOURCE_LOCATION, null, Appearance::resource);
        JsonSchema.Field<ResourceLocation> texture = schemaFields.optional("texture",
                JsonCodecs.RESOURCE_LOCATION, null, Appearance::texture);
        JsonSchema.Field<java.util.List<Part>> modelParts = schemaFields.optional("parts",
                JsonCodecs.list(partCodec, 32), java.util.List.of(), Appearance::parts);
        JsonSchema.Field<Boolean> billboard = schemaFields.optional("billboard", JsonCodecs.BOOLEAN,
                false, Appearance::billboard);
        JsonSchema.Field<Boolean> orientToMotion = schemaFields.optional("orient_to_motion", JsonCodecs.BOOLEAN,
                true, Appearance::orientToMotion);
        JsonSchema.Field<Float> translateY = schemaFields.optional("translate_y", JsonCodecs.floatRange(-128, 128),
                0.0F, Appearance::translateY);
        JsonSchema.Field<Boolean> cracks = schemaFields.optional("cracks", JsonCodecs.BOOLEAN,
                false, Appearance::cracks);
        JsonSchema.Field<Boolean> tint = schemaFields.optional("tint", JsonCodecs.BOOLEAN,
                false, Appearance::tint);
        JsonSchema.Field<Float> opacity = schemaFields.optional("alpha", JsonCodecs.floatRange(0, 1),
                1.0F, Appearance::opacity);
        // After decoding, the result is checked with validateAppearanceRelations under the fixed
        // id turtlecore:appearance, since this codec has no spell id of its own.
        return schemaFields.build(values -> new Appearance(values.get(kind), values.get(resource), values.get(texture),
                values.get(modelParts), values.get(billboard), values.get(orientToMotion), values.get(translateY),
                values.get(cracks), values.get(tint), values.get(opacity), values.get(transform)))
                .validate(appearance -> validateAppearanceRelations(new ResourceLocation("turtlecore", "appearance"), appearance));
    }

    /**
     * Field declaration order differs from constructor order; the build lambda maps each handle to
     * its constructor position. When adding a component, a new field, a lambda argument, a
     * withEvents argument and a DEFAULT argument must all be added together.
     */
    private static JsonCodec<ProjectileSpec> createCodec() {
        JsonSchema.Fields<ProjectileSpec> schemaFields = JsonSchema.fields();
        JsonSchema.Field<Delivery> delivery = schemaFields.optional("delivery",
                JsonCodecs.enumeration(Delivery.class), DEFAULT.delivery(), ProjectileSpec::delivery);
        // The upper bound comes from SpellManager.MAX_PROJECTILES, whereas the constructor only
        // requires count to be at least 1.
        JsonSchema.Field<Integer> count = schemaFields.optional("count", JsonCodecs.integer(1, SpellManager.MAX_PROJECTILES), DEFAULT.count(), ProjectileSpec::count);
        JsonSchema.Field<Integer> spawnIntervalTicks = schemaFields.optional("spawn_interval_ticks",
                JsonCodecs.integer(0, 12_000), DEFAULT.spawnIntervalTicks(), ProjectileSpec::spawnIntervalTicks);
        JsonSchema.Field<Integer> windupTicks = schemaFields.optional("windup_ticks",
                JsonCodecs.integer(0, 12_000), DEFAULT.windupTicks(), ProjectileSpec::windupTicks);
        JsonSchema.Field<Integer> releaseIntervalTicks = schemaFields.optional("release_interval_ticks",
                JsonCodecs.integer(0, 12_000), DEFAULT.releaseIntervalTicks(), ProjectileSpec::releaseIntervalTicks);
        JsonSchema.Field<Integer> releaseJitterTicks = schemaFields.optional("release_jitter_ticks",
                JsonCodecs.integer(0, 12_000), DEFAULT.releaseJitterTicks(), ProjectileSpec::releaseJitterTicks);
        // spread_degrees and formation_arc_degrees accept 0 to 360 from JSON, while the
        // constructor accepts any finite value, negatives included.
        JsonSchema.Field<Float> spreadDegrees = schemaFields.optional("spread_degrees", JsonCodecs.floatRange(0, 360), DEFAULT.spreadDegrees(), ProjectileSpec::spreadDegrees);
        JsonSchema.Field<Float> formationArcDegrees = schemaFields.optional("formation_arc_degrees", JsonCodecs.floatRange(0, 360),
                DEFAULT.formationArcDegrees(), ProjectileSpec::formationArcDegrees);
        JsonSchema.Field<Float> formationRadius = schemaFields.optional("formation_radius", JsonCodecs.floatRange(0, 128),
                DEFAULT.formationRadius(), ProjectileSpec::formationRadius);
        JsonSchema.Field<FormationPlane> formationPlane = schemaFields.optional("formation_plane",
                JsonCodecs.enumeration(FormationPlane.class), DEFAULT.formationPlane(), ProjectileSpec::formationPlane);
        JsonSchema.Field<Float> forwardOffset = schemaFields.optional("forward_offset",
                JsonCodecs.floatRange(-128, 128), DEFAULT.forwardOffset(), ProjectileSpec::forwardOffset);
        JsonSchema.Field<Float> verticalOffset = schemaFields.optional("vertical_offset",
                JsonCodecs.floatRange(-128, 128), DEFAULT.verticalOffset(), ProjectileSpec::verticalOffset);
        JsonSchema.Field<Boolean> canHitAllies = schemaFields.optional("can_hit_allies", JsonCodecs.BOOLEAN,
                DEFAULT.canHitAllies(), ProjectileSpec::canHitAllies);
        JsonSchema.Field<Integer> lifetimeTicks = schemaFields.optional("lifetime_ticks", JsonCodecs.integer(1, 12_000), DEFAULT.lifetimeTicks(), ProjectileSpec::lifetimeTicks);
        JsonSchema.Field<Appearance> appearance = schemaFields.optional("appearance", Appearance.CODEC, Appearance.NONE, ProjectileSpec::appearance);
        JsonSchema.Field<Float> collisionSize = schemaFields.optional("collision_size",
                JsonCodecs.floatRange(0.05, 16), DEFAULT.collisionSize(), ProjectileSpec::collisionSize);
        // Uses literal defaults of 0 and EYE here instead of reading DEFAULT, which match
        // DEFAULT's values for these two fields.
        JsonSchema.Field<Integer> collisionGrowthTicks = schemaFields.optional("collision_growth_ticks",
                JsonCodecs.integer(0, 12_000), 0, ProjectileSpec::collisionGrowthTicks);
        JsonSchema.Field<TetherAnchor> tetherAnchor = schemaFields.optional("tether_anchor",
                JsonCodecs.enumeration(TetherAnchor.class), TetherAnchor.EYE, ProjectileSpec::tetherAnchor);
        // Event names are not restricted here; the allowed set is checked afterwards in
        // validateRelations.
        JsonSchema.Field<Map<String, PresentationSpec>> events = schemaFields.optional("events",
                JsonCodecs.dictionary(PresentationSpec.CODEC, 16), Map.of(),
                ProjectileSpec::events);
        JsonSchema.Field<Float> visualScale = schemaFields.optional("visual_scale", JsonCodecs.floatRange(0.01F, 16), DEFAULT.visualScale(), ProjectileSpec::visualScale);
        JsonSchema.Field<Integer> growthTicks = schemaFields.optional("growth_ticks", JsonCodecs.integer(0, 12_000), DEFAULT.growthTicks(), ProjectileSpec::growthTicks);
        JsonSchema.Field<Float> spinXDegreesPerTick = schemaFields.optional("spin_x_degrees_per_tick",
                JsonCodecs.floatRange(-3600, 3600), DEFAULT.spinXDegreesPerTick(), ProjectileSpec::spinXDegreesPerTick);
        JsonSchema.Field<Float> spinYDegreesPerTick = schemaFields.optional("spin_y_degrees_per_tick",
                JsonCodecs.floatRange(-3600, 3600), DEFAULT.spinYDegreesPerTick(), ProjectileSpec::spinYDegreesPerTick);
        JsonSchema.Field<Float> spinZDegreesPerTick = schemaFields.optional("spin_z_degrees_per_tick",
                JsonCodecs.floatRange(-3600, 3600), DEFAULT.spinZDegreesPerTick(), ProjectileSpec::spinZDegreesPerTick);
        JsonSchema.Field<Float> maxHealth = schemaFields.optional("max_health", JsonCodecs.floatRange(0, 1_000_000), DEFAULT.maxHealth(), ProjectileSpec::maxHealth);
        JsonSchema.Field<Float> hitRadius = schemaFields.optional("hit_radius",
                JsonCodecs.floatRange(0.05F, 16), DEFAULT.hitRadius(), ProjectileSpec::hitRadius);
        JsonSchema.Field<Float> inaccuracy = schemaFields.optional("inaccuracy",
                JsonCodecs.floatRange(0, 128), DEFAULT.inaccuracy(), ProjectileSpec::inaccuracy);
        // A missing motion object yields ProjectileMotion.DEFAULT, the same value the constructor
        // substitutes for null.
        JsonSchema.Field<ProjectileMotion> motion = schemaFields.optional("motion",
                ProjectileMotion.CODEC, ProjectileMotion.DEFAULT, ProjectileSpec::motion);
        // A fresh homing codec is built each time this method runs.
        JsonSchema.Field<HomingSpec> homing = schemaFields.optional("homing",
                createHomingCodec(), DEFAULT.homing(), ProjectileSpec::homing);
        // Range checks from the field codecs and the constructor run first. The validate step then
        // applies the cross-field rules under the fixed id turtlecore:definition.
        return schemaFields.build(values -> new ProjectileSpec(values.get(delivery), values.get(count),
                        values.get(spawnIntervalTicks), values.get(windupTicks), values.get(releaseIntervalTicks),
                        values.get(releaseJitterTicks), values.get(spreadDegrees), values.get(formationArcDegrees),
                        values.get(formationRadius), values.get(formationPlane), values.get(forwardOffset),
                        values.get(verticalOffset), values.get(canHitAllies), values.get(lifetimeTicks), values.get(appearance),
                        values.get(visualScale), values.get(growthTicks), values.get(spinXDegreesPerTick),
                        values.get(spinYDegreesPerTick), values.get(spinZDegreesPerTick), values.get(maxHealth),
                        values.get(hitRadius), values.get(inaccuracy), values.get(homing), values.get(collisionSize),
                        values.get(collisionGrowthTicks), values.get(tetherAnchor), values.get(events), values.get(motion)))
                .validate(value -> validateRelations(new ResourceLocation("turtlecore", "definition"), value));
    }

    /**
     * Checks an already built spec against CODEC through SpellManager.validateValue, using the
     * real spell id instead of the fixed one the decode step uses.
     */
    public static void validate(ResourceLocation spellId, ProjectileSpec projectile) {
        SpellManager.validateValue(spellId, CODEC, projectile);
    }

    /**
     * Cross-field checks that single-field ranges cannot express: event names and the delay totals
     * for the last projectile.
     */
    private static void validateRelations(ResourceLocation spellId, ProjectileSpec projectile) {
        // Only these nine event names are accepted under projectile.events. Any other key fails
        // validation in PresentationSpec.validateEvents.
        PresentationSpec.validateEvents(spellId, "projectile.events", projectile.events(), Set.of(
                "before_entity_impact", "spawn", "trail", "entity_impact", "block_impact",
                "damaged", "destroyed", "expired", "cancelled"));
        // Casting count - 1 to long before multiplying keeps the product from overflowing int. For
        // example, count 5 with a spawn interval of 100 gives 400, and count 1 always gives 0
        // whatever the interval.
        long finalSpawnDelay = (long) (projectile.count() - 1) * projectile.spawnIntervalTicks();
        // Worst-case release tick of the last projectile: windup plus every release interval plus
        // the full jitter. For example, windup 20, count 5, interval 100 and jitter 10 gives 20 +
        // 400 + 10 = 430.
        long finalReleaseDelay = projectile.windupTicks()
                + (long) (projectile.count() - 1) * projectile.releaseIntervalTicks()
                + projectile.releaseJitterTicks();
        // Each field is individually capped at 12000, but their sum is not. For example, count 3
        // with a spawn interval of 7000 gives 14000 and fails, while 6000 gives exactly 12000 and
        // passes.
        SpellManager.requireValid(finalSpawnDelay <= 12_000 && finalReleaseDelay <= 12_000, spellId,
                "projectile accumulated spawn/release delay exceeds 12000");
    }

    /**
     * Enforces which appearance fields go with which kind and that part names are unique. Each
     * rule reports through SpellManager.requireValid with the given id.
     */
    private static void validateAppearanceRelations(ResourceLocation id, Appearance appearance) {
        // ITEM, BLOCK and MODEL need a resource and SPRITE needs a texture. NONE falls through to
        // default with no requirement from this switch.
        switch (appearance.kind()) {
        case ITEM, BLOCK, MODEL ->
                SpellManager.requireValid(appearance.resource() != null, id, "projectile appearance requires resource");
        case SPRITE -> SpellManager.requireValid(appearance.texture() != null, id, "sprite appearance requires texture");
        default -> {
        }
        }
        // Parts are accepted only for MODEL, so any other kind must have an empty list. That
        // includes NONE, which is why NONE uses List.of().
        SpellManager.requireValid(appearance.kind() == Appearance.Kind.MODEL
                || appearance.parts().isEmpty(), id, "parts require model appearance");
        // Cracks can only be switched on for BLOCK.
        SpellManager.requireValid(appearance.kind() == Appearance.Kind.BLOCK || !appearance.cracks(),
                id, "cracks require block appearance");
        // A MODEL needs a texture or at least one part in addition to the resource the switch
        // already demanded. For example, a model with a resource, no texture and an empty parts
        // list fails.
        SpellManager.requireValid(appearance.kind() != Appearance.Kind.MODEL || appearance.texture() != null
                || !appearance.parts().isEmpty(), id, "model requires texture or parts");
        // HashSet.add returns false for a name already seen, so parts named "head" and "head" fail
        // on the second one. Names are compared exactly, so "Head" and "head" count as distinct.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (Part part : appearance.parts()) SpellManager.requireValid(names.add(part.part()), id, "duplicate appearance part");
    }
}
