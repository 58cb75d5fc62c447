package net.albevia.turtlecore.spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mod-specific class checks used by spells that require classes.
 */
public final class SpellClassRegistry {
    /**
     * Checkers are consulted in registration order.
     */
    private static final List<SpellClassChecker> CHECKERS = new ArrayList<>();

    /**
     * Registers a spell-class checker.
     */
    public static void register(SpellClassChecker spellClassChecker) {
        Objects.requireNonNull(spellClassChecker, "spellClassChecker");
        // Duplicates are detected with equals. Two separately created lambdas are both added.
        if (!CHECKERS.contains(spellClassChecker)) {
            CHECKERS.add(spellClassChecker);
        }
    }

    /**
     * Returns true if any registered checker grants the requested class.
     */
    public static boolean hasClass(ServerPlayer player, String spellClass) {
        // The first checker that grants the class ends the search. With no checkers, this returns
        // false.
        for (SpellClassChecker checker : CHECKERS) {
            if (checker.hasClass(player, spellClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when no class is required or the player has any of the listed classes.
     */
    public static boolean canCast(ServerPlayer player, Set<String> requiredClasses) {
        // An empty set lets anyone cast. Otherwise, holding any one listed class is enough.
        return requiredClasses.isEmpty() ||
                requiredClasses.stream().anyMatch(requiredClass -> hasClass(player, requiredClass));
    }

    /**
     * Callback that checks whether a player has a spell class.
     */
    @FunctionalInterface
    public interface SpellClassChecker {
        boolean hasClass(ServerPlayer player, String spellClass);
    }
}
