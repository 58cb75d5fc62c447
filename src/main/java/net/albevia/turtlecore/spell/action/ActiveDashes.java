/*
 * Runs server-side dashes for players: either a chase toward a living target, or a rush of fixed
 * length along a saved direction that can damage and knock back entities in its path. Each dash's
 * settings and progress live in a CompoundTag under NBT_KEY in the player's persistent data, and
 * isActive simply checks for that key. Two static maps keyed by player UUID hold the retained
 * SpellDispatcher execution scope and, for rushes, the set of entities already hit. A start method
 * writes the tag and captures the scope, tick is then called once per server tick, and the dash
 * ends through complete on success or cancel on shift, a lost target or being stuck. clear and
 * complete remove the tag, the hit set and the scope together, releasing the scope so that each
 * retain is matched by a release.
 */
package net.albevia.turtlecore.spell.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.spell.SpellDispatcher;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.Nullable;

/** Stateful runtime for targeted and directional dash actions */
public final class ActiveDashes {
    /**
     * Each pair is {forward, sideways} in blocks, scaled against the flattened direction in
     * checkObstacles: one block ahead, the player's own column, and one block behind, with no
     * sideways shift.
     */
    private static final int[][] OBSTACLE_OFFSETS = new int[][]{{1, 0}, {0, 0}, {-1, 0}};
    /**
     * One block to the side at one block ahead and one block behind; the sideways sign comes from
     * the lateralOffset argument, so +1 probes left and -1 probes right.
     */
    private static final int[][] LATERAL_OBSTACLE_OFFSETS = new int[][]{{1, 1}, {-1, 1}};
    /**
     * Pairs are {forward, height}: ahead and behind are checked at heights 0 to 2, but the
     * player's own column only at heights 1 and 2.
     */
    private static final int[][] FENCE_OFFSETS = new int[][]{{1, 0}, {1, 1}, {1, 2}, {0, 1}, {0, 2}, {-1, 0}, {-1, 1}, {-1, 2}};

    /**
     * The presence of this key alone marks a dash as active; its value holds all per-dash settings
     * and progress.
     */
    private static final String NBT_KEY = PersistentDataKeys.key("active_dash");
    private static final String TAG_MODE = "mode";
    private static final String TAG_SPELL_ID = "spell_id";
    private static final String TAG_TARGET_UUID_MOST = "targetUUIDMost";
    private static final String TAG_TARGET_UUID_LEAST = "targetUUIDLeast";
    private static final String TAG_STUCK_TICKS = "stuckTicks";
    private static final String TAG_TIMEOUT_TICKS = "timeout_ticks";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_STOPPING_DISTANCE = "stopping_distance";
    private static final String TAG_CANCEL_ON_SHIFT = "cancel_on_shift";
    private static final String TAG_OBSTACLE_AVOIDANCE = "obstacle_avoidance";
    private static final String TAG_ON_CANCEL_MESSAGE = "on_cancel_message";
    private static final String TAG_ON_TIMEOUT_MESSAGE = "on_timeout_message";
    private static final String TAG_LAST_POS_X = "lastPosX";
    private static final String TAG_LAST_POS_Y = "lastPosY";
    private static final String TAG_LAST_POS_Z = "lastPosZ";
    private static final String TAG_HAS_STRAFE = "hasStrafe";
    private static final String TAG_LAST_OBSTACLE = "lastObstacle";
    private static final String TAG_STRAFE_DIR_X = "strafeDirX";
    private static final String TAG_STRAFE_DIR_Y = "strafeDirY";
    private static final String TAG_STRAFE_DIR_Z = "strafeDirZ";
    private static final String TAG_DIRECTION_X = "dirX";
    private static final String TAG_DIRECTION_Y = "dirY";
    private static final String TAG_DIRECTION_Z = "dirZ";
    private static final String TAG_RUSH_TICKS = "rush_ticks";
    private static final String TAG_TICKS_ELAPSED = "ticksElapsed";
    private static final String TAG_RUSH_DAMAGE = "rush_damage";
    private static final String TAG_RUSH_KNOCKBACK = "rush_knockback";

    private static final String MODE_TOWARD_ENTITY = "TOWARD_ENTITY";
    private static final String MODE_DIRECTIONAL = "DIRECTIONAL";
    private static final String OBSTACLE_NONE = "None";
    private static final String OBSTACLE_FENCE = "Fence";
    private static final String OBSTACLE_BELOW = "Below";
    private static final String OBSTACLE_ABOVE = "Above";
    private static final String OBSTACLE_FRONT_EYES = "FrontEyes";
    /**
     * A target UUID is added only after damage has been applied, so each entity is damaged at most
     * once per rush; the set is dropped whenever the dash ends or is replaced.
     */
    private static final Map<UUID, Set<UUID>> DIRECTIONAL_HITS_BY_PLAYER = new HashMap<>();
    /**
     * Entries are retained in captureExecutionScope and released by clear, complete, clearAll or a
     * later capture, so every removal must be paired with release.
     */
    private static final Map<UUID, SpellDispatcher.ExecutionScope> EXECUTION_SCOPES_BY_PLAYER = new HashMap<>();

