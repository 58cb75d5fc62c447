/*
 * Lists the spell kinds a definition can name and parses the JSON type field, rejecting a missing
 * value with a message naming spell.type.
 */
package net.albevia.turtlecore.spell;

import net.albevia.turtlecore.data.json.JsonCodecs;

public enum SpellType {
    PROJECTILE, ARROW, SHIELD, BEAM, BUFF,
    CONE, CIRCLE, WALL, TRAP, PULSE, INSTANT,
    CHANNELED, TOGGLE, LINE, EMITTER;

    public static SpellType fromJson(String s) {
        if (s == null) throw new IllegalArgumentException("spell.type is missing");
        return JsonCodecs.enumValue(SpellType.class, s);
    }
}
