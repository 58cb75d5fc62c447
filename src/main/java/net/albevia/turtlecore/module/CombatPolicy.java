/*
 * Names the optional combat capabilities, each paired with the lowercase text ID used in manifest
 * text. fromId maps that text back to a constant, and getDependencies gives the CoreModule values
 * that turning a policy on also brings in.
 */
package net.albevia.turtlecore.module;

import java.util.Set;

/**
 * Optional combat capabilities requested through module manifests.
 */
public enum CombatPolicy {
    ARMOR("armor"),
    ENCHANTMENT_PROTECTION("enchantment_protection"),
    DAMAGE_RESISTANCE("damage_resistance"),
    MAGIC_RESISTANCE("magic_resistance"),
    ACCURACY("accuracy"),
    CRITICAL_HITS("critical_hits"),
    RANGED_DAMAGE("ranged_damage"),
    MAGIC_DAMAGE("magic_damage"),
    ELEMENTAL_DAMAGE("elemental_damage"),
    HEALING("healing"),
    DRAIN("drain"),
    EFFECT_DURATION("effect_duration"),
    ENCHANTMENT_SCALING("enchantment_scaling");

    private final String id;

    CombatPolicy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /// Modules that are enabled along with this policy.
    public Set<CoreModule> getDependencies() {
        // HEALING, EFFECT_DURATION and ENCHANTMENT_SCALING bring in only ATTRIBUTES, not COMBAT;
        // every other policy needs COMBAT, and ACCURACY and DRAIN add VISUAL_EFFECTS as well.
        return switch (this) {
            case HEALING, EFFECT_DURATION, ENCHANTMENT_SCALING -> Set.of(CoreModule.ATTRIBUTES);
            case ACCURACY, DRAIN -> Set.of(CoreModule.COMBAT, CoreModule.VISUAL_EFFECTS);
            default -> Set.of(CoreModule.COMBAT);
        };
    }

    /**
     * Linear scan with an exact, case-sensitive match, so callers strip whitespace first; an
     * unknown, empty or null ID throws IllegalArgumentException.
     */
    public static CombatPolicy fromId(String id) {
        for (CombatPolicy combatPolicy : values()) {
            if (combatPolicy.id.equals(id)) {
                return combatPolicy;
            }
        }
        throw new IllegalArgumentException("Unknown TurtleCore combat policy: " + id);
    }
}
