/*
 * Parses a target filter name leniently: null, blank or "all" give ALL, and matching ignores case
 * and surrounding whitespace.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.Locale;

public enum TargetFilter {
    ALL,
    ALLIES,
    ENEMIES;

    public static TargetFilter fromString(String s) {
        if (s == null) return ALL;
        String normalized = s.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "", "all" -> ALL;
            case "allies" -> ALLIES;
            case "enemies" -> ENEMIES;
            // Any other word throws instead of falling back to ALL.
            default -> throw new IllegalArgumentException("Unknown target filter: " + s);
        };
    }
}
