/*
 * Keeps one saved position and dimension key per player UUID in a static map and uses it for a
 * two-mode spell action. apply narrows the target list to ServerPlayer entities in the casting
 * level, then either stores the player's current position as the waypoint or looks it up and hands
 * it to recall. recall turns the stored dimension back into a level and checks the destination
 * before moving the player. It records a hit only if the player then sits within the distance
 * tolerance. Entries live only in memory and leave the private map through clearWaypoint and
 * clearAll.
 */
package net.albevia.turtlecore.spell.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.spell.spec.ActionSpec;

import org.jetbrains.annotations.Nullable;

public final class RecallWaypoints {
    /**
     * Squared distance threshold of 1 / 1000² = 0.000001, so the player must end up within 0.001
     * blocks of the waypoint for a recall to count as a hit.
     */
    private static final double DESTINATION_DISTANCE_SQUARED_TOLERANCE =
            1.0D / Math.pow(1000.0D, 2.0D);
    /**
     * Unsynchronized HashMap; a second setWaypoint for the same UUID overwrites the first entry.
     */
    private static final Map<UUID, WaypointEntry> WAYPOINTS_BY_PLAYER =
            new HashMap<>();

    public static void setWaypoint(UUID playerUUID,
                                   Vec3 position,
                                   ResourceKey<Level> dimension) {

        WAYPOINTS_BY_PLAYER.put(playerUUID, new WaypointEntry(position, dimension));
    }

    /**
     * Returns null when the player has no waypoint or it was cleared.
     */
    @Nullable
    public static WaypointEntry getWaypoint(UUID playerUUID) {

        return WAYPOINTS_BY_PLAYER.get(playerUUID);
    }

    public static void clearWaypoint(UUID playerUUID) {

        WAYPOINTS_BY_PLAYER.remove(playerUUID);
    }

    public static void clearAll() {

        WAYPOINTS_BY_PLAYER.clear();
    }

    public record WaypointEntry(Vec3 position,
                                 ResourceKey<Level> dimension) {}

    public static void apply(ServerLevel serverLevel,
                             List<LivingEntity> targetEntities,
                             ActionSpec.RecallActionSpec recallActionSpec) {

        if (targetEntities.isEmpty()) {
            return;
        }

        for (LivingEntity targetEntity : targetEntities) {
            if (targetEntity == null) continue;
            if (!targetEntity.m_6084_()) continue;
            // Targets whose m_9236_ is not this exact level instance are skipped, so a waypoint
            // set below always stores the caster's own level key.
            if (targetEntity.m_9236_() != serverLevel) continue;
            // Only ServerPlayer targets pass; other living entities are ignored in both modes.
            if (!(targetEntity instanceof ServerPlayer targetPlayer)) {
                continue;
            }
            // Any mode other than SET_WAYPOINT is handled as a recall.
            if (recallActionSpec.mode() == ActionSpec.RecallActionSpec.RecallMode.SET_WAYPOINT) {
                setWaypoint(targetPlayer.m_20148_(), targetEntity.m_20182_(), serverLevel.m_46472_());
                // Setting a waypoint always counts as a hit for the current spell, while a recall
                // counts only after arrival is confirmed.
                SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), targetEntity);
                targetPlayer.m_5661_(Component.m_237113_("Waypoint set!"), true);
            }
            else {
                WaypointEntry waypoint = getWaypoint(targetPlayer.m_20148_());
                // A player with no waypoint gets a message and no hit, and the loop moves on to
                // the next target.
                if (waypoint == null) {
                    targetPlayer.m_5661_(Component.m_237113_("No waypoint set!"), true);
                    continue;
                }
                recall(serverLevel, targetPlayer, waypoint);
            }
        }
    }

    private static void recall(ServerLevel serverLevel,
                               ServerPlayer targetPlayer,
                               WaypointEntry waypoint) {

        // The level is resolved from the server by the stored key, and a null result falls into
        // the unavailable branch below.
        ServerLevel destinationLevel = serverLevel.m_7654_()
                .m_129880_(waypoint.dimension());
        Vec3 destination = waypoint.position();
        BlockPos destinationBlock = BlockPos.m_274446_(destination);
        // Any failing check aborts with one message and no hit: the level must exist, m_46805_ and
        // the m_6857_ border's m_61937_ must accept the block, and m_45756_ must accept the
        // player's box shifted by the offset from the current position to the destination.
        if (destinationLevel == null || !destinationLevel.m_46805_(destinationBlock)
                || !destinationLevel.m_6857_().m_61937_(destinationBlock)
                || !destinationLevel.m_45756_(targetPlayer, targetPlayer.m_20191_()
                .m_82383_(destination.m_82546_(targetPlayer.m_20182_())))) {
            targetPlayer.m_5661_(
                    Component.m_237113_("Waypoint is blocked or unavailable!"), true);
            return;
        }
        // The move passes an empty flag set and the player's own m_146908_ and m_146909_ values,
        // so only the position and level change.
        targetPlayer.m_264318_(destinationLevel,
                destination.f_82479_,
                destination.f_82480_,
                destination.f_82481_,
                Set.of(),
                targetPlayer.m_146908_(),
                targetPlayer.m_146909_());
        targetPlayer.f_8906_.m_9953_();
        targetPlayer.m_5661_(Component.m_237113_("Recalled to waypoint!"), true);
        // Arrival is checked after the move: the player must now be in the destination level and
        // within the squared tolerance. A move that ends elsewhere records no hit, even though the
        // success message has already been sent.
        if (targetPlayer.m_9236_() == destinationLevel
                && targetPlayer.m_20182_().m_82557_(destination) < DESTINATION_DISTANCE_SQUARED_TOLERANCE) {
            SpellDispatcher.recordHitTarget(SpellDispatcher.CURRENT_SPELL_ID.get(), targetPlayer);
        }
    }
}
