/*
 * Immutable record of an amount of a resource gained by a player, together with the resource id
 * and ResourceContext. All references must be non-null, and the amount must be finite and at least
 * zero.
 */
package net.albevia.turtlecore.event.custom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.albevia.turtlecore.resource.ResourceContext;

/**
 * Notification event for a resource gained by a player.
 */
public final class ResourceGainedEvent extends Event {
    private final ServerPlayer serverPlayer;
    private final ResourceLocation resourceId;
    private final ResourceContext context;
    private final double gainedAmount;

    public ResourceGainedEvent(ServerPlayer serverPlayer,
                               ResourceLocation resourceId,
                               ResourceContext context,
                               double gainedAmount) {
        this.serverPlayer = Objects.requireNonNull(serverPlayer, "serverPlayer");
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.context = Objects.requireNonNull(context, "context");
        // Unlike ResourceCostEvent, a negative amount is rejected rather than clamped; -0.0D still
        // passes because it does not compare less than 0.0D.
        if (!Double.isFinite(gainedAmount) || gainedAmount < 0.0D) {
            throw new IllegalArgumentException("Resource amount must be finite and nonnegative");
        }
        this.gainedAmount = gainedAmount;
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
        return gainedAmount;
    }
}
