/*
 * Holds the numbers and switches that shape how a spell projectile moves, and the JSON codec that
 * reads them. DEFAULT supplies every fallback: createCodec reads each optional key's default from
 * it, so an empty JSON object decodes to a value equal to DEFAULT. The compact constructor checks
 * each number with bounded against the same ranges the codec passes to JsonCodecs. Values built in
 * code therefore meet the same limits as decoded ones.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.Objects;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

/**
 * Component names are camelCase, while the JSON keys and the names bounded reports use snake_case,
 * such as water_drag.
 */
public record ProjectileMotion(
        Model model,
        double gravity,
        double drag,
        double waterDrag,
        double steering,
        double exponentialRate,
        double maximumSpeedMultiplier,
        double hoverStrength,
        double spawnForwardOffset,
        double aimPositionJitter,
        double aboveCasterOffset,
        boolean aimFromEye,
        boolean targetRequired,
        boolean randomReleaseStride,
        boolean scheduledFirst,
        boolean clientTrail,
        boolean fixedTarget,
        int postReleaseWindupTicks) {

    /**
     * Arguments follow the component order: CONSTANT model, no gravity, drag and water drag 1.0,
     * steering 0.35, exponential rate 0.01, maximum speed multiplier 4, hover 0.35, spawn offset
     * 0.4, no jitter and above-caster offset 1.25. All six flags are false and there is no windup.
     * createCodec reads this instance, so it must be initialized before the codec is built.
     */
    public static final ProjectileMotion DEFAULT = new ProjectileMotion(
            Model.CONSTANT,
            0.0D,
            1.0D,
            1.0D,
            0.35D,
            0.01D,
            4.0D,
            0.35D,
            0.4D,
            0.0D,
            1.25D,
            false,
            false,
            false,
            false,
            false,
            false,
            0);

    public static final JsonCodec<ProjectileMotion> CODEC =
            JsonCodecs.lazy(ProjectileMotion::createCodec);

    /**
     * model must be non-null and every number must be finite and in range. For example, gravity
     * 5.0 throws "gravity must be between 0.0 and 4.0".
     */
    public ProjectileMotion {
        Objects.requireNonNull(model, "model");
        bounded("gravity", gravity, 0.0D, 4.0D);
        bounded("drag", drag, 0.0D, 1.0D);
        bounded("water_drag", waterDrag, 0.0D, 1.0D);
        bounded("steering", steering, 0.0D, 1.0D);
        bounded("exponential_rate", exponentialRate, 0.0D, 1.0D);
        bounded("maximum_speed_multiplier", maximumSpeedMultiplier, 1.0D, 128.0D);
        bounded("hover_strength", hoverStrength, 0.0D, 1.0D);
        bounded("spawn_forward_offset", spawnForwardOffset, -16.0D, 16.0D);
        bounded("aim_position_jitter", aimPositionJitter, 0.0D, 16.0D);
        bounded("above_caster_offset", aboveCasterOffset, -16.0D, 16.0D);
        // The int tick count widens to double so it can share bounded. An int is always finite, so
        // only the 0 to 12000 range applies.
        bounded("post_release_windup_ticks", postReleaseWindupTicks, 0.0D, 12000.0D);
    }

    /**
     * Double.isFinite comes first because NaN fails both comparisons and would otherwise pass. The
     * message uses the name the caller passes in.
     */
    private static void bounded(String name, double value, double minimum, double maximum) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
    }

    public enum Model {
        CONSTANT,
        BALLISTIC,
        ARROW,
        PURSUIT
    }

    /**
     * Every key is optional. The ranges given to JsonCodecs.decimal and JsonCodecs.integer match
     * the ones the constructor enforces, so any value that passes them also passes the
     * constructor.
     */
    private static JsonCodec<ProjectileMotion> createCodec() {
        JsonSchema.Fields<ProjectileMotion> schema = JsonSchema.fields();
        var model = schema.optional("model", JsonCodecs.enumeration(Model.class), DEFAULT.model(), ProjectileMotion::model);
        var gravity = schema.optional("gravity", JsonCodecs.decimal(0.0D, 4.0D), DEFAULT.gravity(), ProjectileMotion::gravity);
        var drag = schema.optional("drag", JsonCodecs.decimal(0.0D, 1.0D), DEFAULT.drag(), ProjectileMotion::drag);
        var waterDrag = schema.optional("water_drag", JsonCodecs.decimal(0.0D, 1.0D), DEFAULT.waterDrag(), ProjectileMotion::waterDrag);
        var steering = schema.optional("steering", JsonCodecs.decimal(0.0D, 1.0D), DEFAULT.steering(), ProjectileMotion::steering);
        var exponentialRate = schema.optional("exponential_rate", JsonCodecs.decimal(0.0D, 1.0D),
                DEFAULT.exponentialRate(), ProjectileMotion::exponentialRate);
        var maximumSpeedMultiplier = schema.optional("maximum_speed_multiplier", JsonCodecs.decimal(1.0D, 128.0D),
                DEFAULT.maximumSpeedMultiplier(), ProjectileMotion::maximumSpeedMultiplier);
        var hoverStrength = schema.optional("hover_strength", JsonCodecs.decimal(0.0D, 1.0D),
                DEFAULT.hoverStrength(), ProjectileMotion::hoverStrength);
        var spawnForwardOffset = schema.optional("spawn_forward_offset", JsonCodecs.decimal(-16.0D, 16.0D),
                DEFAULT.spawnForwardOffset(), ProjectileMotion::spawnForwardOffset);
        var aimPositionJitter = schema.optional("aim_position_jitter", JsonCodecs.decimal(0.0D, 16.0D),
                DEFAULT.aimPositionJitter(), ProjectileMotion::aimPositionJitter);
        var aboveCasterOffset = schema.optional("above_caster_offset", JsonCodecs.decimal(-16.0D, 16.0D),
                DEFAULT.aboveCasterOffset(), ProjectileMotion::aboveCasterOffset);
        var aimFromEye = schema.optional("aim_from_eye", JsonCodecs.BOOLEAN, DEFAULT.aimFromEye(), ProjectileMotion::aimFromEye);
        var targetRequired = schema.optional("target_required", JsonCodecs.BOOLEAN,
                DEFAULT.targetRequired(), ProjectileMotion::targetRequired);
        var randomReleaseStride = schema.optional("random_release_stride", JsonCodecs.BOOLEAN,
                DEFAULT.randomReleaseStride(), ProjectileMotion::randomReleaseStride);
        var scheduledFirst = schema.optional("scheduled_first", JsonCodecs.BOOLEAN,
                DEFAULT.scheduledFirst(), ProjectileMotion::scheduledFirst);
        var clientTrail = schema.optional("client_trail", JsonCodecs.BOOLEAN,
                DEFAULT.clientTrail(), ProjectileMotion::clientTrail);
        var fixedTarget = schema.optional("fixed_target", JsonCodecs.BOOLEAN,
                DEFAULT.fixedTarget(), ProjectileMotion::fixedTarget);
        var postReleaseWindupTicks = schema.optional("post_release_windup_ticks", JsonCodecs.integer(0, 12000),
                DEFAULT.postReleaseWindupTicks(), ProjectileMotion::postReleaseWindupTicks);

        // Arguments must stay in component order. Many neighbouring parameters share the double or
        // boolean type, so a swap would still compile.
        return schema.build(values -> new ProjectileMotion(
                values.get(model),
                values.get(gravity),
                values.get(drag),
                values.get(waterDrag),
                values.get(steering),
                values.get(exponentialRate),
                values.get(maximumSpeedMultiplier),
                values.get(hoverStrength),
                values.get(spawnForwardOffset),
                values.get(aimPositionJitter),
                values.get(aboveCasterOffset),
                values.get(aimFromEye),
                values.get(targetRequired),
                values.get(randomReleaseStride),
                values.get(scheduledFirst),
                values.get(clientTrail),
                values.get(fixedTarget),
                values.get(postReleaseWindupTicks)));
    }
}
