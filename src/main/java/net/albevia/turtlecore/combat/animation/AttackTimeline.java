/*
 * Runs server-side timed attack animations. Actions come from code registration or from attack
 * bindings loaded by reload, and the file-loaded ones win on the same id. start checks
 * eligibility, records a RunningAttack per player UUID and sends the play packet. tick converts
 * elapsed game ticks into clip frames, fires each damage frame once through a raycast and melee
 * attack, broadcasts impacts, and drops the attack when the longest clip ends or a condition
 * fails. All three maps are shared static state, and reload swaps the file actions and clears
 * running attacks together.
 */
package net.albevia.turtlecore.combat.animation;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.data.animation.AnimationBinding;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.item.weapon.WeaponHands;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.animation.TimelineSync;

import org.jetbrains.annotations.Nullable;

public final class AttackTimeline {
    /**
     * This is the upper bound the Action constructor enforces on reach.
     */
    static final double MAX_ATTACK_REACH = 6.0;
    /**
     * File-loaded actions always get this reach.
     */
    private static final double DEFAULT_ATTACK_REACH = 3.0;

    private static final Map<String, Action> REGISTERED_ACTIONS = new HashMap<>();
    /**
     * Rebuilt as a whole by reload and emptied by clear().
     */
    private static final Map<String, Action> FILE_ACTIONS = new HashMap<>();
    /**
     * A player holds at most one running attack, since canStart refuses a second while one is
     * stored.
     */
    private static final Map<UUID, RunningAttack> RUNNING_ATTACKS = new HashMap<>();

    public static void register(Action action) {
        CoreModules.requireCommonEnabled(CoreModule.ANIMATION);
        REGISTERED_ACTIONS.put(action.id(), action);
    }

    public static void start(ServerPlayer player, String actionId, InteractionHand hand) {
        CoreModules.requireCommonEnabled(CoreModule.ANIMATION);
        // A file action shadows a registered one with the same id. An unknown id yields null, and
        // the call does nothing.
        Action action = FILE_ACTIONS.getOrDefault(actionId, REGISTERED_ACTIONS.get(actionId));
        if (action == null || !canStart(player, action, hand)) return;

        var startPacket = new TimelineSync.PlayS2C(player.getUUID(), action.firstPersonClip(),
                action.thirdPersonClip());
        // The start game time, hand and dimension are stored because tick measures progress from
        // them and aborts on a hand or dimension change.
        RUNNING_ATTACKS.put(player.getUUID(), new RunningAttack(
                action, player.serverLevel().getGameTime(), hand, player.serverLevel().dimension()));
        CoreNetworking.sendAnimationToPlayer(startPacket, player);
    }

    public static void tick(ServerPlayer player) {
        RunningAttack attack = RUNNING_ATTACKS.get(player.getUUID());
        long tick = player.serverLevel().getGameTime();
        if (attack == null) return;
        // Any of these aborts the attack silently, and damage frames not yet reached never fire.
        if (!player.isAlive() || player.isSpectator()
                || !player.serverLevel().dimension().equals(attack.levelKey)
                || !WeaponHands.canUseHand(player, attack.hand)
                || !attack.action.attackCondition().test(player, attack.hand)) {
            RUNNING_ATTACKS.remove(player.getUUID());
            return;
        }

        AnimationClip clip = attack.action.getTimingClip();
        // Game time runs at 20 ticks per second. For example, 10 elapsed ticks on a 24 fps clip
        // gives 10 × 24 / 20 = 12.0, so every damage frame up to 12 is due.
        double frame = (double) (tick - attack.startTick) * clip.getFramesPerSecond() / 20.0;
        for (int damageFrame : clip.getDamageFrames()) {
            // The set add returns false for frames already handled, so each frame fires once. A
            // frame is marked even when no target is found, so a miss is not retried, and frames
            // passed during a lag spike all fire in the same tick.
            if (damageFrame > frame || !attack.firedDamageFrames.add(damageFrame)) continue;
            EntityHitResult result = findAttackTarget(player, attack.action.reach());
            if (result == null) continue;
            player.attack(result.getEntity());
            Vec3 hit = result.getLocation();
            // The impact position and the per-frame particle and rumble data go to other clients
            // through sendAnimationTracking.
            CoreNetworking.sendAnimationTracking(new TimelineSync.ImpactS2C(player.getId(),
                            hit.x, hit.y, hit.z, clip.getImpactParticles(damageFrame),
                            clip.getRumble(damageFrame)),
                    player);
        }

        // The end is measured against the longer of the two clips, so damage frames past that
        // point never fire.
        if (tick >= attack.startTick + getDurationTicks(attack.action)) RUNNING_ATTACKS.remove(player.getUUID());
    }

    /**
     * Actions are built into a local map and installed only after every binding succeeds. An
     * IOException or IllegalArgumentException logs and keeps the previous actions and running
     * attacks.
     */
    public static void reload() {
        try {
            Map<String, Action> actions = new LinkedHashMap<>();
            List<AnimationBinding> attacks = AnimationBinding.load().stream()
                    .filter(binding -> binding.condition() == AnimationBinding.Condition.ATTACK)
                    .toList();
            var files = AnimationProcessor.loadLocalAll(attacks.stream()
                    .map(AnimationBinding::animation)
                    .toList());
            for (AnimationBinding binding : attacks) {
                var tracks = files.get(binding.animation());
                binding.validateTracks(tracks);
                AnimationClip firstPerson = tracks.get(AnimationClip.AnimationPerspective.FIRST_PERSON);
                AnimationClip thirdPerson = tracks.get(AnimationClip.AnimationPerspective.THIRD_PERSON);
                // Each loaded action is eligible only when the hand matches the binding and the
                // held item matches its selector. An invalid clip pair throws here and aborts the
                // whole reload.
                actions.put(binding.id(), new Action(binding.id(), firstPerson, thirdPerson,
                        DEFAULT_ATTACK_REACH, (player, hand) -> binding.matchesHand(hand)
                                && AnimationBinding.matches(binding.selector(), player.getItemInHand(hand))));
            }
            FILE_ACTIONS.clear();
            FILE_ACTIONS.putAll(actions);
            // Running attacks refer to the replaced Action objects, so they are dropped along with
            // them.
            RUNNING_ATTACKS.clear();
        } catch (IOException | IllegalArgumentException exception) {
            LogUtils.getLogger().error("Cannot load attack timelines: {}", exception.getMessage(), exception);
        }
    }

