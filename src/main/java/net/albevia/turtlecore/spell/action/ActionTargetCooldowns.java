/*
 * Rate-limits one spell action against one target. The first tryAcquire call goes through and
 * records, per server, the tick at which the same caster, spell, phase, group, action and target
 * combination may fire again. Later calls before that tick are refused. cleanupExpired and
 * clearCaster prune the per-server table and drop it once it is empty, while clearServer and
 * clearAll discard state outright.
 */
package net.albevia.turtlecore.spell.action;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ActionTargetCooldowns {
    /**
     * The outer map compares servers by identity, so each running server instance gets its own
     * table. Inner values are the tick at which a key can be used again.
     */
    private static final Map<MinecraftServer, Map<CooldownKey, Long>> COOLDOWNS_BY_SERVER = new IdentityHashMap<>();

    public static boolean tryAcquire(ServerLevel serverLevel, UUID casterId, ResourceLocation spellId,
                                      SpellActions.ActionPhase phase, int groupIndex, int actionIndex,
                                      UUID targetId, int cooldownTicks) {
        // A non-positive cooldown always succeeds, even with missing ids. With a positive
        // cooldown, a missing level, caster or target refuses the action and records nothing.
        if (serverLevel == null || casterId == null || targetId == null || cooldownTicks <= 0) {
            return cooldownTicks <= 0;
        }

        long now = serverLevel.m_46467_();
        // A null spell id is keyed as "<unscoped>", so all unscoped actions with otherwise equal
        // fields share one cooldown.
        CooldownKey key = new CooldownKey(casterId, spellId != null ? spellId.toString() : "<unscoped>",
                phase, groupIndex, actionIndex, targetId);

        MinecraftServer server = serverLevel.m_7654_();
        Map<CooldownKey, Long> serverCooldowns = COOLDOWNS_BY_SERVER.computeIfAbsent(server, s -> new HashMap<>());
        // Absent keys read as 0 and pass. Example: acquired at tick 100 with 20 ticks stores 120;
        // a call at 119 is refused, and one at 120 succeeds and stores 140.
        long readyAt = serverCooldowns.getOrDefault(key, 0L);
        if (now < readyAt) {
            return false;
        }
        serverCooldowns.put(key, now + cooldownTicks);
        return true;
    }

    public static void cleanupExpired(MinecraftServer server, long now) {
        Map<CooldownKey, Long> serverCooldowns = COOLDOWNS_BY_SERVER.get(server);
        if (serverCooldowns == null) {
            return;
        }
        // Uses the same boundary as tryAcquire: once an entry's ready tick is reached it no longer
        // blocks, so it can be dropped.
        serverCooldowns.entrySet().removeIf(entry -> now >= entry.getValue());
        if (serverCooldowns.isEmpty()) {
            COOLDOWNS_BY_SERVER.remove(server);
        }
    }

    public static void clearCaster(MinecraftServer server, UUID casterId) {
        Map<CooldownKey, Long> serverCooldowns = COOLDOWNS_BY_SERVER.get(server);
        if (serverCooldowns == null || casterId == null) {
            return;
        }
        // Removes every key for this caster across all spells, phases, groups, actions and
        // targets.
        serverCooldowns.keySet().removeIf(key -> key.casterId().equals(casterId));
        if (serverCooldowns.isEmpty()) {
            COOLDOWNS_BY_SERVER.remove(server);
        }
    }

    public static void clearServer(MinecraftServer server) {
        COOLDOWNS_BY_SERVER.remove(server);
    }

    public static void clearAll() {
        COOLDOWNS_BY_SERVER.clear();
    }

    /**
     * Record equality over all six components decides which action invocations share one cooldown.
     */
    private record CooldownKey(UUID casterId, String spellId, SpellActions.ActionPhase phase,
                               int groupIndex, int actionIndex, UUID targetId) {
    }
}
