/*
 * Holds optional combat switches and a freeze tick count for a spell, read by a codec whose
 * defaults all come from DEFAULT. An empty JSON object therefore decodes to a value equal to
 * DEFAULT.
 */
package net.albevia.turtlecore.spell.spec;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

/** Advanced combat calculation controls. */
public record CombatSpec(
    boolean vanillaMitigation,
    boolean separateShatter,
    boolean directCasterSource,
    int chilledFreezeTicks,
    boolean pinFrozenPosition
) {

  /**
   * Every switch is off and there are no freeze ticks.
   */
  public static final CombatSpec DEFAULT = new CombatSpec(false, false, false, 0, false);

  public static final JsonCodec<CombatSpec> CODEC = JsonCodecs.lazy(CombatSpec::createCodec);

  public CombatSpec {
    // Repeats the codec's 0 to 12000 range, so values built directly in code are checked too: -1
    // or 12001 throws.
    if (chilledFreezeTicks < 0 || chilledFreezeTicks > 12_000) {
      throw new IllegalArgumentException("chilled_freeze_ticks must be between 0 and 12000");
    }
  }

  private static JsonCodec<CombatSpec> createCodec() {
    JsonSchema.Fields<CombatSpec> fields = JsonSchema.fields();
    JsonSchema.Field<Boolean> vanillaMitigation = fields.optional(
        "vanilla_mitigation",
        JsonCodecs.BOOLEAN,
        DEFAULT.vanillaMitigation(),
        CombatSpec::vanillaMitigation
    );
    JsonSchema.Field<Boolean> separateShatter = fields.optional(
        "separate_shatter",
        JsonCodecs.BOOLEAN,
        DEFAULT.separateShatter(),
        CombatSpec::separateShatter
    );
    JsonSchema.Field<Boolean> directSource = fields.optional(
        "direct_caster_source",
        JsonCodecs.BOOLEAN,
        DEFAULT.directCasterSource(),
        CombatSpec::directCasterSource
    );
    JsonSchema.Field<Integer> freezeTicks = fields.optional(
        "chilled_freeze_ticks",
        JsonCodecs.integer(0, 12_000),
        DEFAULT.chilledFreezeTicks(),
        CombatSpec::chilledFreezeTicks
    );
    JsonSchema.Field<Boolean> pinPosition = fields.optional(
        "pin_frozen_position",
        JsonCodecs.BOOLEAN,
        DEFAULT.pinFrozenPosition(),
        CombatSpec::pinFrozenPosition
    );
    // Values reach the constructor in record component order, so its range check also applies to
    // decoded data.
    return fields.build(values -> new CombatSpec(
        values.get(vanillaMitigation),
        values.get(separateShatter),
        values.get(directSource),
        values.get(freezeTicks),
        values.get(pinPosition)
    ));
  }
}