    /** Returns whether the player has an active dash */
    public static boolean isActive(ServerPlayer serverPlayer) {
        return serverPlayer.getPersistentData().m_128441_(NBT_KEY);
    }

    /**
     * Starts a targeted dash toward the supplied entity.
     */
    public static void startTowardEntity(ServerPlayer serverPlayer,
                                         LivingEntity targetEntity,
                                         float speed,
                                         float stoppingDistance,
                                         int timeoutTicks,
                                         boolean obstacleAvoidance,
                                         boolean cancelOnShift,
                                         String onCancelMessage,
                                         String onTimeoutMessage,
                                         @Nullable ResourceLocation spellId) {
        // Speed must be finite and positive, and stoppingDistance may be zero. A timeoutTicks of 0
        // cancels on the first tick the player is still beyond stopping distance, because
        // stuckTicks starts at 0 and 0 >= 0.
        if (!Float.isFinite(speed) || speed <= 0f
                || !Float.isFinite(stoppingDistance) || stoppingDistance < 0f
                || timeoutTicks < 0) {
            throw new IllegalArgumentException("Invalid targeted dash values");
        }
        // A dead target or one in another level returns without touching state, so any dash
        // already running keeps going.
        if (!targetEntity.m_6084_() || targetEntity.m_9236_() != serverPlayer.m_9236_()) return;

        // The scope is captured before the old record is dropped; a previous scope from a
        // different cast is cancelled there, and one from the same cast is only released.
        captureExecutionScope(serverPlayer);
        serverPlayer.getPersistentData().m_128473_(NBT_KEY);
        // A targeted dash never uses a hit set, so any set left by an earlier rush is discarded.
        DIRECTIONAL_HITS_BY_PLAYER.remove(serverPlayer.m_20148_());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TAG_MODE, MODE_TOWARD_ENTITY);
        if (spellId != null) {
            tag.m_128359_(TAG_SPELL_ID, spellId.toString());
        }
        // The UUID is stored as two longs and rebuilt in tickTowardEntity to look the target up
        // each tick.
        tag.m_128356_(TAG_TARGET_UUID_MOST, targetEntity.m_20148_().getMostSignificantBits());
        tag.m_128356_(TAG_TARGET_UUID_LEAST, targetEntity.m_20148_().getLeastSignificantBits());
        tag.m_128405_(TAG_STUCK_TICKS, 0);
        tag.m_128405_(TAG_TIMEOUT_TICKS, timeoutTicks);
        tag.m_128350_(TAG_SPEED, speed);
        tag.m_128350_(TAG_STOPPING_DISTANCE, stoppingDistance);
        tag.m_128379_(TAG_CANCEL_ON_SHIFT, cancelOnShift);
        tag.m_128379_(TAG_OBSTACLE_AVOIDANCE, obstacleAvoidance);
        tag.m_128359_(TAG_ON_CANCEL_MESSAGE, onCancelMessage);
        tag.m_128359_(TAG_ON_TIMEOUT_MESSAGE, onTimeoutMessage);
        // Seeds stuck detection, so the first tick compares against where the dash began.
        tag.m_128347_(TAG_LAST_POS_X, serverPlayer.m_20185_());
        tag.m_128347_(TAG_LAST_POS_Y, serverPlayer.m_20186_());
        tag.m_128347_(TAG_LAST_POS_Z, serverPlayer.m_20189_());
        tag.m_128379_(TAG_HAS_STRAFE, false);
        tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_NONE);
        serverPlayer.getPersistentData().m_128365_(NBT_KEY, tag);
    }

    /**
     * Starts a directional rush in the supplied direction.
     */
    public static void startDirectional(ServerPlayer serverPlayer,
                                        Vec3 savedDirection,
                                        float speed,
                                        int rushTicks,
                                        float rushDamage,
                                        float rushKnockback,
                                        boolean obstacleAvoidance,
                                        @Nullable ResourceLocation spellId) {
        // The direction must be finite and of non-zero length because it is normalised below;
        // rushTicks must be at least 1, and damage and knockback may be zero.
        if (!Double.isFinite(savedDirection.m_82556_()) || savedDirection.m_82556_() == 0
                || !Float.isFinite(speed) || speed <= 0f
                || rushTicks < 1
                || !Float.isFinite(rushDamage) || rushDamage < 0f
                || !Float.isFinite(rushKnockback) || rushKnockback < 0f) {
            throw new IllegalArgumentException("Invalid directional dash values");
        }

        // Normalising makes speed the motion per tick: (3,0,4) becomes (0.6,0,0.8), and with speed
        // 2 each tick moves by (1.2,0,1.6).
        savedDirection = savedDirection.m_82541_();

        captureExecutionScope(serverPlayer);
        serverPlayer.getPersistentData().m_128473_(NBT_KEY);
        DIRECTIONAL_HITS_BY_PLAYER.remove(serverPlayer.m_20148_());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TAG_MODE, MODE_DIRECTIONAL);
        if (spellId != null) {
            tag.m_128359_(TAG_SPELL_ID, spellId.toString());
        }
        tag.m_128347_(TAG_DIRECTION_X, savedDirection.f_82479_);
        tag.m_128347_(TAG_DIRECTION_Y, savedDirection.f_82480_);
        tag.m_128347_(TAG_DIRECTION_Z, savedDirection.f_82481_);
        tag.m_128350_(TAG_SPEED, speed);
        tag.m_128405_(TAG_RUSH_TICKS, rushTicks);
        tag.m_128405_(TAG_TICKS_ELAPSED, 0);
        tag.m_128350_(TAG_RUSH_DAMAGE, rushDamage);
        tag.m_128350_(TAG_RUSH_KNOCKBACK, rushKnockback);
        tag.m_128379_(TAG_OBSTACLE_AVOIDANCE, obstacleAvoidance);
        serverPlayer.getPersistentData().m_128365_(NBT_KEY, tag);
        // A fresh empty hit set, so targets struck by an earlier rush can be hit again.
        DIRECTIONAL_HITS_BY_PLAYER.put(serverPlayer.m_20148_(), new HashSet<>());
    }

    /**
     * Clears a dash without notifying the originating lifecycle.
     */
    public static void clear(ServerPlayer serverPlayer) {
        // Only releases the scope without cancelling it, which is what separates this from cancel.
        serverPlayer.getPersistentData().m_128473_(NBT_KEY);
        DIRECTIONAL_HITS_BY_PLAYER.remove(serverPlayer.m_20148_());
        SpellDispatcher.ExecutionScope executionScope = EXECUTION_SCOPES_BY_PLAYER.remove(serverPlayer.m_20148_());
        if (executionScope != null) {
            executionScope.release();
        }
    }

    /** Cancels a dash's owning lifecycle before clearing movement state */
    public static void cancel(ServerPlayer serverPlayer) {
        // The scope is read before clear, because clear removes its map entry.
        SpellDispatcher.ExecutionScope executionScope = EXECUTION_SCOPES_BY_PLAYER.get(serverPlayer.m_20148_());
        if (executionScope != null) {
            executionScope.cancel();
        }
        clear(serverPlayer);
    }

    /** Cancels and clears all server-side active dashes */
    public static void clearAll() {
        // Only the in-memory maps are emptied; per-player tags are left in place, and a leftover
        // tag would afterwards be ticked through the no-scope branches of tick and finish.
        DIRECTIONAL_HITS_BY_PLAYER.clear();
        for (SpellDispatcher.ExecutionScope executionScope : EXECUTION_SCOPES_BY_PLAYER.values()) {
            executionScope.cancel();
            executionScope.release();
        }
        EXECUTION_SCOPES_BY_PLAYER.clear();
    }

    /** Normally completes the dash and notifies its destination, if any */
    public static void finish(ServerPlayer serverPlayer) {
        // Without a record this is a no-op, so finishing an already completed dash does nothing.
        if (!isActive(serverPlayer)) {
            return;
        }
        SpellDispatcher.ExecutionScope executionScope = EXECUTION_SCOPES_BY_PLAYER.get(serverPlayer.m_20148_());
        if (executionScope != null) {
            // Runs the completion inside the captured scope, the same way tick runs each step.
            executionScope.run(() -> finishActive(serverPlayer));
        } else {
            finishActive(serverPlayer);
        }
    }

    private static void finishActive(ServerPlayer serverPlayer) {
        CompoundTag tag = serverPlayer.getPersistentData().m_128469_(NBT_KEY);
        // Evaluated before complete removes the hit set. Only a directional rush that hit at least
        // one target notifies; a targeted dash finished this way sends nothing.
        boolean shouldNotify = MODE_DIRECTIONAL.equals(tag.m_128461_(TAG_MODE))
                && !DIRECTIONAL_HITS_BY_PLAYER.getOrDefault(serverPlayer.m_20148_(), Set.of()).isEmpty();
        // The tag was read before complete removes it from persistent data, so the lambda still
        // sees its values.
        complete(serverPlayer, () -> {
            if (shouldNotify) {
                notifyDirectionalDestination(serverPlayer, tag);
            }
        });
    }

    /**
     * All state is dropped before the notification runs, so isActive is false inside it and a dash
     * started from the notification is not wiped afterwards; the scope is released in finally even
     * if the notification throws.
     */
    private static void complete(ServerPlayer serverPlayer, Runnable notification) {
        serverPlayer.getPersistentData().m_128473_(NBT_KEY);
        DIRECTIONAL_HITS_BY_PLAYER.remove(serverPlayer.m_20148_());
        SpellDispatcher.ExecutionScope scope = EXECUTION_SCOPES_BY_PLAYER.remove(serverPlayer.m_20148_());
        try {
            notification.run();
        } finally {
            if (scope != null) {
                scope.release();
            }
        }
    }

    /** Advances an active dash by one server tick and emits particles. */
    public static void tick(ServerPlayer serverPlayer) {
        if (!isActive(serverPlayer)) {
            return;
        }
        SpellDispatcher.ExecutionScope executionScope = EXECUTION_SCOPES_BY_PLAYER.get(serverPlayer.m_20148_());
        if (executionScope != null) {
            // A scope cancelled elsewhere ends the dash here without moving the player.
            if (executionScope.isCancelled()) {
                cancel(serverPlayer);
                return;
            }
            executionScope.run(() -> tickActive(serverPlayer));
        } else {
            tickActive(serverPlayer);
        }
    }

    private static void tickActive(ServerPlayer serverPlayer) {
        CompoundTag tag = serverPlayer.getPersistentData().m_128469_(NBT_KEY);
        String mode = tag.m_128461_(TAG_MODE);

        // Any other mode does nothing and leaves the dash active.
        if (mode.equals(MODE_TOWARD_ENTITY)) {
            tickTowardEntity(serverPlayer, tag);
        } else if (mode.equals(MODE_DIRECTIONAL)) {
            tickDirectional(serverPlayer, tag);
        }
    }

    private static void tickTowardEntity(ServerPlayer serverPlayer, CompoundTag tag) {
        // Shift-cancel is checked before anything else, so it works even while the target is
        // missing.
        if (tag.m_128471_(TAG_CANCEL_ON_SHIFT) && serverPlayer.m_6144_()) {
            String cancelMessage = tag.m_128461_(TAG_ON_CANCEL_MESSAGE);
            if (!cancelMessage.isEmpty()) {
                // An empty message string means nothing is sent.
                serverPlayer.m_213846_(Component.m_237115_(cancelMessage));
            }
            cancel(serverPlayer);
            return;
        }

        UUID targetUUID = new UUID(tag.m_128454_(TAG_TARGET_UUID_MOST), tag.m_128454_(TAG_TARGET_UUID_LEAST));
        LivingEntity targetEntity = null;
        // The target is looked up by UUID in the player's server level; a missing or non-living
        // entity ends the dash through cancel.
        if (serverPlayer.m_9236_() instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.m_8791_(targetUUID);
            if (found instanceof LivingEntity living) {
                targetEntity = living;
            }
        }

        if (targetEntity == null || !targetEntity.m_6084_()) {
            cancel(serverPlayer);
            return;
        }

        Vec3 targetPosition = targetEntity.m_20182_();
        Vec3 targetEyePosition = targetEntity.m_146892_();
        Vec3 playerPosition = serverPlayer.m_20182_();
        // Movement goes from feet to feet, while facing and obstacle probes use the eye-to-eye
        // direction.
        Vec3 direction = targetPosition.m_82546_(playerPosition).m_82541_();
        Vec3 lookDirection = targetEyePosition.m_82546_(serverPlayer.m_146892_()).m_82541_();
        double distance = playerPosition.m_82554_(targetPosition);
        float stoppingDistance = tag.m_128457_(TAG_STOPPING_DISTANCE);
        int timeoutTicks = tag.m_128451_(TAG_TIMEOUT_TICKS);
        float speed = tag.m_128457_(TAG_SPEED);
        boolean obstacleAvoidance = tag.m_128471_(TAG_OBSTACLE_AVOIDANCE);

        if (distance > stoppingDistance) {
            serverPlayer.m_7618_(EntityAnchorArgument.Anchor.EYES, targetEyePosition);
            // Slows down near the target and clamps to [0.1, speed]: speed 1.5 at distance 4 gives
            // min(1.5, 0.8) = 0.8; at distance 20 it gives 1.5; at distance 0.3 the 0.06 is raised
            // to 0.1.
            double resolvedSpeed = Math.max(0.1, Math.min(speed, distance / 5.0));
            Vec3 motion = direction.m_82490_(resolvedSpeed);

            boolean isOnGround = serverPlayer.m_20096_();
            // A small downward push keeps a grounded player grounded; an airborne player above the
            // target is pulled down harder.
            if (isOnGround) {
                motion = motion.m_82520_(0, -0.1, 0);
            } else {
                if (playerPosition.f_82480_ > targetPosition.f_82480_) {
                    motion = motion.m_82520_(0, -0.25, 0);
                }
            }

            if (obstacleAvoidance) {
                // Probe heights relative to the feet: 2 for overhead, -1 below, 0 at the feet, 1
                // at the eyes; the lateral probes use side +1 for left and -1 for right.
                boolean obstacleAbove = checkObstacles(serverPlayer, playerPosition, lookDirection, 2, 0);
                boolean obstacleBelow = checkObstacles(serverPlayer, playerPosition, lookDirection, -1, 0);
                boolean obstacleFrontFeet = checkObstacles(serverPlayer, playerPosition, lookDirection, 0, 0);
                boolean obstacleFrontEyes = checkObstacles(serverPlayer, playerPosition, lookDirection, 1, 0);
                boolean obstacleLeft = checkObstacles(serverPlayer, playerPosition, lookDirection, 0, 1, true);
                boolean obstacleRight = checkObstacles(serverPlayer, playerPosition, lookDirection, 0, -1, true);
                boolean obstacleFence = checkFencesAndGates(serverPlayer, playerPosition, lookDirection);
                String lastObstacle = tag.m_128461_(TAG_LAST_OBSTACLE);

                // Checked in priority order: fences first, then steps (raise 0.2), then a low
                // ceiling (lower 0.2), then a wall at eye height (strafe), then a clear path.
                if (obstacleFence) {
                    motion = handleFenceJumping(motion, isOnGround);
                    tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_FENCE);
                } else if (obstacleBelow || obstacleFrontFeet) {
                    motion = motion.m_82520_(0, 0.2, 0);
                    tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_BELOW);
                } else if (obstacleAbove) {
                    motion = motion.m_82520_(0, -0.2, 0);
                    tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_ABOVE);
                } else if (obstacleFrontEyes) {
                    // A stored strafe is reused, so the sidestep keeps one side across ticks
                    // instead of flipping between them.
                    Vec3 strafeDirection = tag.m_128471_(TAG_HAS_STRAFE)
                            ? new Vec3(tag.m_128459_(TAG_STRAFE_DIR_X),
                                tag.m_128459_(TAG_STRAFE_DIR_Y),
                                tag.m_128459_(TAG_STRAFE_DIR_Z))
                            : null;
                    if (strafeDirection == null) {
                        // For a look direction of (0,0,1), look × up is (-1,0,0), which matches
                        // the left vector in checkObstacles; a blocked right side therefore picks
                        // the left strafe at half a block per tick.
                        Vec3 leftStrafe = lookDirection.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.5);
                        Vec3 rightStrafe = lookDirection.m_82537_(new Vec3(0, -1, 0)).m_82541_().m_82490_(0.5);
                        // If neither side is blocked, no strafe is chosen and nothing is stored,
                        // so motion keeps its earlier value.
                        if (obstacleRight) {
                            strafeDirection = leftStrafe;
                        } else if (obstacleLeft) {
                            strafeDirection = rightStrafe;
                        }

                        if (strafeDirection != null) {
                            tag.m_128347_(TAG_STRAFE_DIR_X, strafeDirection.f_82479_);
                            tag.m_128347_(TAG_STRAFE_DIR_Y, strafeDirection.f_82480_);
                            tag.m_128347_(TAG_STRAFE_DIR_Z, strafeDirection.f_82481_);
                            tag.m_128379_(TAG_HAS_STRAFE, true);
                        }
                    }

                    if (strafeDirection != null) {
                        // The strafe replaces motion entirely, discarding the earlier vertical
                        // adjustments.
                        motion = strafeDirection.m_82549_(direction.m_82490_(resolvedSpeed));
                    }
                    tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_FRONT_EYES);
                } else {
                    // On a clear path the strafe memory is reset. Right after a fence, air ahead
                    // adds 0.5 lift and leaves Fence as the last obstacle, so the lift repeats
                    // each tick until the block ahead is no longer air.
                    motion = motion.m_82520_(0, -0.1, 0);
                    tag.m_128379_(TAG_HAS_STRAFE, false);
                    if (OBSTACLE_FENCE.equals(lastObstacle) && isAirInFront(serverPlayer, playerPosition, lookDirection)) {
                        motion = motion.m_82520_(0, 0.5, 0);
                    } else {
                        tag.m_128359_(TAG_LAST_OBSTACLE, OBSTACLE_NONE);
                    }
                }
            } else {
                motion = motion.m_82520_(0, -0.1, 0);
            }

            serverPlayer.m_20256_(motion);
            serverPlayer.f_19864_ = true;
            spawnSmokeParticles(serverPlayer);
            serverPlayer.f_8906_.m_9953_();

            // Compares the position read at the start of this tick with last tick's using exact
            // equality, so any movement at all resets the count.
            Vec3 lastPosition = new Vec3(tag.m_128459_(TAG_LAST_POS_X),
                    tag.m_128459_(TAG_LAST_POS_Y),
                    tag.m_128459_(TAG_LAST_POS_Z));
            int stuckTicks = tag.m_128451_(TAG_STUCK_TICKS);
            if (playerPosition.equals(lastPosition)) {
                stuckTicks++;
                tag.m_128405_(TAG_STUCK_TICKS, stuckTicks);
            } else {
                stuckTicks = 0;
                tag.m_128405_(TAG_STUCK_TICKS, stuckTicks);
            }
            tag.m_128347_(TAG_LAST_POS_X, playerPosition.f_82479_);
            tag.m_128347_(TAG_LAST_POS_Y, playerPosition.f_82480_);
            tag.m_128347_(TAG_LAST_POS_Z, playerPosition.f_82481_);

            // The timeout counts consecutive ticks without movement, not total duration: with 20,
            // the dash is cancelled after 20 stuck ticks in a row.
            if (stuckTicks >= timeoutTicks) {
                String timeoutMessage = tag.m_128461_(TAG_ON_TIMEOUT_MESSAGE);
                if (!timeoutMessage.isEmpty()) {
                    serverPlayer.m_213846_(Component.m_237115_(timeoutMessage));
                }
                cancel(serverPlayer);
            }
        } else {
            // Within stopping distance the player is halted, and the spell is notified with the
            // feet-to-feet direction from player to target.
            serverPlayer.m_20256_(Vec3.f_82478_);
            serverPlayer.f_8906_.m_9953_();
            complete(serverPlayer, () -> {
                if (tag.m_128441_(TAG_SPELL_ID)) {
                    // A spell id that parses to null is skipped without notifying.
                    ResourceLocation spellId = ResourceLocation.m_135820_(tag.m_128461_(TAG_SPELL_ID));
                    if (spellId != null) {
                        SpellDispatcher.notifyReachDestination(serverPlayer, spellId, direction);
                    }
                }
            });
        }
    }

    private static void tickDirectional(ServerPlayer serverPlayer, CompoundTag tag) {
        int rushTicks = tag.m_128451_(TAG_RUSH_TICKS);
        int ticksElapsed = tag.m_128451_(TAG_TICKS_ELAPSED);
        // ticksElapsed grows after each move, so rushTicks 3 moves on three ticks and finishes on
        // the fourth call.
        if (ticksElapsed >= rushTicks) {
            finish(serverPlayer);
            return;
        }

        float speed = tag.m_128457_(TAG_SPEED);
        float rushDamage = tag.m_128457_(TAG_RUSH_DAMAGE);
        float rushKnockback = tag.m_128457_(TAG_RUSH_KNOCKBACK);
        boolean obstacleAvoidance = tag.m_128471_(TAG_OBSTACLE_AVOIDANCE);
        Vec3 savedDirection = new Vec3(tag.m_128459_(TAG_DIRECTION_X),
                tag.m_128459_(TAG_DIRECTION_Y),
                tag.m_128459_(TAG_DIRECTION_Z));
        Vec3 motion = savedDirection.m_82490_(speed);

        if (rushDamage > 0f) {
            // The hit box is the player's box shifted half a block along the horizontal direction
            // and grown by one block on each side; a purely vertical rush shifts along
            // savedDirection.
            Vec3 horizontalDirection = new Vec3(savedDirection.f_82479_, 0, savedDirection.f_82481_);
            Vec3 damageDirection = horizontalDirection.m_82556_() > 0
                    ? horizontalDirection.m_82541_()
                    : savedDirection;
            AABB boundingBox = serverPlayer.m_20191_()
                    .m_82383_(damageDirection.m_82490_(0.5))
                    .m_82400_(1.0);
            List<LivingEntity> targets = SpellActions.findLivingEntities(
                    serverPlayer.m_284548_(),
                    boundingBox,
                    target -> target.m_6084_()
                            && target != serverPlayer
                            && !Parties.isAlly(serverPlayer, target));

            // computeIfAbsent covers a record that has lost its hit set, such as after clearAll.
            Set<UUID> alreadyHit = DIRECTIONAL_HITS_BY_PLAYER.computeIfAbsent(serverPlayer.m_20148_(), ignored -> new HashSet<>());

            for (LivingEntity target : targets) {
                // Repeats the filter checks and also skips entities already hit in this rush.
                if (target == serverPlayer || Parties.isAlly(serverPlayer, target) || alreadyHit.contains(target.m_20148_())) {
                    continue;
                }
                CombatHandler.Source damageSource = new CombatHandler.Source(
                        serverPlayer.m_9236_().m_269111_().m_269075_(serverPlayer),
                        CombatHandler.School.PHYSICAL,
                        CombatHandler.Origin.PRIMARY,
                        SpellDispatcher.CURRENT_SPELL_ID.get(),
                        SpellDispatcher.getCurrentWeapon(serverPlayer));
                // When damage is not applied the target is not recorded, so it can be tried again
                // on a later tick.
                if (!SpellActions.applyDirectDamage(
                        serverPlayer,
                        target,
                        damageSource,
                        rushDamage,
                        false)) {
                    continue;
                }
                alreadyHit.add(target.m_20148_());
                // Knockback is horizontal with a slight lift and replaces the target's velocity:
                // direction (1,0,0) and knockback 2 give (1,0.1,0) normalised, about (1.99, 0.199,
                // 0).
                Vec3 knockback = new Vec3(savedDirection.f_82479_, 0.1, savedDirection.f_82481_)
                        .m_82541_()
                        .m_82490_(rushKnockback);
                target.m_20256_(knockback);
                target.f_19864_ = true;
            }
        }

        // Rushes with a vertical part above 0.01 skip both obstacle handling and the downward
        // push.
        boolean hasVerticalComponent = Math.abs(savedDirection.f_82480_) > 0.01;
        if (obstacleAvoidance && !hasVerticalComponent) {
            Vec3 playerPosition = serverPlayer.m_20182_();
            Vec3 horizontalDirection = new Vec3(savedDirection.f_82479_, 0, savedDirection.f_82481_).m_82541_();
            boolean obstacleAbove = checkObstacles(serverPlayer, playerPosition, horizontalDirection, 2, 0);
            boolean obstacleFrontFeet = checkObstacles(serverPlayer, playerPosition, horizontalDirection, 0, 0);
            boolean obstacleFrontEyes = checkObstacles(serverPlayer, playerPosition, horizontalDirection, 1, 0);

            // Steps up only when the feet are blocked and the eyes are clear, so a full wall gives
            // no lift.
            if (obstacleFrontFeet && !obstacleFrontEyes) {
                motion = motion.m_82520_(0, 0.3, 0);
            } else if (obstacleAbove) {
                motion = motion.m_82520_(0, -0.2, 0);
            } else {
                motion = motion.m_82520_(0, -0.1, 0);
            }
        } else if (!hasVerticalComponent) {
            motion = motion.m_82520_(0, -0.1, 0);
        }

        serverPlayer.m_20256_(motion);
        serverPlayer.f_19864_ = true;
        spawnSmokeParticles(serverPlayer);
        serverPlayer.f_8906_.m_9953_();
        tag.m_128405_(TAG_TICKS_ELAPSED, ticksElapsed + 1);
    }

    /**
     * Reached only from finishActive when the rush hit something; reports the saved rush
     * direction.
     */
    private static void notifyDirectionalDestination(ServerPlayer serverPlayer, CompoundTag tag) {
        if (!tag.m_128441_(TAG_SPELL_ID)) return;
        ResourceLocation spellId = ResourceLocation.m_135820_(tag.m_128461_(TAG_SPELL_ID));
        Vec3 savedDirection = new Vec3(tag.m_128459_(TAG_DIRECTION_X),
                tag.m_128459_(TAG_DIRECTION_Y),
                tag.m_128459_(TAG_DIRECTION_Z));
        if (spellId != null) {
            SpellDispatcher.notifyReachDestination(serverPlayer, spellId, savedDirection);
        }
    }

    /**
     * The new scope is retained before it is stored. A previous scope is cancelled unless it
     * belongs to the same cast, and it is always released; a null current scope just removes the
     * old entry.
     */
    private static void captureExecutionScope(ServerPlayer serverPlayer) {
        SpellDispatcher.ExecutionScope executionScope = SpellDispatcher.captureExecutionScope();
        if (executionScope != null) executionScope.retain();
        SpellDispatcher.ExecutionScope previousScope = EXECUTION_SCOPES_BY_PLAYER.remove(serverPlayer.m_20148_());
        if (executionScope != null) {
            EXECUTION_SCOPES_BY_PLAYER.put(serverPlayer.m_20148_(), executionScope);
        }
        if (previousScope != null) {
            if (executionScope == null || !previousScope.isSameCast(executionScope)) {
                previousScope.cancel();
            }
            previousScope.release();
        }
    }

    private static boolean checkObstacles(ServerPlayer serverPlayer, Vec3 position, Vec3 direction, int yOffset, int lateralOffset) {
        return checkObstacles(serverPlayer, position, direction, yOffset, lateralOffset, false);
    }

    /**
     * The test point is position + forward·f + left·(s·lateralOffset) + height. With forward
     * (1,0,0), left is (0,0,1), so the right probe (lateralOffset -1) checks x+1 and x-1 at z-1.
     * Non-lateral offsets have s = 0, so lateralOffset has no effect there.
     */
    private static boolean checkObstacles(ServerPlayer serverPlayer, Vec3 position, Vec3 direction, int yOffset, int lateralOffset, boolean lateral) {
        int[][] offsets = lateral ? LATERAL_OBSTACLE_OFFSETS : OBSTACLE_OFFSETS;
        Vec3 forward = direction.m_82542_(1, 0, 1).m_82541_();
        Vec3 left = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        for (int[] offset : offsets) {
            Vec3 testPoint = position.m_82549_(forward.m_82490_(offset[0])).m_82549_(left.m_82490_(offset[1] * lateralOffset)).m_82520_(0, yOffset, 0);
            BlockPos checkPos = BlockPos.m_274446_(testPoint);
            if (isObstacle(serverPlayer.m_9236_().m_8055_(checkPos))) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkFencesAndGates(ServerPlayer serverPlayer, Vec3 position, Vec3 direction) {
        // Only the horizontal part of the direction is used; heights come from the offsets table.
        Vec3 forward = direction.m_82542_(1, 0, 1).m_82541_();

        for (int[] offset : FENCE_OFFSETS) {
            Vec3 testPoint = position.m_82549_(forward.m_82490_(offset[0])).m_82520_(0, offset[1], 0);
            BlockPos checkPos = BlockPos.m_274446_(testPoint);
            if (isFenceOrGate(serverPlayer.m_9236_().m_8055_(checkPos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A grounded player gets twice the lift (1.0) of an airborne one (0.5).
     */
    private static Vec3 handleFenceJumping(Vec3 motion, boolean isOnGround) {
        if (!isOnGround) {
            return motion.m_82520_(0, 0.5, 0);
        }
        return motion.m_82520_(0, 1.0, 0);
    }

    private static boolean isAirInFront(ServerPlayer serverPlayer, Vec3 position, Vec3 direction) {
        // Uses the unflattened direction one block out, so a look direction pointing up or down
        // probes above or below the block ahead.
        Vec3 target = position.m_82549_(direction);
        BlockPos checkPos = BlockPos.m_274446_(target);
        return serverPlayer.m_9236_().m_8055_(checkPos).m_60795_();
    }

    private static void spawnSmokeParticles(ServerPlayer serverPlayer) {
        ServerLevel serverLevel = serverPlayer.m_284548_();
        double x = serverPlayer.m_20185_();
        double y = serverPlayer.m_20186_();
        double z = serverPlayer.m_20189_();
        // Five particles jittered within ±0.1 horizontally and ±0.05 vertically around the
        // player's feet.
        for (int i = 0; i < 5; i++) {
            double particleX = x + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.2;
            double particleY = y + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.1;
            double particleZ = z + (serverLevel.f_46441_.m_188500_() - 0.5) * 0.2;
            serverLevel.m_8767_(ParticleTypes.f_123777_, particleX, particleY, particleZ, 1, 0, 0, 0, 0.02);
        }
    }

    private static boolean isObstacle(BlockState blockState) {
        // Fences and gates are excluded here so that checkFencesAndGates and the jump handling
        // deal with them instead.
        return blockState.m_280555_()
                && !blockState.m_247087_()
                && !(blockState.m_60734_() instanceof FenceBlock)
                && !(blockState.m_60734_() instanceof FenceGateBlock);
    }

    private static boolean isFenceOrGate(BlockState blockState) {
        // A gate counts only while its f_53341_ property is false; any fence always counts.
        return blockState.m_60734_() instanceof FenceBlock
                || (blockState.m_60734_() instanceof FenceGateBlock && !blockState.m_61143_(FenceGateBlock.f_53341_));
    }

}
