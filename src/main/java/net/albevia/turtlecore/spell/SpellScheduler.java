/*
 * Runs spell callbacks a given number of ticks later from a per-server queue drained at the end of
 * each server tick. schedule stamps each task with a due tick and a global sequence number,
 * captures the dispatcher's execution scope when the spells module is on, and enforces server-wide
 * and per-owner caps; onServerTick removes due casts, updates owner counts, then runs them. Each
 * scope retained by schedule is released once, whether the cast runs, throws, or is cancelled
 * through cancelOwner or clearServer. repeatWhile, repeat and scanBlocks build multi-tick work by
 * rescheduling themselves.
 */
package net.albevia.turtlecore.spell;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class SpellScheduler {
    /**
     * Cap on queued casts per server; schedule throws once it is reached.
     */
    public static final int MAX_PENDING = 16_384;
    /**
     * Due casts beyond this count stay queued and run on following ticks.
     */
    public static final int MAX_CALLBACKS_PER_TICK = 1_024;
    /**
     * Per-owner cap; it counts only casts scheduled with an execution scope.
     */
    private static final int MAX_PENDING_PER_OWNER = 1_024;
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    /**
     * Due tick first, then scheduling order, so casts due on the same tick run in the order they
     * were scheduled.
     */
    private static final Comparator<ScheduledSpellCast> SCHEDULE_ORDER = Comparator.comparingLong(ScheduledSpellCast::scheduledTick)
            .thenComparingLong(ScheduledSpellCast::sequence);
    /**
     * Keyed by server object identity; a server's queue is removed whenever it empties.
     */
    private static final Map<MinecraftServer, PriorityQueue<ScheduledSpellCast>> SCHEDULED_CASTS_BY_SERVER = new IdentityHashMap<>();
    /**
     * Queued scoped casts per owner; recordRemoval drops owners at zero and the map once empty.
     */
    private static final Map<MinecraftServer, Map<UUID, Integer>> OWNER_COUNTS = new IdentityHashMap<>();
    private static boolean registered;

    /**
     * Called from schedule, so the tick and stop handlers are registered on first use and only
     * once.
     */
    public static synchronized void register() {
        if (registered) return;
        MinecraftForge.EVENT_BUS.register(SpellScheduler.class);
        registered = true;
    }

    public static void schedule(ServerLevel serverLevel, long delayTicks, Runnable castTask) {
        Objects.requireNonNull(castTask);
        // Negative delays are treated as 0; addExact throws rather than wrapping for huge delays.
        long scheduledTick = Math.addExact(serverLevel.m_7654_().m_129921_(), Math.max(0, delayTicks));
        SpellDispatcher.ExecutionScope executionScope = CoreModules.isCommonEnabled(CoreModule.SPELLS)
                ? SpellDispatcher.captureExecutionScope()
                : null;
        var scheduledCasts = SCHEDULED_CASTS_BY_SERVER.computeIfAbsent(
                serverLevel.m_7654_(), unused -> new PriorityQueue<>(SCHEDULE_ORDER));
        if (scheduledCasts.size() >= MAX_PENDING) throw new IllegalStateException("Server spell scheduler capacity exceeded");
        register();
        if (executionScope != null) {
            UUID owner = executionScope.getOwnerId();
            Map<UUID, Integer> ownerCounts = OWNER_COUNTS.computeIfAbsent(
                    serverLevel.m_7654_(), unused -> new HashMap<>());
            // Both caps are checked before the count is raised and the scope retained, so a
            // rejected call leaves no count or retained scope behind.
            if (ownerCounts.getOrDefault(owner, 0) >= MAX_PENDING_PER_OWNER) {
                throw new IllegalStateException("Owner spell scheduler capacity exceeded");
            }
            ownerCounts.merge(owner, 1, Integer::sum);
            // Balanced by exactly one release, in onServerTick or cancelCast.
            executionScope.retain();
        }
        scheduledCasts.add(new ScheduledSpellCast(scheduledTick, NEXT_SEQUENCE.getAndIncrement(),
                executionScope, castTask));
    }
    public static void repeatWhile(ServerLevel serverLevel, long delayTicks, int intervalTicks, BooleanSupplier step) {
        if (intervalTicks < 1) throw new IllegalArgumentException("Repeat interval must be positive");
        // A named local class lets the task reschedule itself through this; step returning false,
        // or throwing, ends the chain.
        class Repeating implements Runnable {
            public void run() {
                if (step.getAsBoolean()) schedule(serverLevel, intervalTicks, this);
            }
        }
        schedule(serverLevel, delayTicks, new Repeating());
    }

    public static void repeat(ServerLevel serverLevel, long delayTicks, int intervalTicks, int count, IntConsumer step) {
        if (count <= 0) return;
        // A one-element array lets the lambda advance the counter: with count 3 the step receives
        // 0, 1 and 2, and after the third call index is 3 so no further run is scheduled.
        final int[] index = {0};
        repeatWhile(serverLevel, delayTicks, intervalTicks, () -> {
            step.accept(index[0]++);
            return index[0] < count;
        });
    }

    public static void scanBlocks(ServerLevel serverLevel, UUID owner, BlockPos minimum, BlockPos maximum,
                           Predicate<BlockPos> visit) {
        CoreModules.requireCommonEnabled(CoreModule.SPELLS);
        // The iterator is shared across ticks, so each run resumes where the previous one stopped.
        var blockPositions = BlockPos.m_121940_(minimum, maximum).iterator();
        // Visits at most 512 positions per tick, bounded further by the block work budget
        repeatWhile(serverLevel, 0L, 1, () -> {
            for (int visitedBlocks = 0; blockPositions.hasNext() && visitedBlocks++ < 512;) {
                // Budget is taken before next(), so a denied position is retried on a later tick;
                // positions failing the level check still use budget but skip visit.
                if (!SpellWorkBudget.take(serverLevel, owner, SpellWorkBudget.Work.BLOCK, 1)) return true;
                BlockPos blockPos = blockPositions.next();
                // visit returning false ends the whole scan.
                if (serverLevel.m_46805_(blockPos) && !visit.test(blockPos)) return false;
            }
            return blockPositions.hasNext();
        });
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var minecraftServer = event.getServer();
        PriorityQueue<ScheduledSpellCast> scheduledCasts = SCHEDULED_CASTS_BY_SERVER.get(minecraftServer);
        if (scheduledCasts == null) return;
        long currentTick = minecraftServer.m_129921_();
        List<ScheduledSpellCast> dueCasts = new ArrayList<>();
        // Due casts are removed before any of them runs, so casts scheduled by these callbacks,
        // even with zero delay, wait for a later tick.
        while (dueCasts.size() < MAX_CALLBACKS_PER_TICK && !scheduledCasts.isEmpty()
                && scheduledCasts.peek().scheduledTick() <= currentTick) {
            ScheduledSpellCast spellCast = scheduledCasts.remove();
            recordRemoval(minecraftServer, spellCast);
            dueCasts.add(spellCast);
        }
        // Dropping the empty queue is safe mid-tick: a later schedule call creates a new one.
        if (scheduledCasts.isEmpty()) SCHEDULED_CASTS_BY_SERVER.remove(minecraftServer);

        for (ScheduledSpellCast spellCast : dueCasts) {
            try {
                if (spellCast.executionScope() != null) spellCast.executionScope().run(spellCast.castTask());
                else spellCast.castTask().run();
            } catch (RuntimeException exception) {
                // A failing callback has its scope cancelled and is logged, and the rest of the
                // batch still runs.
                if (spellCast.executionScope() != null) spellCast.executionScope().cancel();
                LogUtils.getLogger().error("Scheduled spell callback failed; other casts continue", exception);
            } finally {
                // release runs in finally so success and failure both balance schedule's retain; a
                // failing release also cancels the scope.
                if (spellCast.executionScope() != null) {
                    try {
                        spellCast.executionScope().release();
                    } catch (RuntimeException exception) {
                        spellCast.executionScope().cancel();
                        LogUtils.getLogger().error("Spell completion callback failed", exception);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearServer(event.getServer());
    }

    public static void cancelOwner(MinecraftServer minecraftServer, UUID ownerId) {
        PriorityQueue<ScheduledSpellCast> scheduledCasts = SCHEDULED_CASTS_BY_SERVER.get(minecraftServer);
        if (scheduledCasts == null || ownerId == null) return;
        Iterator<ScheduledSpellCast> iterator = scheduledCasts.iterator();
        while (iterator.hasNext()) {
            ScheduledSpellCast spellCast = iterator.next();
            // Only scoped casts carry an owner, so unscoped casts are never removed here; each
            // removal lowers the owner count before the scope is cancelled.
            if (spellCast.executionScope() != null && ownerId.equals(spellCast.executionScope().getOwnerId())) {
                iterator.remove();
                recordRemoval(minecraftServer, spellCast);
                cancelCast(spellCast);
            }
        }
        if (scheduledCasts.isEmpty()) SCHEDULED_CASTS_BY_SERVER.remove(minecraftServer);
    }

    public static void clearServer(MinecraftServer minecraftServer) {
        // Owner counts are dropped up front, so recordRemoval is not needed for the casts
        // cancelled below.
        OWNER_COUNTS.remove(minecraftServer);
        PriorityQueue<ScheduledSpellCast> scheduledCasts = SCHEDULED_CASTS_BY_SERVER.remove(minecraftServer);
        if (scheduledCasts == null) return;
        for (ScheduledSpellCast spellCast : scheduledCasts) cancelCast(spellCast);
    }

    private static void recordRemoval(MinecraftServer minecraftServer, ScheduledSpellCast spellCast) {
        if (spellCast.executionScope() == null) return;
        Map<UUID, Integer> ownerCounts = OWNER_COUNTS.get(minecraftServer);
        if (ownerCounts == null) return;
        UUID owner = spellCast.executionScope().getOwnerId();
        // Returning null deletes the owner at zero: a count of 1 disappears, a count of 3 becomes
        // 2.
        ownerCounts.computeIfPresent(owner, (ignored, count) -> count <= 1 ? null : count - 1);
        if (ownerCounts.isEmpty()) OWNER_COUNTS.remove(minecraftServer);
    }

    private static void cancelCast(ScheduledSpellCast spellCast) {
        // Unscoped casts are simply dropped; scoped ones are cancelled, then released to balance
        // schedule's retain.
        if (spellCast.executionScope() == null) return;
        spellCast.executionScope().cancel();
        try {
            spellCast.executionScope().release();
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("Cancelled spell completion callback failed; other casts continue", failure);
        }
    }

    /**
     * One queued callback; sequence breaks ties between casts due on the same tick.
     */
    private record ScheduledSpellCast(
            long scheduledTick,
            long sequence,
            @Nullable SpellDispatcher.ExecutionScope executionScope,
            Runnable castTask
    ) {}
}
