/*
 * Contract for a per-player resource pool. Implementations supply the amounts, spend and gain, and
 * the defaults build checks and rollback on top of those. canSpend only reads state.
 * createRollback captures a target amount, and restore later moves the pool to it by passing the
 * difference to gain or spend.
 */
package net.albevia.turtlecore.resource;

import net.minecraft.server.level.ServerPlayer;

public interface ResourceHandler {
    double getCurrentAmount(ServerPlayer serverPlayer);

    double getMaximumAmount(ServerPlayer serverPlayer);

    default boolean isActive(ServerPlayer serverPlayer) {
        return true;
    }

    default double normalizeAmount(double resourceAmount) {
        if (!Double.isFinite(resourceAmount)) {
            throw new IllegalArgumentException("Resource amount must be finite");
        }

        // Non-finite input throws, and negatives clamp to zero, for example -3 becomes 0.0.
        return Math.max(0.0, resourceAmount);
    }

    default double getAmountTolerance(double currentAmount) {
        // The larger of 1e-6 and one ulp of the amount, so big values get a wider band; for 1e12
        // the ulp, about 1.2e-4, wins.
        return Math.max(1.0D / Math.pow(10.0D, 6), Math.ulp(currentAmount));
    }

    default boolean canSpend(ServerPlayer serverPlayer, double costAmount, double minimumRemaining, ResourceContext resourceContext) {
        if (!Double.isFinite(costAmount) || !Double.isFinite(minimumRemaining) || !isActive(serverPlayer)) {
            return false;
        }

        double currentAmount = getCurrentAmount(serverPlayer);
        double normalizedCostAmount = normalizeAmount(costAmount);
        // Example: current 10, cost 7, minimumRemaining 2 gives 3 >= 2, so true. A negative
        // minimum counts as 0, and a negative cost normalizes to 0.
        return Double.isFinite(currentAmount)
                && currentAmount >= 0.0D
                && Double.isFinite(normalizedCostAmount)
                && normalizedCostAmount >= 0.0D
                && currentAmount - normalizedCostAmount >= Math.max(0.0D, minimumRemaining);
    }

    double spend(ServerPlayer serverPlayer, double amount, ResourceContext resourceContext);

    double gain(ServerPlayer serverPlayer, double amount, ResourceContext resourceContext);

    default Runnable createRollback(ServerPlayer serverPlayer, double previousAmount, ResourceContext resourceContext) {
        return () -> this.restore(serverPlayer, previousAmount, resourceContext);
    }

    default void restore(ServerPlayer serverPlayer, double previousAmount, ResourceContext resourceContext) {
        // The current amount is read when the rollback runs, not when it was created, so changes
        // made in between are undone as well.
        double delta = previousAmount - getCurrentAmount(serverPlayer);
        if (delta > 0.0D) {
            gain(serverPlayer, delta, resourceContext);
        } else if (delta < 0.0D) {
            spend(serverPlayer, -delta, resourceContext);
        }
    }
}
