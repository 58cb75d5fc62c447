/*
 * Locks players and mobs in place for as long as at least one named reason holds, and undoes the
 * lock when the last reason is released. Each locked entity's UUID maps to a lock state in one of
 * two static maps. The first apply for an entity captures its prior settings, and later applies
 * only add a reason. Release removes one reason and restores the captured settings once the set is
 * empty. For mobs, the saved value is also written to the entity's persistent data under a tag, so
 * release and clear can still restore it when the map has no entry. clearAll drops every map entry
 * without restoring any entity.
 */
package net.albevia.turtlecore.effect.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.api.ILivingEntityUseItemAccessor;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.spell.action.SpellStatusRules;
import net.albevia.turtlecore.util.PersistentDataKeys;

import org.jetbrains.annotations.Nullable;

public final class Immobilization {
    /**
     * Kept on the mob itself so removeFromMob and clear can restore the saved value even when
     * MOB_LOCKS holds no entry for that mob.
     */
    private static final String ORIGINAL_NO_AI_TAG = PersistentDataKeys.key("immobilized_original_no_ai");
    /**
     * Target friction for frozen entities: applyIceFriction divides it by the supporting block's
     * friction, so a block friction of 0.6 gives a factor of about 1.683.
     */
    private static final double FROZEN_GROUND_FRICTION = 1.01;

    /**
     * Entries stay until the last reason is released, clear runs for that entity, or clearAll
     * empties the map.
     */
    private static final Map<UUID, PlayerLockState> PLAYER_LOCKS = new HashMap<>();
    private static final Map<UUID, MobLockState> MOB_LOCKS = new HashMap<>();

    /**
     * Because && binds tighter than ||, the pinned check applies only to FROZEN: STUNNED or SLEEP
     * alone give true, FROZEN needs the entity to be unpinned, and null gives false.
     */
    public static boolean isImmobilized(@Nullable LivingEntity entity) {
        return entity != null
                && (entity.m_21023_(CoreEffects.STUNNED.get())
                || entity.m_21023_(CoreEffects.FROZEN.get()) && !SpellStatusRules.isPinned(entity)
                || entity.m_21023_(CoreEffects.SLEEP.get()));
    }

    public static void apply(LivingEntity entity, String reason, boolean pauseItemUse) {
        // When the level's m_5776_ check is true, nothing is recorded or changed.
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        // Only Player and Mob are handled; any other LivingEntity is left as it is.
        if (entity instanceof Player player) {
            applyToPlayer(player, reason, pauseItemUse);
            player.f_19864_ = true;
        } else if (entity instanceof Mob mob) {
            applyToMob(mob, reason);
        }
    }

    /**
     * The lock lifts only when no other reason remains, but the final zeroing of the vector that
     * applyIceFriction scales runs on every call, even for an entity that held no lock.
     */
    public static void release(LivingEntity entity, String reason) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        if (entity instanceof Player player) {
            removeFromPlayer(player, reason);
        } else if (entity instanceof Mob mob) {
            removeFromMob(mob, reason);
        }

