/*
 * Caps how much work of each kind spell code may do in one server tick, both per owner and across
 * the whole server. take looks up the server's Window, which clears its counters when the tick
 * changes and then checks both limits before charging.
 */
package net.albevia.turtlecore.spell;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class SpellWorkBudget {
    public enum Work {
        /**
         * Each constant pairs a per-owner limit with a server-wide limit per tick; BLOCK lets one
         * owner use 2,048 units out of the server's 16,384.
         */
        CAST(128, 1_024), ACTION(4_096, 32_768), BLOCK(2_048, 16_384),
        ENTITY(128, 1_024), PARTICLE(2_048, 16_384), SOUND(128, 1_024);
        final int ownerLimit;
        final int serverLimit;

        Work(int ownerLimit, int serverLimit) {
            this.ownerLimit = ownerLimit;
            this.serverLimit = serverLimit;
        }
    }

    /**
     * Weak keys let a server's window be collected once nothing else holds that server.
     */
    private static final Map<MinecraftServer, Window> WINDOWS = new WeakHashMap<>();

    public static boolean take(ServerLevel serverLevel, UUID owner, Work work, int amount) {
        Window window = WINDOWS.computeIfAbsent(serverLevel.m_7654_(), unused -> new Window());
        return window.take(serverLevel.m_7654_().m_129921_(), owner, work, amount);
    }

    // Per-tick usage counters; reset whenever the server tick changes
    static final class Window {
        /**
         * Starts at Long.MIN_VALUE so the first charge takes the reset branch for any real tick.
         */
        private long tick = Long.MIN_VALUE;
        private final int[] totals = new int[Work.values().length];
        private final Map<UUID, int[]> owners = new HashMap<>();

        boolean take(long currentTick, UUID owner, Work work, int amount) {
            if (amount < 0) throw new IllegalArgumentException("Negative work charge");
            if (currentTick != tick) {
                tick = currentTick;
                Arrays.fill(totals, 0);
                owners.clear();
            }
            int index = work.ordinal();
            int[] used = owners.computeIfAbsent(owner, unused -> new int[totals.length]);
            // All or nothing: an owner with 2,000 BLOCK units used asking for 100 exceeds the
            // remaining 48, so false is returned and nothing is charged; comparing against limit
            // minus usage avoids overflowing the sum.
            if (amount > work.ownerLimit - used[index]
                    || amount > work.serverLimit - totals[index]) return false;
            used[index] += amount;
            totals[index] += amount;
            return true;
        }
    }
}
