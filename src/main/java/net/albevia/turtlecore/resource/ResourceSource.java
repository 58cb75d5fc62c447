/*
 * Kinds of origin for a resource change, with a parser that ignores surrounding spaces and letter
 * case.
 */
package net.albevia.turtlecore.resource;

import java.util.Locale;

public enum ResourceSource {
    SPELL,
    ABILITY,
    PASSIVE,
    ITEM,
    COMMAND,
    SYSTEM;

    public static ResourceSource fromString(String serializedName) {
        if (serializedName == null || serializedName.isBlank()) {
            throw new IllegalArgumentException("Resource source is required");
        }

        try {
            // Locale.ROOT keeps upper-casing free of locale rules, so " spell " parses to SPELL.
            return ResourceSource.valueOf(serializedName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // The rethrow keeps the raw input in the message and the original exception as its
            // cause.
            throw new IllegalArgumentException("Unknown resource source: " + serializedName, exception);
        }
    }
}
