package net.albevia.turtlecore.util;

/** Names of the keys TurtleCore writes into an entity's persistent data. */
public final class PersistentDataKeys {
    private PersistentDataKeys() {
        throw new UnsupportedOperationException("Utility class");
    }

    /** Namespaces the key, so "summon" becomes "turtlecore:summon". */
    public static String key(String name) {
        return "turtlecore:" + name;
    }
}
