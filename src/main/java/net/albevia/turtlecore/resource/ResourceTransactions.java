/*
 * Prices, debits, credits and refunds player resources through registered ResourceHandler
 * instances, checking every balance change against what the handler reports. quoteCost normalizes
 * a cost and lets ResourceCostEvent listeners adjust it; canAfford, spendAll and beginPayment
 * consume quotes after aggregateQuotes merges entries for the same resource. beginPayment debits
 * in list order, recording a PendingSpend with a rollback Runnable per resource, and returns a
 * Payment whose commit posts spent and changed events, while close reverts the debits in reverse
 * order. gain and restore credit resources up to the maximum, revert when the handler's numbers
 * disagree, and post events only after validation.
 */
package net.albevia.turtlecore.resource;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.albevia.turtlecore.event.custom.ResourceChangedEvent;
import net.albevia.turtlecore.event.custom.ResourceCostEvent;
import net.albevia.turtlecore.event.custom.ResourceGainedEvent;
import net.albevia.turtlecore.event.custom.ResourceSpentEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Exact quotes, multi-resource payments, failure rollback, and restoration.
 */
@SuppressWarnings("unused")
public final class ResourceTransactions {
    /**
     * Receives error reports for payments and gains that were rolled back.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound for both restore inputs and the resolved restoration total, matching the limit
     * named in the exception messages.
     */
    private static final double MAX_RESTORATION_VALUE = 1_000_000.0D;

    /**
     * Creates an exact immutable payment quote with the event-adjusted cost.
     */
    public static ResourceQuote quoteCost(ServerPlayer player, ResourceLocation resourceLocation,
                                          double requestedCost, double minimumRemaining,
                                          ResourceContext context) {
        // Requires the resources module to be enabled before any handler lookup or event posting.
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        // Only the minimum is checked here; the requested cost is checked for finiteness inside
        // normalizeAmount.
        if (!Double.isFinite(minimumRemaining)) {
            throw new IllegalArgumentException("Minimum resource remainder must be finite");
        }
        ResourceHandler resourceHandler = ResourceRegistry.getHandler(resourceLocation);
        // A negative request is clamped to zero, for example -3 becomes 0, then passed through the
        // handler's own normalization; with no registered handler only the clamp applies.
        double originalCost = normalizeAmount(resourceHandler, requestedCost);
        ResourceCostEvent costEvent = new ResourceCostEvent(
                player, resourceLocation, context, originalCost, minimumRemaining);
        // Listeners may change the amount, so the adjusted value is normalized again: a negative
        // result becomes 0 and a non-finite one throws.
        MinecraftForge.EVENT_BUS.post(costEvent);
        double finalCost = normalizeAmount(resourceHandler, costEvent.getAmount());
        // The quote keeps both the pre-event and post-event cost; a negative minimumRemaining is
        // stored as zero.
        return new ResourceQuote(resourceLocation, originalCost, finalCost,
                Math.max(0.0D, minimumRemaining), context);
    }

    /**
     * Returns whether spending exactly this quote would preserve the minimum.
     */
    public static boolean canAfford(ServerPlayer player, ResourceQuote quote) {
        // A resource with no registered handler counts as unaffordable rather than throwing.
        ResourceHandler resourceHandler = ResourceRegistry.getHandler(quote.resourceLocation());
        return resourceHandler != null && resourceHandler.canSpend(player,
                quote.finalCostAmount(), quote.minimumRemaining(), quote.resourceContext());
    }

