/*
 * Tracks two timed mob-control effects per entity UUID, each filed under the dimension it was
 * applied in. Target blocks make the per-level tick keep clearing a mob's target, and taunts make
 * it keep pointing the taunted mob at its caster. tick must be called for each ServerLevel: it
 * visits only that level's entries, removes those that have expired or whose entity is missing or
 * not alive, and then runs the taunt pass. The query methods only read the maps and rely on that
 * tick for cleanup.
 */
package net.albevia.turtlecore.spell.action;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public final class MobTargetTracker {
    private static final DimensionTrackedMap<ResourceKey<Level>, Long> BLOCKED_TARGETS = new DimensionTrackedMap<>();
    private static final DimensionTrackedMap<ResourceKey<Level>, TauntEntry> TAUNTED_ENTITIES = new DimensionTrackedMap<>();

    public static void blockTargets(ServerLevel level, UUID entityUUID, int durationTicks) {
        if (durationTicks <= 0) return;
        // Stores the tick at which the block ends (e.g. tick 1000 plus 40 gives 1040); a new call
        // replaces the old end rather than extending it.
        BLOCKED_TARGETS.put(level.m_46472_(), entityUUID, level.m_46467_() + durationTicks);
    }

    public static boolean isBlocked(Mob mob) {
        UUID entityUUID = mob.m_20148_();
        Long blockedUntil = BLOCKED_TARGETS.get(entityUUID);
        // The mob must also be in the dimension the block was applied in, and an expired entry not
        // yet swept counts as not blocked.
        return blockedUntil != null
                && mob.m_9236_().m_46472_().equals(BLOCKED_TARGETS.getDimension(entityUUID))
                && mob.m_9236_().m_46467_() < blockedUntil;
    }

    public static void tick(ServerLevel level, long gameTime) {
        Iterator<Map.Entry<UUID, Long>> iterator = BLOCKED_TARGETS.iterator(level.m_46472_());
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // Expiry is checked before the entity lookup, so expired entries are dropped even when
            // the entity isn't found in this level.
            if (gameTime >= entry.getValue()) {
                iterator.remove();
                continue;
            }
            Entity entity = level.m_8791_(entry.getKey());
            // An entity not found in this level, not a LivingEntity, or not alive ends the block
            // early.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                iterator.remove();
                continue;
            }
            if (living instanceof Mob mob) {
                // On every tick while the block lasts, both the m_6710_ target and the f_26372_
                // brain memory are cleared. Living entities that are not mobs stay tracked but are
                // left untouched.
                mob.m_6710_(null);
                mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            }
        }
        // Taunts run after blocks, so a mob that is both blocked and taunted ends this tick
        // targeting its caster.
        tickTaunts(level, gameTime);
    }

    public static void clearEntity(UUID entityUUID) {
        BLOCKED_TARGETS.remove(entityUUID);
        TAUNTED_ENTITIES.remove(entityUUID);
    }

    public static void clearAll() {
        BLOCKED_TARGETS.clear();
        TAUNTED_ENTITIES.clear();
    }

    private record TauntEntry(UUID casterUUID, long appliedAtTick, int durationTicks) {}

    public static void taunt(ServerLevel level, UUID targetUUID, UUID casterUUID, int durationTicks) {
        if (durationTicks <= 0) return;
        TAUNTED_ENTITIES.put(level.m_46472_(), targetUUID, new TauntEntry(casterUUID, level.m_46467_(), durationTicks));
    }

    public static boolean isTaunted(UUID entityUUID) {
        // Unlike isBlocked, this checks neither expiry nor dimension (isTauntedBy neither): an
        // entry counts until tickTaunts removes it.
        return TAUNTED_ENTITIES.containsKey(entityUUID);
    }

    public static boolean isTauntedBy(UUID entityUUID, UUID casterUUID) {
        TauntEntry entry = TAUNTED_ENTITIES.get(entityUUID);
        return entry != null && entry.casterUUID().equals(casterUUID);
    }

    public static long getTauntElapsedTicks(ServerLevel level, UUID entityUUID, UUID casterUUID) {
        TauntEntry entry = TAUNTED_ENTITIES.get(entityUUID);
        if (entry == null
                || !level.m_46472_().equals(TAUNTED_ENTITIES.getDimension(entityUUID))
                || !entry.casterUUID().equals(casterUUID)) return Long.MAX_VALUE;
        // Long.MAX_VALUE signals no matching taunt in this level for this caster. Otherwise the
        // result is the ticks since application, clamped at 0 if the level's tick is below the
        // start tick.
        return Math.max(0, level.m_46467_() - entry.appliedAtTick());
    }

    private static void tickTaunts(ServerLevel level, long gameTime) {
        Iterator<Map.Entry<UUID, TauntEntry>> iterator = TAUNTED_ENTITIES.iterator(level.m_46472_());
        while (iterator.hasNext()) {
            Map.Entry<UUID, TauntEntry> entry = iterator.next();
            TauntEntry taunt = entry.getValue();
            // A taunt ends at appliedAtTick plus durationTicks; for example, applied at 300 for 60
            // ticks, it is dropped from tick 360.
            if (gameTime >= taunt.appliedAtTick() + taunt.durationTicks()) {
                iterator.remove();
                continue;
            }
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity taunted) || !taunted.m_6084_()) {
                iterator.remove();
                continue;
            }

            Entity casterEntity = level.m_8791_(taunt.casterUUID());
            // The caster must be a living entity found in this same level and alive; otherwise the
            // taunt ends early.
            if (!(casterEntity instanceof LivingEntity caster) || !caster.m_6084_()) {
                iterator.remove();
                continue;
            }

            if (taunted instanceof Mob mob) {
                // On each tick, the mob's m_6710_ target is set to the caster, and the caster's X,
                // m_20188_ height and Z are passed to m_21563_().m_24946_.
                mob.m_6710_(caster);
                mob.m_21563_().m_24946_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_());
            }
        }
    }
}
