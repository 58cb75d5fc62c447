/*
 * Maps a JSON string to a target mode, rejecting null with its own message before handing the
 * lookup to JsonCodecs.enumValue.
 */
package net.albevia.turtlecore.spell.spec;

import net.albevia.turtlecore.data.json.JsonCodecs;

public enum TargetMode {
    SELF,
    HIT,
    LOOK,
    AREA;

    public static TargetMode fromJson(String s) {
        if (s == null) {
            throw new IllegalArgumentException("target mode string is null");
        }
        return JsonCodecs.enumValue(TargetMode.class, s);
    }
}