        entity.m_20334_(0.0D, 0.0D, 0.0D);
    }

    /**
     * Acts only while m_20096_ holds. It rescales the x and z components so that the block's
     * friction times the factor equals FROZEN_GROUND_FRICTION, and leaves y unchanged.
     */
    public static void applyIceFriction(LivingEntity entity) {
        if (!entity.m_20096_()) {
            return;
        }

        BlockState supportingState = entity.m_20075_();
        float supportingFriction = supportingState.getFriction(entity.m_9236_(), entity.m_20097_(), entity);

        // Guards the division below: zero, negative, NaN or infinite friction would give a
        // non-finite or sign-flipped factor.
        if (!Float.isFinite(supportingFriction) || supportingFriction <= 0.0F) {
            return;
        }

        Vec3 velocity = entity.m_20184_();
        // Example: a block friction of 0.98 gives 1.01 / 0.98 ≈ 1.031, so x and z grow by about 3%
        // on each call.
        double frictionCorrection = FROZEN_GROUND_FRICTION / supportingFriction;
        entity.m_20334_(velocity.f_82479_ * frictionCorrection, velocity.f_82480_, velocity.f_82481_ * frictionCorrection);
        entity.f_19864_ = true;
    }

    /**
     * Drops the whole lock no matter how many reasons remain. Players are restored without
     * resuming a paused item use. A mob with no map entry but with the tag is still restored from
     * the tag.
     */
    public static void clear(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        if (entity instanceof Player player) {
            PlayerLockState lockState = PLAYER_LOCKS.remove(player.m_20148_());
            if (lockState != null) {
                restorePlayer(player, lockState, false);
            }
        } else if (entity instanceof Mob mob) {
            MobLockState lockState = MOB_LOCKS.remove(mob.m_20148_());
            if (lockState != null) {
                restoreMob(mob, lockState.originalNoAi);
            } else if (mob.getPersistentData().m_128441_(ORIGINAL_NO_AI_TAG)) {
                restoreMob(mob, mob.getPersistentData().m_128471_(ORIGINAL_NO_AI_TAG));
            }
        }
    }

    /**
     * Only forgets map entries; mobs keep their tag, so a later release or clear still restores
     * them from it.
     */
    public static void clearAll() {
        PLAYER_LOCKS.clear();
        MOB_LOCKS.clear();
    }

    private static void applyToPlayer(Player player, String reason, boolean pauseItemUse) {
        // State is captured only on the first apply, so later applies keep the rotation and
        // abilities from before the first lock, and their pauseItemUse argument is ignored.
        // Re-adding a reason that is already held changes nothing, because reasons is a set.
        PlayerLockState lockState = PLAYER_LOCKS.computeIfAbsent(player.m_20148_(),
                ignored -> PlayerLockState.capture(player, pauseItemUse));
        lockState.reasons.add(reason);
        enforcePlayerLock(player, lockState);
    }

    private static void enforcePlayerLock(Player player, PlayerLockState lockState) {
        // Runs on every apply and on each release that leaves reasons behind, pinning rotation and
        // the hotbar slot to the captured values.
        applyLockedRotation(player, lockState.savedYawDegrees, lockState.savedPitchDegrees);
        player.m_150109_().f_35977_ = lockState.selectedHotbarSlot;

        // Uses the same m_6117_ check that capture used to decide whether to snapshot the item in
        // use.
        if (player.m_6117_()) {
            player.m_5810_();
        }

        Abilities abilities = player.m_150110_();
        // Computed before the writes below so that m_6885_ runs only when a value really changes.
        // The m_35942_ speed and the f_35934_ flag are forced, and so counted, only when m_7500_
        // is false.
        boolean abilitiesChanged = abilities.f_35938_
                || abilities.f_35935_
                || abilities.m_35947_() != 0.0F
                || (!player.m_7500_() && (abilities.m_35942_() != 0.0F || abilities.f_35934_));
        abilities.f_35938_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_150110_().m_35948_(0.0F);
        if (!player.m_7500_()) {
            player.m_150110_().m_35943_(0.0F);
            player.m_150110_().f_35934_ = false;
        }
        if (abilitiesChanged) {
            player.m_6885_();
        }

        player.m_6858_(false);
        player.m_6862_(false);
    }

    /**
     * Every yaw value written here gets the saved yaw, and both pitch values get the saved pitch,
     * so no copy can differ from the saved angles.
     */
    private static void applyLockedRotation(Player player, float savedYawDegrees, float savedPitchDegrees) {
        player.m_146922_(savedYawDegrees);
        player.m_146926_(savedPitchDegrees);
        player.m_5616_(savedYawDegrees);
        player.m_5618_(savedYawDegrees);
        player.f_19859_ = savedYawDegrees;
        player.f_19860_ = savedPitchDegrees;
        player.f_20886_ = savedYawDegrees;
        player.f_20884_ = savedYawDegrees;
    }

    private static void applyToMob(Mob mob, String reason) {
        // An existing tag wins over the mob's current value, because after clearAll the current
        // value may be the locked one; storing the tag lets the original outlive the map entry.
        MobLockState lockState = MOB_LOCKS.computeIfAbsent(mob.m_20148_(), ignored -> {
            boolean original = mob.getPersistentData().m_128441_(ORIGINAL_NO_AI_TAG)
                    ? mob.getPersistentData().m_128471_(ORIGINAL_NO_AI_TAG)
                    : mob.m_21525_();
            mob.getPersistentData().m_128379_(ORIGINAL_NO_AI_TAG, original);
            return new MobLockState(original);
        });

        lockState.reasons.add(reason);
        if (mob instanceof Creeper creeper) {
            creeper.m_32283_(-1);
        }
        mob.m_21557_(true);
        mob.f_19864_ = true;
        mob.m_6858_(false);
        mob.m_6862_(false);
        mob.m_21573_().m_26573_();
    }

    private static void removeFromPlayer(Player player, String reason) {
        PlayerLockState lockState = PLAYER_LOCKS.get(player.m_20148_());
        if (lockState == null) {
            return;
        }

        // Releasing a reason that was never added leaves the set unchanged; if other reasons
        // remain, the lock is enforced again.
        lockState.reasons.remove(reason);
        if (!lockState.reasons.isEmpty()) {
            enforcePlayerLock(player, lockState);
            return;
        }

        // The entry is removed before restoring. This path passes true, so a paused item use
        // resumes, unlike in clear.
        PLAYER_LOCKS.remove(player.m_20148_());
        restorePlayer(player, lockState, true);
    }

    private static void removeFromMob(Mob mob, String reason) {
        MobLockState lockState = MOB_LOCKS.get(mob.m_20148_());
        if (lockState == null) {
            // With no map entry, for example after clearAll, the tag alone decides whether
            // anything is restored.
            if (mob.getPersistentData().m_128441_(ORIGINAL_NO_AI_TAG)) {
                restoreMob(mob, mob.getPersistentData().m_128471_(ORIGINAL_NO_AI_TAG));
            }
            return;
        }

        lockState.reasons.remove(reason);
        if (!lockState.reasons.isEmpty()) {
            // Another reason still holds, so the locked value is written again instead of
            // restored.
            mob.m_21557_(true);
            return;
        }

        MOB_LOCKS.remove(mob.m_20148_());
        restoreMob(mob, lockState.originalNoAi);
    }

    /**
     * Removing the tag lets the next apply capture the mob's value afresh.
     */
    private static void restoreMob(Mob mob, boolean originalNoAi) {
        mob.m_21557_(originalNoAi);
        mob.getPersistentData().m_128473_(ORIGINAL_NO_AI_TAG);
        mob.f_19864_ = true;
    }

    /**
     * All five saved ability values are written back, including the two that enforcePlayerLock
     * left alone while m_7500_ held.
     */
    private static void restorePlayer(Player player, PlayerLockState lockState, boolean releaseItemUse) {
        player.m_150110_().m_35948_(lockState.walkingSpeed);
        player.m_150110_().m_35943_(lockState.flyingSpeed);
        player.m_150110_().f_35938_ = lockState.mayBuild;
        player.m_150110_().f_35934_ = lockState.invulnerable;
        player.m_150110_().f_35935_ = lockState.flying;

        if (releaseItemUse) {
            releasePausedItemUse(player, lockState);
        }

        player.m_6885_();
        player.f_19864_ = true;
    }

    /**
     * Resumes only if something was captured (hand set, ticks above 0, snapshot not empty per
     * m_41619_) and the stack now in that hand matches the snapshot by ItemStack.m_41728_;
     * otherwise the use stays ended.
     */
    private static void releasePausedItemUse(Player player, PlayerLockState lockState) {
        if (lockState.usedItemHand == null
                || lockState.usedItemRemainingTicks <= 0
                || lockState.usedItemSnapshot.m_41619_()) {
            return;
        }

        ItemStack currentItem = player.m_21120_(lockState.usedItemHand);
        if (!ItemStack.m_41728_(currentItem, lockState.usedItemSnapshot)) {
            return;
        }

        player.m_6672_(lockState.usedItemHand);
        // Casts the player to ILivingEntityUseItemAccessor. It overwrites the use state with the
        // current stack and the tick count saved at capture, so the use continues with the
        // remaining ticks it had when paused.
        ILivingEntityUseItemAccessor usingItemAccessor = (ILivingEntityUseItemAccessor) player;
        usingItemAccessor.setUseItemValue(currentItem);
        usingItemAccessor.setUseItemRemainingValue(lockState.usedItemRemainingTicks);
    }

    /**
     * Values captured at the first lock; only reasons changes afterwards.
     */
    private static final class PlayerLockState {
        private final Set<String> reasons = new HashSet<>();
        private final float savedYawDegrees;
        private final float savedPitchDegrees;
        private final int selectedHotbarSlot;
        private final float walkingSpeed;
        private final float flyingSpeed;
        private final boolean mayBuild;
        private final boolean invulnerable;
        private final boolean flying;
        private final InteractionHand usedItemHand;
        private final ItemStack usedItemSnapshot;
        private final int usedItemRemainingTicks;

        private PlayerLockState(float savedYawDegrees,
                                float savedPitchDegrees,
                                int selectedHotbarSlot,
                                float walkingSpeed,
                                float flyingSpeed,
                                boolean mayBuild,
                                boolean invulnerable,
                                boolean flying,
                                InteractionHand usedItemHand,
                                ItemStack usedItemSnapshot,
                                int usedItemRemainingTicks) {
            this.savedYawDegrees = savedYawDegrees;
            this.savedPitchDegrees = savedPitchDegrees;
            this.selectedHotbarSlot = selectedHotbarSlot;
            this.walkingSpeed = walkingSpeed;
            this.flyingSpeed = flyingSpeed;
            this.mayBuild = mayBuild;
            this.invulnerable = invulnerable;
            this.flying = flying;
            this.usedItemHand = usedItemHand;
            this.usedItemSnapshot = usedItemSnapshot;
            this.usedItemRemainingTicks = usedItemRemainingTicks;
        }

        private static PlayerLockState capture(Player player, boolean pauseItemUse) {
            // Item use is snapshotted only when requested and m_6117_ holds. Otherwise the hand is
            // null, the snapshot is ItemStack.f_41583_ and ticks are 0, and the null hand makes
            // releasePausedItemUse skip.
            boolean shouldPauseItemUse = pauseItemUse && player.m_6117_();
            return new PlayerLockState(
                    player.m_146908_(),
                    player.m_146909_(),
                    player.m_150109_().f_35977_,
                    player.m_150110_().m_35947_(),
                    player.m_150110_().m_35942_(),
                    player.m_150110_().f_35938_,
                    player.m_150110_().f_35934_,
                    player.m_150110_().f_35935_,
                    shouldPauseItemUse ? player.m_7655_() : null,
                    shouldPauseItemUse ? player.m_21211_().m_41777_() : ItemStack.f_41583_,
                    shouldPauseItemUse ? player.m_21212_() : 0
            );
        }
    }

    private static final class MobLockState {
        private final Set<String> reasons = new HashSet<>();
        private final boolean originalNoAi;

        private MobLockState(boolean originalNoAi) {
            this.originalNoAi = originalNoAi;
        }
    }
}
