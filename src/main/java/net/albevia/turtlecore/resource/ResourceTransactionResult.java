/*
 * Immutable outcome of one resource change: success flag, resource id, requested amount and amount
 * actually applied. The constructor rejects a null id and non-finite or negative amounts, and it
 * requires that a failure applied nothing.
 */
package net.albevia.turtlecore.resource;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ResourceTransactionResult(boolean success,
                                        ResourceLocation resourceLocation,
                                        double requestedAmount,
                                        double actualAmount) {
    public ResourceTransactionResult(boolean success, ResourceLocation resourceLocation, double requestedAmount, double actualAmount) {
        this.resourceLocation = Objects.requireNonNull(resourceLocation, "resourceLocation");
        // A success may still report actualAmount 0 or a value different from requestedAmount;
        // only a failure is forced to exactly 0.
        if (!Double.isFinite(requestedAmount) || requestedAmount < 0.0D || !Double.isFinite(actualAmount)
                || actualAmount < 0.0D || (!success && actualAmount != 0.0D)) {
            throw new IllegalArgumentException("Resource result requires finite nonnegative amounts and zero actual change on failure");
        }

        this.success = success;
        this.requestedAmount = requestedAmount;
        this.actualAmount = actualAmount;
    }

    public static ResourceTransactionResult failed(ResourceLocation resourceLocation, double requestedAmount) {
        // Example: failed(id, 5.0) records requested 5.0 with actual 0.0, which meets the failure
        // rule above.
        return new ResourceTransactionResult(false, resourceLocation, requestedAmount, 0.0D);
    }
}
