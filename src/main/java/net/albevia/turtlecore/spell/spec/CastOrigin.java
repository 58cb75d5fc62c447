/*
 * Lists the places a spell's cast point can come from, and reads them from JSON strings through
 * fromString.
 */
package net.albevia.turtlecore.spell.spec;

import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;

public enum CastOrigin {
    CASTER,
    CASTER_POS,
    HIT_ENTITY_POS,
    HIT_POSITION,
    LOOK_END;

    public static final JsonCodec<CastOrigin> CODEC =
            JsonCodecs.STRING.map(CastOrigin::fromString, JsonCodecs::enumName);

    public static CastOrigin fromString(String value) {
        // Null is rejected here, before the enum lookup runs.
        if (value == null) {
            throw new IllegalArgumentException("cast origin string is null");
        }
        return JsonCodecs.enumValue(CastOrigin.class, value);
    }
}