    public static void clear(UUID playerUuid) {
        RUNNING_ATTACKS.remove(playerUuid);
    }

    /**
     * Registered actions survive this clear; only file-loaded actions and running attacks are
     * removed.
     */
    public static void clear() {
        RUNNING_ATTACKS.clear();
        FILE_ACTIONS.clear();
    }

    private static boolean canStart(ServerPlayer player, Action action, InteractionHand hand) {
        return player.isAlive() && !player.isSpectator()
                && !RUNNING_ATTACKS.containsKey(player.getUUID())
                && WeaponHands.canUseHand(player, hand)
                && action.attackCondition().test(player, hand);
    }

    /**
     * A missing clip counts as zero seconds, and the result is rounded up to ticks with a floor of
     * 1. For example, 30 frames at 24 fps is 1.25 s, or 25 ticks, and 10 frames at 60 fps is about
     * 0.167 s, which rounds up to 4 ticks.
     */
    private static long getDurationTicks(Action action) {
        double firstPersonSeconds = action.firstPersonClip() == null
                ? 0.0
                : (double) action.firstPersonClip().getDurationFrames() / action.firstPersonClip().getFramesPerSecond();
        double thirdPersonSeconds = action.thirdPersonClip() == null
                ? 0.0
                : (double) action.thirdPersonClip().getDurationFrames() / action.thirdPersonClip().getFramesPerSecond();
        return Math.max(1L, (long) Math.ceil(Math.max(firstPersonSeconds, thirdPersonSeconds) * 20.0));
    }

    @Nullable
    private static EntityHitResult findAttackTarget(ServerPlayer player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F).scale(reach);
        Vec3 end = eye.add(view);
        // Blocks are traced first so their hit distance can limit the entity search and keep
        // attacks from reaching through walls.
        BlockHitResult blockHit = player.serverLevel().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The limit is a squared distance, so the miss case squares the reach to match
        // distanceToSqr. The search box is the player's box swept along the view and grown by 1 so
        // edge targets are caught.
        double maximumDistance = blockHit.getType() == HitResult.Type.MISS
                ? reach * reach : eye.distanceToSqr(blockHit.getLocation());
        return ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(view).inflate(1.0),
                entity -> entity.isPickable() && !entity.isSpectator() && entity.isAlive(),
                maximumDistance);
    }

    public record Action(String id, @Nullable AnimationClip firstPersonClip,
                         @Nullable AnimationClip thirdPersonClip, double reach,
                         BiPredicate<ServerPlayer, InteractionHand> attackCondition) {
        public Action {
            // The constructor rejects blank ids, ids over 256 characters and a missing eligibility
            // predicate.
            if (id == null || id.isBlank() || id.length() > 256
                    || attackCondition == null) {
                throw new IllegalArgumentException("Attack needs a nonblank id of at most 256 characters "
                        + "and an eligibility predicate");
            }
            AnimationProcessor.getAnimationId(id);
            // At least one clip is required, and reach must lie in (0, MAX_ATTACK_REACH]. A NaN
            // reach fails the finite check.
            if ((firstPersonClip == null && thirdPersonClip == null)
                    || !Double.isFinite(reach) || reach <= 0.0 || reach > MAX_ATTACK_REACH) {
                throw new IllegalArgumentException("Attack needs a clip and reach within (0, "
                        + MAX_ATTACK_REACH + "]");
            }
            // Pose clips are rejected, and each clip must sit in the slot for its own perspective.
            if ((firstPersonClip != null && (firstPersonClip.isPose()
                    || firstPersonClip.getPerspective() != AnimationClip.AnimationPerspective.FIRST_PERSON))
                    || (thirdPersonClip != null && (thirdPersonClip.isPose()
                    || thirdPersonClip.getPerspective() != AnimationClip.AnimationPerspective.THIRD_PERSON))) {
                throw new IllegalArgumentException("Attack needs positive duration and matching view tracks");
            }
        }

        /**
         * The constructor guarantees at least one clip, so this never returns null. Damage frames
         * and frame rate come from the first-person clip when one exists.
         */
        public AnimationClip getTimingClip() {
            return firstPersonClip != null ? firstPersonClip : thirdPersonClip;
        }

        @Nullable
        public AnimationClip firstPersonClip() {
            return firstPersonClip;
        }

        @Nullable
        public AnimationClip thirdPersonClip() {
            return thirdPersonClip;
        }
    }

    /**
     * Mutable per-player progress for one attack; only its set of fired frames changes after
     * construction.
     */
    private static final class RunningAttack {
        private final Action action;
        private final long startTick;
        private final InteractionHand hand;
        private final ResourceKey<Level> levelKey;
        private final Set<Integer> firedDamageFrames = new HashSet<>();

        private RunningAttack(Action action, long startTick, InteractionHand hand,
                              ResourceKey<Level> levelKey) {
            this.action = action;
            this.startTick = startTick;
            this.hand = hand;
            this.levelKey = levelKey;
        }
    }
}
