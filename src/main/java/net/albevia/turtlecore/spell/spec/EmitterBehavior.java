/*
 * Holds switches and sizes that adjust how an effect emitter behaves and delivers particles, plus
 * the JSON codec that reads them. Every value passes the compact constructor. The constructor
 * defaults the delivery mode, rejects non-finite, negative or too-large numbers through bounded,
 * and requires the three custom hit dimensions to be all set or all zero. The codec's optional
 * fields default to the matching DEFAULT values, so an object with no keys decodes to DEFAULT.
 */
package net.albevia.turtlecore.spell.spec;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

/** Advanced behavior modifiers for effect emitters. */
public record EmitterBehavior(
    boolean scheduled,
    boolean sharedRandom,
    boolean targetArc,
    boolean casterBounds,
    boolean freezeBelow,
    boolean floorParticleCount,
    double particleSpreadMultiplier,
    double hitWidth,
    double hitHeight,
    double hitDepth,
    double targetHeightFraction,
    double verticalAimSpreadMultiplier,
    PresentationSpec.ParticleDelivery particleDelivery) {

  /**
   * All flags are off, the spread and vertical aim multipliers are 1, there is no custom hit box,
   * the target height fraction is 0.5 and delivery is FORCED.
   */
  public static final EmitterBehavior DEFAULT = new EmitterBehavior(
      false,
      false,
      false,
      false,
      false,
      false,
      1.0D,
      0.0D,
      0.0D,
      0.0D,
      0.5D,
      1.0D,
      PresentationSpec.ParticleDelivery.FORCED
  );

  public static final JsonCodec<EmitterBehavior> CODEC = JsonCodecs.lazy(EmitterBehavior::createCodec);

  public EmitterBehavior {
    // A null delivery becomes FORCED, matching DEFAULT, so the component is never null after
    // construction.
    particleDelivery = particleDelivery == null ? PresentationSpec.ParticleDelivery.FORCED : particleDelivery;
    // These maxima match the codec's decimal ranges, so direct construction obeys the same limits
    // as decoded JSON.
    bounded("particle_spread_multiplier", particleSpreadMultiplier, 16.0D);
    bounded("hit_width", hitWidth, 64.0D);
    bounded("hit_height", hitHeight, 64.0D);
    bounded("hit_depth", hitDepth, 64.0D);
    bounded("target_height_fraction", targetHeightFraction, 1.0D);
    bounded("vertical_aim_spread_multiplier", verticalAimSpreadMultiplier, 16.0D);
    // The hit box is all or nothing. Sizes 0, 0, 0 keep the default shape and 2, 2, 1 is accepted,
    // but 2, 0, 0 throws because some sizes are positive and others are not.
    if ((hitWidth > 0.0D || hitHeight > 0.0D || hitDepth > 0.0D)
        && !(hitWidth > 0.0D && hitHeight > 0.0D && hitDepth > 0.0D)) {
      throw new IllegalArgumentException("Custom emitter hit dimensions must all be positive");
    }
  }

  /**
   * Throws when value is NaN, infinite, below 0 or above maximum. Both bounds are inclusive, so
   * 16.0 passes a limit of 16 and 16.5 does not.
   */
  private static void bounded(String name, double value, double maximum) {
    if (!Double.isFinite(value) || value < 0.0D || value > maximum) {
      throw new IllegalArgumentException(name + " must be between 0 and " + maximum);
    }
  }

  private static JsonCodec<EmitterBehavior> createCodec() {
    JsonSchema.Fields<EmitterBehavior> fields = JsonSchema.fields();
    JsonSchema.Field<Boolean> scheduled = fields.optional(
        "scheduled",
        JsonCodecs.BOOLEAN,
        DEFAULT.scheduled(),
        EmitterBehavior::scheduled
    );
    JsonSchema.Field<Boolean> sharedRandom = fields.optional(
        "shared_random",
        JsonCodecs.BOOLEAN,
        DEFAULT.sharedRandom(),
        EmitterBehavior::sharedRandom
    );
    JsonSchema.Field<Boolean> targetArc = fields.optional(
        "target_arc",
        JsonCodecs.BOOLEAN,
        DEFAULT.targetArc(),
        EmitterBehavior::targetArc
    );
    JsonSchema.Field<Boolean> casterBounds = fields.optional(
        "caster_bounds",
        JsonCodecs.BOOLEAN,
        DEFAULT.casterBounds(),
        EmitterBehavior::casterBounds
    );
    JsonSchema.Field<Boolean> freezeBelow = fields.optional(
        "freeze_below",
        JsonCodecs.BOOLEAN,
        DEFAULT.freezeBelow(),
        EmitterBehavior::freezeBelow
    );
    JsonSchema.Field<Boolean> floorParticleCount = fields.optional(
        "floor_particle_count",
        JsonCodecs.BOOLEAN,
        DEFAULT.floorParticleCount(),
        EmitterBehavior::floorParticleCount
    );
    JsonSchema.Field<Double> particleSpread = fields.optional(
        "particle_spread_multiplier",
        JsonCodecs.decimal(0.0D, 16.0D),
        DEFAULT.particleSpreadMultiplier(),
        EmitterBehavior::particleSpreadMultiplier
    );
    JsonSchema.Field<Double> hitWidth = fields.optional(
        "hit_width",
        JsonCodecs.decimal(0.0D, 64.0D),
        DEFAULT.hitWidth(),
        EmitterBehavior::hitWidth
    );
    JsonSchema.Field<Double> hitHeight = fields.optional(
        "hit_height",
        JsonCodecs.decimal(0.0D, 64.0D),
        DEFAULT.hitHeight(),
        EmitterBehavior::hitHeight
    );
    JsonSchema.Field<Double> hitDepth = fields.optional(
        "hit_depth",
        JsonCodecs.decimal(0.0D, 64.0D),
        DEFAULT.hitDepth(),
        EmitterBehavior::hitDepth
    );
    JsonSchema.Field<Double> heightFraction = fields.optional(
        "target_height_fraction",
        JsonCodecs.decimal(0.0D, 1.0D),
        DEFAULT.targetHeightFraction(),
        EmitterBehavior::targetHeightFraction
    );
    JsonSchema.Field<Double> verticalSpread = fields.optional(
        "vertical_aim_spread_multiplier",
        JsonCodecs.decimal(0.0D, 16.0D),
        DEFAULT.verticalAimSpreadMultiplier(),
        EmitterBehavior::verticalAimSpreadMultiplier
    );
    // This default is written as FORCED directly rather than read from DEFAULT; both hold the same
    // value.
    JsonSchema.Field<PresentationSpec.ParticleDelivery> delivery = fields.optional(
        "particle_delivery",
        JsonCodecs.enumeration(PresentationSpec.ParticleDelivery.class),
        PresentationSpec.ParticleDelivery.FORCED,
        EmitterBehavior::particleDelivery
    );
    // Arguments must follow the record's component order, since swapping two doubles here would
    // still compile and move limits between fields.
    return fields.build(values -> new EmitterBehavior(
        values.get(scheduled),
        values.get(sharedRandom),
        values.get(targetArc),
        values.get(casterBounds),
        values.get(freezeBelow),
        values.get(floorParticleCount),
        values.get(particleSpread),
        values.get(hitWidth),
        values.get(hitHeight),
        values.get(hitDepth),
        values.get(heightFraction),
        values.get(verticalSpread),
        values.get(delivery)
    ));
  }
}
