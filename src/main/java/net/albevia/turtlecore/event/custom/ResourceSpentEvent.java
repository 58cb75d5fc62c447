/*
 * Immutable record of an amount of a resource spent by a player, matching ResourceGainedEvent
 * field for field. Validation is the same: non-null references and a finite, nonnegative amount.
 */
package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.resource.ResourceContext;

/**
 * Notification event for a resource spent by a player.
 */
public final class ResourceSpentEvent extends Event {
    private final ServerPlayer serverPlayer;
    private final ResourceLocation resourceId;
    private final ResourceContext context;
    private final double spentAmount;

    public ResourceSpentEvent(ServerPlayer serverPlayer,
                              ResourceLocation resourceId,
                              ResourceContext context,
                              double spentAmount) {
        this.serverPlayer = Objects.requireNonNull(serverPlayer, "serverPlayer");
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.context = Objects.requireNonNull(context, "context");
        // A zero amount is accepted, so listeners can receive spends of 0.0; negatives and NaN
        // throw instead of being clamped.
        if (!Double.isFinite(spentAmount) || spentAmount < 0.0D) {
            throw new IllegalArgumentException("Resource amount must be finite and nonnegative");
        }
        this.spentAmount = spentAmount;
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

    public double getAmount() {
        return spentAmount;
    }
}
