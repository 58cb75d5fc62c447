/*
 * Holds the summon tuning flags of a spell spec as an immutable record and maps it to and from
 * JSON through a codec built by createCodec. The compact constructor and the codec apply the same
 * 0 to 12000 range to the spawn interval, so a value built in Java and one decoded from JSON
 * follow one rule. Each JSON key is optional, and the default given for each key mirrors the
 * matching value in DEFAULT.
 */
package net.albevia.turtlecore.spell.spec;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

public record SummonBehavior(int spawnIntervalTicks,
                             boolean initializeSpawn,
                             boolean squareDistribution,
                             boolean booleanEntitySelection,
                             boolean entityEquipmentRandom,
                             boolean booleanItemSelection,
                             boolean skipCertainRolls,
                             boolean castingTracksSpawns,
                             PresentationSpec.ParticleDelivery particleDelivery) {

    /**
     * Its values match the per-key defaults in createCodec one for one; change both together or
     * DEFAULT and the JSON defaults will drift apart.
     */
    public static final SummonBehavior DEFAULT = new SummonBehavior(
            0,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            PresentationSpec.ParticleDelivery.FORCED);

    public static final JsonCodec<SummonBehavior> CODEC = JsonCodecs.lazy(SummonBehavior::createCodec);

    /**
     * A null particleDelivery becomes FORCED, so the accessor never returns null. The interval
     * check rejects direct construction outside 0 to 12000: -1 and 12001 throw, while 0 and 12000
     * pass.
     */
    public SummonBehavior {
        particleDelivery = particleDelivery == null ? PresentationSpec.ParticleDelivery.FORCED : particleDelivery;
        if (spawnIntervalTicks < 0 || spawnIntervalTicks > 12_000) {
            throw new IllegalArgumentException("spawn_interval_ticks must be between 0 and 12000");
        }
    }

    /**
     * Declares one optional field per record component, each with its key, value codec, default
     * and accessor, then builds the record from the decoded values.
     */
    private static JsonCodec<SummonBehavior> createCodec() {
        JsonSchema.Fields<SummonBehavior> fields = JsonSchema.fields();
        // Bounded 0 to 12000, the same range the constructor enforces.
        JsonSchema.Field<Integer> spawnIntervalTicks = fields.optional(
                "spawn_interval_ticks",
                JsonCodecs.integer(0, 12_000),
                0,
                SummonBehavior::spawnIntervalTicks);
        JsonSchema.Field<Boolean> initializeSpawn = fields.optional(
                "initialize_spawn",
                JsonCodecs.BOOLEAN,
                true,
                SummonBehavior::initializeSpawn);
        JsonSchema.Field<Boolean> squareDistribution = fields.optional(
                "square_distribution",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::squareDistribution);
        JsonSchema.Field<Boolean> booleanEntitySelection = fields.optional(
                "boolean_entity_selection",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::booleanEntitySelection);
        JsonSchema.Field<Boolean> entityEquipmentRandom = fields.optional(
                "entity_equipment_random",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::entityEquipmentRandom);
        JsonSchema.Field<Boolean> booleanItemSelection = fields.optional(
                "boolean_item_selection",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::booleanItemSelection);
        JsonSchema.Field<Boolean> skipCertainRolls = fields.optional(
                "skip_certain_rolls",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::skipCertainRolls);
        JsonSchema.Field<Boolean> castingTracksSpawns = fields.optional(
                "casting_tracks_spawns",
                JsonCodecs.BOOLEAN,
                false,
                SummonBehavior::castingTracksSpawns);
        // Defaulting to FORCED here matches the constructor's null fallback.
        JsonSchema.Field<PresentationSpec.ParticleDelivery> particleDelivery = fields.optional(
                "particle_delivery",
                JsonCodecs.enumeration(PresentationSpec.ParticleDelivery.class),
                PresentationSpec.ParticleDelivery.FORCED,
                SummonBehavior::particleDelivery);
        // Arguments must stay in component order; most are booleans, so swapping two would still
        // compile but would silently change behavior.
        return fields.build(values -> new SummonBehavior(
                values.get(spawnIntervalTicks),
                values.get(initializeSpawn),
                values.get(squareDistribution),
                values.get(booleanEntitySelection),
                values.get(entityEquipmentRandom),
                values.get(booleanItemSelection),
                values.get(skipCertainRolls),
                values.get(castingTracksSpawns),
                values.get(particleDelivery)));
    }
}
