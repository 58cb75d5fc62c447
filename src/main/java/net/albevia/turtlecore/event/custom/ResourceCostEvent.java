/*
 * Carries a player's resource cost that listeners can lower or raise through setAmount, while
 * getOriginalAmount keeps the constructor's value for comparison. Cost and minimum floor are both
 * clamped to zero or above. After construction and after any setAmount call, neither getter
 * returns a negative or non-finite value.
 */
package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.resource.ResourceContext;

/**
 * Mutable Forge event carrying a resource cost that listeners may modify.
 */
public final class ResourceCostEvent extends Event {
    private final ServerPlayer serverPlayer;
    private final ResourceLocation resourceId;
    private final ResourceContext context;
    private final double originalCostAmount;
    private final double minimumRemaining;
    private double costAmount;

    public ResourceCostEvent(ServerPlayer serverPlayer,
                             ResourceLocation resourceId,
                             ResourceContext context,
                             double costAmount,
                             double minimumRemaining) {
        this.serverPlayer = Objects.requireNonNull(serverPlayer, "serverPlayer");
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.context = Objects.requireNonNull(context, "context");
        // Checked before clamping because Math.max(0.0D, NaN) returns NaN, so clamping alone would
        // let NaN through.
        if (!Double.isFinite(costAmount) || !Double.isFinite(minimumRemaining)) {
            throw new IllegalArgumentException("Resource cost and minimum balance must be finite");
        }
        // Negative costs are clamped rather than rejected: a cost of -3.0 stores 0.0 as both the
        // original and the current amount.
        this.originalCostAmount = Math.max(0.0D, costAmount);
        this.costAmount = this.originalCostAmount;
        // A negative floor likewise becomes 0.0, and it stays fixed for the event's lifetime
        // because only the cost has a setter.
        this.minimumRemaining = Math.max(0.0D, minimumRemaining);
    }

    public ServerPlayer getPlayer() {
        return serverPlayer;
    }

    public ResourceLocation getResourceId() {
        return resourceId;
    }

    public ResourceContext getContext() {
        return context;
    }

    /** The cost before any modification. */
    public double getOriginalAmount() {
        return originalCostAmount;
    }

    /** Current, possibly modified cost. */
    public double getAmount() {
        return costAmount;
    }

    public void setAmount(double modifiedCostAmount) {
        if (!Double.isFinite(modifiedCostAmount)) {
            throw new IllegalArgumentException("Resource cost must be finite");
        }
        // Follows the same rule as the constructor: setAmount(-2.0) leaves the cost at 0.0 and
        // never alters the original amount.
        this.costAmount = Math.max(0.0D, modifiedCostAmount);
    }

    /** Balance floor that must remain after paying. */
    public double getMinimumRemaining() {
        return minimumRemaining;
    }
}
