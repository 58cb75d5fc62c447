/*
 * Immutable snapshot of one balance change: the player, the resource id, the ResourceContext, and
 * the amounts before and after. The constructor rejects null references and any non-finite amount.
 * Because it also tests the difference, getDelta can never return an infinity or NaN. Balances
 * themselves carry no sign or range limit, so negative values pass.
 */
package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.resource.ResourceContext;

/**
 * Notification event carrying the previous and current balance of a player's resource.
 */
public final class ResourceChangedEvent extends Event {
    private final ServerPlayer serverPlayer;
    private final ResourceLocation resourceId;
    private final ResourceContext context;
    private final double previousAmount;
    private final double currentAmount;

    public ResourceChangedEvent(ServerPlayer serverPlayer,
                                ResourceLocation resourceId,
                                ResourceContext context,
                                double previousAmount,
                                double currentAmount) {
        this.serverPlayer = Objects.requireNonNull(serverPlayer, "serverPlayer");
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.context = Objects.requireNonNull(context, "context");
        // Both amounts can be finite while their difference overflows: previous 1e308 and current
        // -1e308 give a delta of -Infinity, which this check rejects.
        if (!Double.isFinite(previousAmount) || !Double.isFinite(currentAmount)
                || !Double.isFinite(currentAmount - previousAmount)) {
            throw new IllegalArgumentException("Resource balances and delta must be finite");
        }
        this.previousAmount = previousAmount;
        this.currentAmount = currentAmount;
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

    public double getPreviousAmount() {
        return previousAmount;
    }

    public double getCurrentAmount() {
        return currentAmount;
    }

    /** Signed balance delta; positive means resource gained, negative means lost. */
    public double getDelta() {
        // Recomputed on each call from the stored amounts; for example, 7.5 falling to 4.0 gives
        // -3.5.
        return currentAmount - previousAmount;
    }
}
