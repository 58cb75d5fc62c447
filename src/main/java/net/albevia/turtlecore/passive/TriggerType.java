/*
 * Names the events a passive_skill effect can react to, parsed from the effect's "trigger" string.
 * isPolling marks the state-checking types, which PassiveEffects gives a 20-tick default cooldown
 * instead of 0.
 */
package net.albevia.turtlecore.passive;

import net.albevia.turtlecore.data.json.JsonCodecs;

public enum TriggerType {
    //Before Triggers
    BEFORE_DAMAGE_TAKEN,
    BEFORE_INCOMING_MELEE,
    BEFORE_DAMAGE_DEALT,
    BEFORE_ALLY_DAMAGE_TAKEN,
    BEFORE_MELEE_HIT,
    BEFORE_PROJECTILE_HIT,
    BEFORE_BLEED_TICK,
    BEFORE_TEMPO,
    //On Triggers
    ON_DAMAGE_TAKEN,
    ON_INCOMING_MELEE,
    ON_DAMAGE_DEALT,
    ON_LOW_HEALTH,
    ON_KILL,
    ON_SHIELD_BLOCK,
    ON_MELEE_HIT,
    ON_BLEED_TICK,
    ON_TEMPO,
    ON_PROJECTILE_HIT,
    ON_CRITICAL_HIT,
    ON_CRITICAL_ROLL,
    ON_HEAL,
    ON_JUMP,
    ON_LAND,
    ON_DEATH,
    ON_FULL_HEALTH,
    ON_NEAR_DEATH,
    ON_TICK,
    ON_SPRINT_START,
    ON_COMBAT_ENTER,
    ON_BOW_FIRE,
    ON_CROUCH_TICK,
    ON_WOULD_DIE,
    ON_BOW_DRAW_START,
    ON_CAST,
    ON_SPELL_HIT,
    ON_EFFECT_APPLICATION,
    ON_COMBAT_TICK,
    ON_COUNTER_PROC,
    ON_RESOURCE_COST,
    ON_RESOURCE_SPENT,
    ON_RESOURCE_GAINED,
    ON_RESOURCE_CHANGED,
    ON_EFFECT_ADDED,
    ON_ALLY_DAMAGE_TAKEN;

    /**
     * Six types poll: the three health-threshold checks and the three tick types; every other
     * constant, including all BEFORE_ ones, returns false.
     */
    public boolean isPolling() {
        return switch (this) {
            case ON_LOW_HEALTH,
                 ON_NEAR_DEATH,
                 ON_FULL_HEALTH,
                 ON_TICK,
                 ON_COMBAT_TICK,
                 ON_CROUCH_TICK
                    -> true;
            default
                    -> false;
        };
    }

    /**
     * A null string fails with its own message; text that JsonCodecs.enumValue rejects is rethrown
     * naming the text, with the original cause kept.
     */
    public static TriggerType fromString(String s) {
        if (s == null) throw new IllegalArgumentException("Trigger type is required");
        try {
            return JsonCodecs.enumValue(TriggerType.class, s);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown trigger type: " + s, exception);
        }
    }
}
