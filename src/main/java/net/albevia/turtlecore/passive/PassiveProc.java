/*
 * Holds one prepared passive trigger: its unique key, trigger type, cooldown, rank, condition map
 * and action maps. The compact constructor rejects a null type, a blank key, a cooldown outside 0
 * to MAX_COOLDOWN_TICKS and a rank outside 1 to MAX_RANK, then passes the condition and each
 * action map through JsonCodecs.copyFiniteObject.
 */
package net.albevia.turtlecore.passive;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodecs;

import org.jetbrains.annotations.Nullable;

public record PassiveProc(
        String triggerKey,
        @Nullable ResourceLocation sourceId,
        TriggerType triggerType,
        int cooldownTicks,
        int rank,
        Map<String, Object> conditionData,
        List<Map<String, Object>> triggerEffects
) {
    public PassiveProc {
        Objects.requireNonNull(triggerType, "triggerType");
        if (triggerKey == null || triggerKey.isBlank()) {
            throw new IllegalArgumentException("Passive proc key must not be blank");
        }
        if (cooldownTicks < 0 || cooldownTicks > PassiveDefinitions.MAX_COOLDOWN_TICKS || rank < 1 || rank > PassiveDefinitions.MAX_RANK) {
            throw new IllegalArgumentException(
                    "Passive proc requires a bounded cooldown and rank");
        }
        conditionData = JsonCodecs.copyFiniteObject(conditionData);
        // triggerEffects must be non-null; a null list fails here rather than being treated as
        // empty.
        triggerEffects = triggerEffects.stream()
                .map(JsonCodecs::copyFiniteObject)
                .toList();
    }
}
