/*
 * Keeps per-player spell cooldowns in the player's persistent NBT, one sub-compound per spell id
 * holding an "end" tick and a "total" length, and computes remaining time by subtracting the
 * current tick from "end" rather than counting down. startCooldown writes entries, the reduce
 * methods move "end" earlier, and isOffCooldown, cleanupExpired and clearCooldown drop finished
 * entries. syncToPlayer prunes first and then sends one packet per spell still cooling down. The
 * nested PendingKillEffects holds a separate in-memory map of cooldown effects queued against a
 * target entity, which lapse after a fixed lifetime unless popped first; clearAll wipes both
 * stores.
 */
package net.albevia.turtlecore.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.spell.spec.ActionSpec;
import net.albevia.turtlecore.util.PersistentDataKeys;

public final class SpellCooldowns {
    /**
     * Name of the compound under "PlayerPersisted" that holds one sub-compound per spell id.
     */
    private static final String COOLDOWNS_KEY = PersistentDataKeys.key("spell_cooldowns");

    // Cooldowns live under the player's persisted compound (tag type 10 = compound)
    private static CompoundTag getCooldowns(ServerPlayer serverPlayer) {
        CompoundTag data = serverPlayer.getPersistentData();
        // Both levels are created when missing, so every caller gets a compound it can write into
        // directly.
        if (!data.m_128425_("PlayerPersisted", 10)) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(COOLDOWNS_KEY, 10)) {
            persisted.m_128365_(COOLDOWNS_KEY, new CompoundTag());
        }
        return persisted.m_128469_(COOLDOWNS_KEY);
    }

    /**
     * Every stored "end" and every comparison uses this one clock, so values written and read by
     * different methods stay comparable.
     */
    private static long currentTick(ServerPlayer serverPlayer) {
        return serverPlayer.f_8924_.m_129783_().m_46467_();
    }

    public static void clearPlayer(ServerPlayer serverPlayer) {
        // Drops the whole cooldown compound at once; the next getCooldowns call recreates it
        // empty.
        if (serverPlayer != null) serverPlayer.getPersistentData().m_128469_("PlayerPersisted").m_128473_(COOLDOWNS_KEY);
    }

    public static void clearAll() {
        // With no running server only the pending kill effects are cleared; otherwise each online
        // player's cooldowns go too.
        MinecraftServer minecraftServer = ServerLifecycleHooks.getCurrentServer();
        if (minecraftServer != null) {
            minecraftServer.m_6846_().m_11314_()
                    .forEach(SpellCooldowns::clearPlayer);
        }
        PendingKillEffects.clearAll();
    }

    public static boolean isOffCooldown(ServerPlayer serverPlayer, ResourceLocation spellId) {
        // A query with a side effect: once remaining time is 0 the spell's entry is removed, so an
        // expired cooldown does not linger after this check.
        if (getRemainingTicks(serverPlayer, spellId) > 0) {
            return false;
        } else {
            clearCooldown(serverPlayer, spellId);
            return true;
        }
    }

    public static int getRemainingTicks(ServerPlayer serverPlayer, ResourceLocation spellId) {
        if (serverPlayer == null || spellId == null) return 0;
        // Remaining ticks are end minus the current tick, clamped into 0..Integer.MAX_VALUE: an
        // end 30 ticks ahead gives 30, an end already passed gives 0, and a far-off end cannot
        // wrap to a negative int.
        long remainingTicks = getCooldowns(serverPlayer)
                .m_128469_(spellId.toString())
                .m_128454_("end") - currentTick(serverPlayer);
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, remainingTicks));
    }

    public static int getEffectiveCooldownTicks(ServerPlayer serverPlayer, int baseCooldownTicks) {
        if (serverPlayer == null || baseCooldownTicks <= 0 || !CoreModules.isCommonEnabled(CoreModule.ATTRIBUTES)) return baseCooldownTicks;
        AttributeInstance attribute = serverPlayer.m_21051_(CoreAttributes.COOLDOWN_REDUCTION.get());
        if (attribute == null) return baseCooldownTicks;
        double baseMultiplier = attribute.m_22099_().m_22082_();
        double multiplier = attribute.m_22135_();
        // The attribute can only shorten cooldowns: a non-finite value, or one at or below
        // baseMultiplier, leaves the base unchanged.
        if (!Double.isFinite(multiplier) || multiplier <= baseMultiplier) {
            return baseCooldownTicks;
        }
        // Scales by baseMultiplier / multiplier, rounding up and never below 1: base 100 with
        // baseMultiplier 1.0 and multiplier 1.25 gives 80; with multiplier 3.0 it gives
        // ceil(33.33) = 34.
        return Math.max(1, (int) Math.ceil(baseCooldownTicks * baseMultiplier / multiplier));
    }

    public static void startCooldown(ServerPlayer serverPlayer, ResourceLocation spellId, int totalTicks) {
        if (serverPlayer == null || spellId == null || totalTicks <= 0) return;
        // A fresh entry replaces any running cooldown for the same spell; non-positive lengths are
        // ignored, so no entry is stored already expired.
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("end", currentTick(serverPlayer) + totalTicks);
        // The reduce methods move only end, so total keeps the length the cooldown started with.
        entry.m_128405_("total", totalTicks);
        getCooldowns(serverPlayer).m_128365_(spellId.toString(), entry);
    }

    public static int reduceCooldown(ServerPlayer serverPlayer, ResourceLocation spellId, int reduceTicks) {
        // Remaining time is read before the argument checks, so a non-positive reduceTicks just
        // reports the current remaining time and changes nothing.
        int remainingTicks = getRemainingTicks(serverPlayer, spellId);
        if (serverPlayer == null || spellId == null || reduceTicks <= 0) return remainingTicks;
        // A reduction that covers the remaining time removes the entry instead of leaving an end
        // in the past.
        if (remainingTicks <= reduceTicks) {
            clearCooldown(serverPlayer, spellId);
            return 0;
        }
        // end is rebased on the current tick: remaining 50 and reduceTicks 20 store end = now + 30
        // and return 30.
        int updatedTicks = remainingTicks - reduceTicks;
        getCooldowns(serverPlayer).m_128469_(spellId.toString())
                .m_128356_("end", currentTick(serverPlayer) + updatedTicks);
        return updatedTicks;
    }

    public static Map<ResourceLocation, Integer> reduceAllCooldowns(ServerPlayer serverPlayer, double fraction, ResourceLocation excludedId) {
        if (serverPlayer == null || !Double.isFinite(fraction) || fraction <= 0) return Collections.emptyMap();
        Map<ResourceLocation, Integer> updated = new HashMap<>();
        // Keys are copied first because reduceCooldown may remove entries while the loop runs.
        for (String key : new ArrayList<>(getCooldowns(serverPlayer).m_128431_())) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            // Keys that don't parse as a ResourceLocation are skipped; a null excludedId excludes
            // nothing.
            if (id == null || id.equals(excludedId)) continue;
            int remaining = getRemainingTicks(serverPlayer, id);
            // fraction is capped at 1 and the cut rounds up: remaining 45 with fraction 0.5 cuts
            // ceil(22.5) = 23, leaving 22, and any fraction of 1 or more clears the spell. An
            // already expired entry yields a cut of 0, which reduceCooldown ignores, so it is
            // reported as 0 and left in place.
            int reduceTicks = (int) Math.ceil(remaining * Math.min(1.0, fraction));
            updated.put(id, reduceCooldown(serverPlayer, id, reduceTicks));
        }
        return updated;
    }

    public static Map<ResourceLocation, Integer> reduceAllCooldownsTicks(ServerPlayer serverPlayer, int ticks, ResourceLocation excludedId) {
        if (serverPlayer == null || ticks <= 0) return Collections.emptyMap();
        Map<ResourceLocation, Integer> updated = new HashMap<>();
        for (String key : new ArrayList<>(getCooldowns(serverPlayer).m_128431_())) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null || id.equals(excludedId)) continue;
            // Unlike reduceAllCooldowns the cut is the same fixed tick count for every spell, so
            // spells with no more than ticks left are cleared.
            updated.put(id, reduceCooldown(serverPlayer, id, ticks));
        }
        return updated;
    }

    public static void clearCooldown(ServerPlayer serverPlayer, ResourceLocation spellId) {
        if (serverPlayer != null && spellId != null) {
            getCooldowns(serverPlayer).m_128473_(spellId.toString());
        }
    }

    public static void cleanupExpired(ServerPlayer serverPlayer) {
        if (serverPlayer == null) return;
        CompoundTag cooldowns = getCooldowns(serverPlayer);
        long currentGameTime = currentTick(serverPlayer);
        for (String key : new ArrayList<>(cooldowns.m_128431_())) {
            // Entries whose key doesn't parse are discarded along with those whose end is at or
            // before the current tick; iterating a copy of the keys makes removal inside the loop
            // possible.
            if (ResourceLocation.m_135820_(key) == null || cooldowns.m_128469_(key).m_128454_("end") <= currentGameTime) {
                cooldowns.m_128473_(key);
            }
        }
    }

    public static void syncToPlayer(ServerPlayer serverPlayer) {
        // Pruning first means each packet below carries a remaining time of at least 1, and the
        // loop can walk the live key set because it removes nothing.
        cleanupExpired(serverPlayer);
        for (String key : getCooldowns(serverPlayer).m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null) continue;
            CoreNetworking.sendToPlayer(new SpellCooldownS2C(
                    id, getRemainingTicks(serverPlayer, id)), serverPlayer);
        }
    }

    /**
     * Effects queued in memory against a target entity's UUID, keyed so that one caster, spell and
     * effect spec hold a single slot per target.
     */
    public static final class PendingKillEffects {
        /**
         * Effects stay usable for 200 ticks after register unless popped or cleaned up earlier.
         */
        private static final long DEFAULT_LIFETIME_TICKS = 200L;
        private static final Map<UUID, Map<PendingKey, PendingEffect>> PENDING_BY_TARGET = new HashMap<>();

        public static void register(UUID targetEntityUUID, UUID casterUUID, ResourceLocation spellId,
                                    ActionSpec.CooldownEffectSpec cooldownEffectSpec, long currentGameTime) {
            if (targetEntityUUID == null || casterUUID == null || spellId == null || cooldownEffectSpec == null) return;
            // Registering the same caster, spell and spec again for a target replaces the earlier
            // entry and restarts its lifetime.
            PendingKey key = new PendingKey(casterUUID, spellId, cooldownEffectSpec);
            PENDING_BY_TARGET.computeIfAbsent(targetEntityUUID, unusedUUID -> new HashMap<>())
                    .put(key, new PendingEffect(casterUUID, spellId, cooldownEffectSpec,
                            currentGameTime + DEFAULT_LIFETIME_TICKS));
        }

        public static List<PendingEffect> popEffectsFor(UUID targetEntityUUID, long currentGameTime) {
            // The target's whole map is removed, so expired entries are discarded too and a second
            // call returns an empty list.
            Map<PendingKey, PendingEffect> pendingEffects = PENDING_BY_TARGET.remove(targetEntityUUID);
            if (pendingEffects == null) return Collections.emptyList();
            return pendingEffects.values().stream()
                    .filter(effect -> currentGameTime < effect.expiresAtTick())
                    .toList();
        }

        public static void cleanupExpired(long currentGameTime) {
            PENDING_BY_TARGET.values()
                    .forEach(effects -> effects.values().removeIf(effect -> currentGameTime >= effect.expiresAtTick()));
            // Targets left with no effects are dropped so the outer map keeps no empty entries.
            PENDING_BY_TARGET.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        public static void clearCaster(UUID casterUUID) {
            if (casterUUID == null) return;
            PENDING_BY_TARGET.values()
                    .forEach(effects -> effects.keySet().removeIf(key -> key.casterUUID().equals(casterUUID)));
            PENDING_BY_TARGET.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        /**
         * Reached only through SpellCooldowns.clearAll.
         */
        private static void clearAll() {
            PENDING_BY_TARGET.clear();
        }

        /**
         * Record equality over caster, spell and spec decides when register overwrites an existing
         * slot.
         */
        private record PendingKey(UUID casterUUID, ResourceLocation spellId,
                                  ActionSpec.CooldownEffectSpec cooldownEffectSpec) {
        }

        /**
         * Value handed back by popEffectsFor, carrying the tick after which it no longer applies.
         */
        public record PendingEffect(UUID casterUUID, ResourceLocation spellId,
                                    ActionSpec.CooldownEffectSpec cooldownEffectSpec, long expiresAtTick) {
        }
    }
}