    /**
     * Returns whether all aggregated quotes are currently affordable.
     */
    public static boolean canAffordAll(ServerPlayer player, List<ResourceQuote> quotes) {
        // Merging first means two quotes of 30 on one resource are checked as a single 60 debit,
        // not as two separate 30 checks.
        for (ResourceQuote quote : aggregateQuotes(quotes)) {
            if (!canAfford(player, quote)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Atomically spends one quote.
     */
    public static ResourceTransactionResult spend(ServerPlayer player, ResourceQuote quote) {
        // An empty list means the up-front affordability check or a rolled-back debit stopped the
        // payment, which maps to a failed result for the quoted final cost.
        List<ResourceTransactionResult> results = spendAll(player, List.of(quote));
        return results.isEmpty()
                ? ResourceTransactionResult.failed(quote.resourceLocation(), quote.finalCostAmount())
                : results.get(0);
    }

    /**
     * Atomically spends every resource, merging quotes for identical resources.
     *
     * @return empty if affordability changed before commitment and no spent resource changed
     */
    public static List<ResourceTransactionResult> spendAll(ServerPlayer player,
                                                           List<ResourceQuote> quotes) {
        // try-with-resources skips close for a null payment; after commit, close does nothing
        // because commit has already marked the payment complete.
        try (Payment payment = beginPayment(player, quotes)) {
            return payment == null ? List.of() : payment.commit();
        }
    }

    /**
     * Deducts every resource debit but defers external consequences until commit. Closing an
     * uncommitted or partially processed payment reverses the debits in reverse order.
     */
    public static Payment beginPayment(ServerPlayer player, List<ResourceQuote> quotes) {
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        // Aggregation throws IllegalArgumentException for one resource quoted with different
        // contexts, before any balance is touched.
        List<ResourceQuote> aggregate = aggregateQuotes(quotes);
        // Every quote is checked before any is debited, so an unaffordable quote returns null with
        // no balance changed.
        for (ResourceQuote quote : aggregate) {
            if (!canAfford(player, quote)) {
                return null;
            }
        }

        // Declared outside the try so the catch block can roll back every entry added so far.
        List<PendingSpend> pending = new ArrayList<>(aggregate.size());
        try {
            for (ResourceQuote quote : aggregate) {
                ResourceHandler resourceHandler = ResourceRegistry
                        .getHandler(quote.resourceLocation());
                if (resourceHandler == null) {
                    throw new IllegalStateException("Resource handler disappeared: "
                            + quote.resourceLocation());
                }
                // This snapshot is both the rollback target and the baseline for the consistency
                // checks below.
                double previousAmount = resourceHandler.getCurrentAmount(player);
                requireBalance(previousAmount);
                // The rollback is created before spending so a throwing spend can still be
                // reverted; a null rollback throws before this resource is recorded, so only
                // earlier entries are reverted.
                Runnable rollbackAction = Objects.requireNonNull(resourceHandler
                                .createRollback(player, previousAmount, quote.resourceContext()),
                        "rollbackAction");
                // Placeholder entry with zero spent, added before the handler is called so that a
                // throwing spend still gets this resource rolled back.
                pending.add(new PendingSpend(quote, resourceHandler, previousAmount,
                        previousAmount, 0.0D, rollbackAction));

                // A zero-cost quote skips the handler's spend call entirely.
                double spentAmount = quote.finalCostAmount() == 0.0D ? 0.0D
                        : resourceHandler.spend(player, quote.finalCostAmount(),
                        quote.resourceContext());
                double currentAmount = resourceHandler.getCurrentAmount(player);
                // Replaces the placeholder with the observed balance and the amount the handler
                // reported.
                pending.set(pending.size() - 1, new PendingSpend(quote, resourceHandler,
                        previousAmount, currentAmount, spentAmount, rollbackAction));
                // getTolerance also throws when the new balance is negative or non-finite.
                double tolerance = getTolerance(resourceHandler, previousAmount, currentAmount);
                // Rejects any mismatch between quote, reported spend and balance change: with
                // quote 10, previous 50 and tolerance 0.01, reporting 10 with current 40 passes,
                // reporting 10 with current 45 fails, and a current below minimumRemaining fails.
                if (!Double.isFinite(spentAmount) || spentAmount < 0.0D
                        || !Double.isFinite(currentAmount)
                        || currentAmount < quote.minimumRemaining()
                        || (quote.finalCostAmount() > 0.0D && spentAmount == 0.0D)
                        || Math.abs(spentAmount - quote.finalCostAmount()) > tolerance
                        || Math.abs((previousAmount - currentAmount) - spentAmount)
                        > tolerance) {
                    throw new IllegalStateException("Resource handler did not debit the quoted amount: "
                            + quote.resourceLocation());
                }
            }
            // The entries are copied into an immutable list before being handed to the Payment.
            return new Payment(player, List.copyOf(pending));
        } catch (RuntimeException exception) {
            try {
                // Any runtime failure reverts all recorded debits, newest first.
                rollback(player, pending);
            } catch (RuntimeException rollbackFailure) {
                // If rollback also fails, its error is attached as suppressed and the original
                // exception propagates instead of null being returned.
                exception.addSuppressed(rollbackFailure);
                throw exception;
            }
            // After a successful rollback the failure is only logged, and null tells callers such
            // as spendAll that nothing was charged.
            LOGGER.error("[TurtleCore] Resource payment rolled back", exception);
            return null;
        }
    }

    /**
     * State for completed debits whose events are deferred until commit.
     */
    public static final class Payment implements AutoCloseable {
        private final ServerPlayer player;
        private final List<PendingSpend> pending;
        /**
         * Set by whichever of commit or close runs first; it limits rollback to at most once and
         * makes a second commit throw.
         */
        private boolean complete;

        private Payment(ServerPlayer player, List<PendingSpend> pending) {
            this.player = player;
            this.pending = pending;
        }

        /** Posts spent/changed events and returns immutable final results. */
        public List<ResourceTransactionResult> commit() {
            if (complete) {
                throw new IllegalStateException("Payment already completed");
            }
            // Marked complete before events are posted, so a later close does not revert the
            // debits even if a listener throws while they are posted.
            complete = true;
            List<ResourceTransactionResult> results = new ArrayList<>(pending.size());
            for (PendingSpend entry : pending) {
                ResourceQuote quote = entry.resourceQuote();
                // Zero-spend entries, as from zero-cost quotes, post no events but still yield a
                // successful result.
                if (entry.actualSpentAmount() > 0.0D) {
                    MinecraftForge.EVENT_BUS.post(new ResourceSpentEvent(player,
                            quote.resourceLocation(), quote.resourceContext(),
                            entry.actualSpentAmount()));
                    MinecraftForge.EVENT_BUS.post(new ResourceChangedEvent(player,
                            quote.resourceLocation(), quote.resourceContext(),
                            entry.previousAmount(), entry.currentAmount()));
                }
                // Pairs the quoted final cost with the amount the handler reported, which may
                // differ from it by up to the tolerance.
                results.add(new ResourceTransactionResult(true, quote.resourceLocation(),
                        quote.finalCostAmount(), entry.actualSpentAmount()));
            }
            return List.copyOf(results);
        }

        /** Reverses an uncommitted debit exactly once. */
        @Override
        public void close() {
            // After commit this is a no-op; otherwise the debits are reverted, and a rollback
            // failure propagates out of close.
            if (!complete) {
                complete = true;
                rollback(player, pending);
            }
        }
    }

    /**
     * Adds resources and optional percentage-of-final-maximum value to a living entity.
     * Static restoration bypasses spend-adjust cost events.
     */
    public static ResourceTransactionResult restore(LivingEntity entity,
                                                    ResourceLocation resourceLocation,
                                                        double flatAmount,
                                                        double maximumPercent,
                                                        ResourceContext resourceContext) {
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        Objects.requireNonNull(entity, "recipient");
        Objects.requireNonNull(resourceLocation, "resource");
        Objects.requireNonNull(resourceContext, "context");
        // Inputs are validated before any lookup: flatAmount 5 with maximumPercent 200 passes,
        // while -1 or 1_000_001 for either throws.
        if (!Double.isFinite(flatAmount) || flatAmount < 0.0D
                || flatAmount > MAX_RESTORATION_VALUE
                || !Double.isFinite(maximumPercent) || maximumPercent < 0.0D
                || maximumPercent > MAX_RESTORATION_VALUE) {
            throw new IllegalArgumentException(
                    "Restore values must be finite and between zero and 1000000");
        }
        // Returns a failed result, not an exception, when entity.m_6084_() is false or
        // entity.m_9236_().m_5776_() is true.
        if (!entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return ResourceTransactionResult.failed(resourceLocation, flatAmount);
        }

        // Non-player entities are supported only for VanillaResources.HEALTH, which is read and
        // changed through the entity's own methods instead of a registered handler.
        ServerPlayer serverPlayer = entity instanceof ServerPlayer sp ? sp : null;
        boolean vanillaHealth = serverPlayer == null
                && VanillaResources.HEALTH.equals(resourceLocation);
        if (serverPlayer == null && !vanillaHealth) {
            return ResourceTransactionResult.failed(resourceLocation, flatAmount);
        }

        // For players both lookups return NaN when there is no active handler, which the check
        // below turns into a failure.
        double maximumAmount = vanillaHealth
                ? entity.m_21233_()
                : getMaximumAmount(serverPlayer, resourceLocation);
        double currentAmount = vanillaHealth
                ? entity.m_21223_()
                : getCurrentAmount(serverPlayer, resourceLocation);
        // A missing maximum only fails the restore when a percentage is requested; a flat-only
        // restore continues and skips the clamp below.
        if (!Double.isFinite(currentAmount) || currentAmount < 0.0D
                || (maximumPercent > 0.0D
                && (!Double.isFinite(maximumAmount) || maximumAmount <= 0.0D))) {
            return ResourceTransactionResult.failed(resourceLocation, flatAmount);
        }
        // Percent is taken of the maximum: flat 4 with 25 percent of maximum 20 requests 4 + 5 =
        // 9.
        double requested = flatAmount
                + (maximumPercent > 0.0D
                ? maximumAmount * maximumPercent / 100.0D : 0.0D);
        // The sum can exceed the cap even with valid inputs, for example 200 percent of a maximum
        // of 1_000_000.
        if (!Double.isFinite(requested) || requested > MAX_RESTORATION_VALUE) {
            throw new IllegalArgumentException(
                    "Resolved restoration must be finite and at most 1000000");
        }
        // Clamps to the missing room: with current 15 and maximum 20 a request of 9 becomes 5, and
        // a balance already above the maximum gets 0.
        if (Double.isFinite(maximumAmount)) {
            requested = Math.min(requested, Math.max(0.0D, maximumAmount - currentAmount));
        }
        // The health path posts no resource events and reports the actual rise in m_21223_,
        // floored at zero, rather than the requested amount.
        if (vanillaHealth) {
            if (requested > 0.0D) {
                entity.m_5634_((float) requested);
            }
            double finalAmount = entity.m_21223_();
            return new ResourceTransactionResult(true, resourceLocation, requested,
                    Math.max(0.0D, finalAmount - currentAmount));
        }
        // The player path goes through gain, which normalizes and clamps again against the
        // handler's own maximum.
        return gain(serverPlayer, resourceLocation, requested, resourceContext);
    }

    /**
     * Adds resources while clamping to the handler maximum. Both the before and after
     * amounts are revalidated. Any handler fault or inconsistent state is reverted before
     * the failure is returned, and changed events are posted only after validation succeeds.
     */
    public static ResourceTransactionResult gain(ServerPlayer player,
                                                 ResourceLocation resourceLocation,
                                                 double requestedAmount,
                                                 ResourceContext resourceContext) {
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        Objects.requireNonNull(resourceContext, "resourceContext");
        // Normalizing without a handler first rejects non-finite input and clamps negatives, so
        // even the failed result below carries a valid amount.
        double normalizedAmount = normalizeAmount(null, requestedAmount);
        ResourceHandler resourceHandler = ResourceRegistry.getHandler(resourceLocation);
        // An inactive handler is treated like a missing one.
        if (resourceHandler == null || !resourceHandler.isActive(player)) {
            return ResourceTransactionResult.failed(resourceLocation, normalizedAmount);
        }

        normalizedAmount = normalizeAmount(resourceHandler, normalizedAmount);
        double previousAmount = resourceHandler.getCurrentAmount(player);
        requireBalance(previousAmount);
        double maximumAmount = resourceHandler.getMaximumAmount(player);
        // With previous 95, maximum 100 and a request of 10 the amount becomes 5; with previous
        // 120 it becomes 0.
        if (Double.isFinite(maximumAmount)) {
            normalizedAmount = Math.min(normalizedAmount, Math.max(0.0D, maximumAmount - previousAmount));
        }
        // Nothing to add: returns success with zero amounts without calling the handler or posting
        // events.
        if (normalizedAmount == 0.0D) {
            return new ResourceTransactionResult(true, resourceLocation, 0.0D, 0.0D);
        }

        // Created before the handler is touched; a null rollback throws out of gain with no
        // balance changed.
        Runnable rollbackAction = Objects.requireNonNull(resourceHandler.createRollback(
                player, previousAmount, resourceContext), "rollbackAction");
        double gainedAmount;
        double currentAmount;
        try {
            gainedAmount = resourceHandler.gain(player, normalizedAmount, resourceContext);
            currentAmount = resourceHandler.getCurrentAmount(player);
            double tolerance = getTolerance(resourceHandler, previousAmount, currentAmount);
            // Rejects gains that shrink the balance, disagree with the reported amount, or grow
            // past the cap; a balance already above the maximum may stay there, but with maximum
            // 100, previous 95 and tolerance 0.01 a current of 100.5 fails.
            if (!Double.isFinite(gainedAmount) || gainedAmount < 0.0D
                    || !Double.isFinite(currentAmount)
                    || currentAmount < previousAmount
                    || (Double.isFinite(maximumAmount)
                    && currentAmount - Math.max(previousAmount, maximumAmount)
                    > tolerance)
                    || Math.abs((currentAmount - previousAmount) - gainedAmount)
                    > tolerance) {
                throw new IllegalStateException(
                        "Resource handler reported an inconsistent gain: " + resourceLocation);
            }
        } catch (RuntimeException exception) {
            try {
                // Reverts to previousAmount and verifies it; if that fails, the original exception
                // is rethrown with the restore error suppressed.
                restoreBalance(player, resourceHandler, previousAmount, rollbackAction);
            } catch (RuntimeException rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
                throw exception;
            }
            LOGGER.error("[TurtleCore] Resource gain rolled back", exception);
            return ResourceTransactionResult.failed(resourceLocation,
                    normalizedAmount);
        }

        // Events are posted only after validation, and a zero reported gain posts none.
        if (gainedAmount > 0.0D) {
            MinecraftForge.EVENT_BUS.post(new ResourceGainedEvent(player, resourceLocation,
                    resourceContext, gainedAmount));
            MinecraftForge.EVENT_BUS.post(new ResourceChangedEvent(player, resourceLocation,
                    resourceContext, previousAmount, currentAmount));
        }
        // Reports the clamped request alongside the handler's reported gain.
        return new ResourceTransactionResult(true, resourceLocation, normalizedAmount,
                gainedAmount);
    }

    /**
     * @return current registered resource amount, or {@link Double#NaN} when unavailable
     */
    public static double getCurrentAmount(ServerPlayer player, ResourceLocation resourceLocation) {
        ResourceHandler resourceHandler = ResourceRegistry.getHandler(resourceLocation);
        // NaN signals both a missing handler and one inactive for this player.
        return resourceHandler != null && resourceHandler.isActive(player)
                ? resourceHandler.getCurrentAmount(player) : Double.NaN;
    }

    /**
     * @return maximum registered resource amount, or {@link Double#NaN} when unavailable
     */
    public static double getMaximumAmount(ServerPlayer player, ResourceLocation resourceLocation) {
        ResourceHandler resourceHandler = ResourceRegistry.getHandler(resourceLocation);
        return resourceHandler != null && resourceHandler.isActive(player)
                ? resourceHandler.getMaximumAmount(player) : Double.NaN;
    }

    /**
     * Returns whether a registered resource is present and at its positive maximum.
     */
    public static boolean isFull(ServerPlayer player, ResourceLocation resourceLocation) {
        double currentAmount = getCurrentAmount(player, resourceLocation);
        double maximumAmount = getMaximumAmount(player, resourceLocation);
        // NaN from either lookup fails the finiteness test, and a zero maximum never counts as
        // full, so maximum 0 with current 0 reports false.
        return Double.isFinite(currentAmount) && Double.isFinite(maximumAmount)
                && maximumAmount > 0.0D && currentAmount >= maximumAmount;
    }

    /**
     * Merges quotes per resource in first-seen order, summing both costs and keeping the larger
     * minimum: (10, min 5) and (4, min 20) become (14, min 20). List.copyOf rejects null elements.
     */
    static List<ResourceQuote> aggregateQuotes(List<ResourceQuote> quotes) {
        Map<ResourceLocation, ResourceQuote> byResource = new LinkedHashMap<>();
        for (ResourceQuote quote : List.copyOf(quotes)) {
            byResource.merge(quote.resourceLocation(), quote, (first, second) -> {
                // Quotes for one resource must share an equal context, since the merged quote
                // keeps only the first context.
                if (!first.resourceContext().equals(second.resourceContext())) {
                    throw new IllegalArgumentException(
                            "One resource payment cannot merge different contexts: " +
                                    first.resourceLocation());
                }
                return new ResourceQuote(first.resourceLocation(),
                        first.originalCostAmount() + second.originalCostAmount(),
                        first.finalCostAmount() + second.finalCostAmount(),
                        Math.max(first.minimumRemaining(), second.minimumRemaining()),
                        first.resourceContext());
            });
        }
        return List.copyOf(byResource.values());
    }

    private static double normalizeAmount(@Nullable ResourceHandler resourceHandler,
                                          double requestedAmount) {
        // Rejects NaN and infinities before clamping, so only finite values reach the handler.
        if (!Double.isFinite(requestedAmount)) {
            throw new IllegalArgumentException("Resource amount must be finite");
        }
        double sanitized = Math.max(0.0D, requestedAmount);
        double normalized = resourceHandler == null
                ? sanitized : resourceHandler.normalizeAmount(sanitized);
        // Guards against a handler normalization that produces a negative or non-finite amount.
        if (!Double.isFinite(normalized) || normalized < 0.0D) {
            throw new IllegalStateException(
                    "Resource handler returned an invalid normalized amount");
        }
        return normalized;
    }

    private static void requireBalance(double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D) {
            throw new IllegalStateException("Resource balance must be finite and nonnegative");
        }
    }

    /**
     * Validates the new balance, then asks the handler for a tolerance at the larger of the two
     * balances.
     */
    private static double getTolerance(ResourceHandler resourceHandler,
                                       double previousAmount, double currentAmount) {
        requireBalance(currentAmount);
        double tolerance =
                resourceHandler.getAmountTolerance(Math.max(previousAmount, currentAmount));
        if (!Double.isFinite(tolerance) || tolerance < 0.0D) {
            throw new IllegalStateException(
                    "Resource tolerance must be finite and nonnegative");
        }
        return tolerance;
    }

    private static void restoreBalance(ServerPlayer player, ResourceHandler resourceHandler,
                                       double previousAmount, Runnable rollbackAction) {
        // Runs the rollback, then confirms the balance is back within tolerance of the snapshot.
        rollbackAction.run();
        double restoredAmount = resourceHandler.getCurrentAmount(player);
        if (Math.abs(restoredAmount - previousAmount) >
                getTolerance(resourceHandler, previousAmount, restoredAmount)) {
            throw new IllegalStateException(
                    "Resource handler failed to restore transaction snapshot");
        }
    }

    private static void rollback(ServerPlayer player, List<PendingSpend> pending) {
        RuntimeException failure = null;
        // Reverts newest first, undoing debits in the opposite order to how they were applied.
        for (int index = pending.size() - 1; index >= 0; index--) {
            PendingSpend entry = pending.get(index);
            try {
                restoreBalance(player, entry.resourceHandler(), entry.previousAmount(),
                        entry.rollbackAction());
            } catch (RuntimeException exception) {
                // Every entry is still attempted; the first failure becomes the thrown exception
                // and later ones are attached as suppressed.
                if (failure == null) {
                    failure = new IllegalStateException("Resource rollback failed for " +
                            entry.resourceQuote().resourceLocation(), exception);
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Snapshot of one debit: the balance before and after, the amount the handler reported, and
     * the action that restores the earlier balance.
     */
    private record PendingSpend(ResourceQuote resourceQuote,
                                ResourceHandler resourceHandler,
                                double previousAmount,
                                double currentAmount,
                                double actualSpentAmount,
                                Runnable rollbackAction) {}
}
