package net.albevia.turtlecore.passive;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A passive granted by a source, with its effective rank and an immutable copy of its effects.
 */
public record PassiveInstance(
        ResourceLocation passiveId,
        int rank,
        List<PassiveDefinitions.Definition.PassiveEffectSpec> effects
) {

    /**
     * A rank of 0 or below becomes 1, and ranks above 1,000,000 are rejected. Copying the effects
     * keeps equality checks between refreshes independent of the caller's list.
     */
    public PassiveInstance {
        if (passiveId == null) {
            throw new IllegalArgumentException("Passive instance identifier cannot be null");
        }
        rank = Math.max(1, rank);
        if (rank > PassiveDefinitions.MAX_RANK) {
            throw new IllegalArgumentException("Passive instance rank exceeds 1000000");
        }
        effects = effects == null ? List.of() : List.copyOf(effects);
    }
}
