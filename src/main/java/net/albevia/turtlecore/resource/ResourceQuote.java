/*
 * Immutable priced cost for one resource: original and final cost, the amount that must stay
 * afterward, and the context. The explicit canonical constructor rejects nulls and any amount that
 * is NaN, infinite or negative.
 */
package net.albevia.turtlecore.resource;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ResourceQuote(ResourceLocation resourceLocation,
                            double originalCostAmount,
                            double finalCostAmount,
                            double minimumRemaining,
                            ResourceContext resourceContext) {
    public ResourceQuote(ResourceLocation resourceLocation, double originalCostAmount, double finalCostAmount, double minimumRemaining, ResourceContext resourceContext) {
        this.resourceLocation = Objects.requireNonNull(resourceLocation, "resourceLocation");
        this.resourceContext = Objects.requireNonNull(resourceContext, "resourceContext");
        // Each amount is checked on its own. No relation between originalCostAmount and
        // finalCostAmount is enforced, so the final cost may be higher or lower.
        if (!Double.isFinite(originalCostAmount) || originalCostAmount < 0.0D || !Double.isFinite(finalCostAmount)
                || finalCostAmount < 0.0D || !Double.isFinite(minimumRemaining) || minimumRemaining < 0.0D) {
            throw new IllegalArgumentException("Resource quote amounts must be finite and non-negative");
        }

        this.originalCostAmount = originalCostAmount;
        this.finalCostAmount = finalCostAmount;
        this.minimumRemaining = minimumRemaining;
    }
}
