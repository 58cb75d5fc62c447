/*
 * Keeps client-side per-entity visual state keyed by entity id: a frozen flag with captured pose
 * and item-use snapshots, a sleeping flag, and luminous styles with optional timed gradient
 * transitions. All of it lives in static collections shared by every caller, and removeEntity and
 * clearAll wipe all six collections together. For frozen entities, setFrozenStatus(true) marks the
 * entity. The capture methods then record a snapshot once, preserveFrozenUseState reapplies the
 * recorded use state each time it runs, and releaseFrozenUseState applies it one last time and
 * discards it. Luminous transitions are timed in level game time plus partial ticks.
 */
package net.albevia.turtlecore.data.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.albevia.turtlecore.api.ILivingEntityUseItemAccessor;
import net.albevia.turtlecore.effect.style.LuminousStyle;

import org.jetbrains.annotations.Nullable;

public class EffectStatusData {
    /**
     * Upper bound for a requested transition length; for example, a request for 300 ticks becomes
     * 200.
     */
    private static final int MAX_LUMINOUS_TRANSITION_TICKS = 200;
    private static final Set<Integer> FROZEN_STATUSES = new HashSet<>();
    private static final Set<Integer> SLEEPING_STATUSES = new HashSet<>();
    private static final Map<Integer, LuminousStyle> LUMINOUS_STYLES = new HashMap<>();
    private static final Map<Integer, LuminousGradientTransition> LUMINOUS_TRANSITIONS = new HashMap<>();
    private static final Map<Integer, FrozenPoseSnapshot> FROZEN_POSE_SNAPSHOTS = new HashMap<>();
    private static final Map<Integer, FrozenUseSnapshot> FROZEN_USE_SNAPSHOTS = new HashMap<>();

    public static void setFrozenStatus(int entityId, boolean isFrozen) {
        if (isFrozen) {
            FROZEN_STATUSES.add(entityId);
        } else {
            FROZEN_STATUSES.remove(entityId);
            // Unfreezing discards both snapshots, so a later freeze captures fresh ones.
            FROZEN_POSE_SNAPSHOTS.remove(entityId);
            FROZEN_USE_SNAPSHOTS.remove(entityId);
        }
    }

    public static boolean isFrozen(int entityId) {
        return FROZEN_STATUSES.contains(entityId);
    }

    public static void captureFrozenPose(LivingEntity entity, float partialTicks) {
        // Only the first capture is kept; later calls are ignored until the snapshot is removed by
        // unfreezing or removeEntity.
        if (!FROZEN_POSE_SNAPSHOTS.containsKey(entity.m_19879_())) {
            FROZEN_POSE_SNAPSHOTS.put(entity.m_19879_(), FrozenPoseSnapshot.capture(entity, partialTicks));
        }
    }

    @Nullable
    public static FrozenPoseSnapshot getFrozenPose(int entityId) {
        return FROZEN_POSE_SNAPSHOTS.get(entityId);
    }

    public static void captureFrozenUseState(LivingEntity entity) {
        // Records a snapshot only for client players when m_6117_ is true, and only if none exists
        // yet, so the first use state seen while frozen sticks.
        if (entity instanceof AbstractClientPlayer player
                && player.m_6117_()
                && !FROZEN_USE_SNAPSHOTS.containsKey(entity.m_19879_())) {
            FROZEN_USE_SNAPSHOTS.put(entity.m_19879_(), new FrozenUseSnapshot(
                    player.m_7655_(),
                    player.m_21211_().m_41777_(),
                    player.m_21212_()
            ));
        }
    }

    public static void preserveFrozenUseState(AbstractClientPlayer player) {
        FrozenUseSnapshot snapshot = FROZEN_USE_SNAPSHOTS.get(player.m_19879_());
        // Missing or unusable snapshots are ignored without removal; an invalid one remains until
        // unfreezing or entity removal.
        if (!hasValidFrozenUseSnapshot(snapshot)) {
            return;
        }

        ItemStack usedStack = player.m_21120_(snapshot.usedItemHand());
        // If the stack in the recorded hand no longer matches the snapshot, the snapshot is
        // dropped and nothing is reapplied.
        if (!ItemStack.m_41728_(usedStack, snapshot.usedItemSnapshot())) {
            FROZEN_USE_SNAPSHOTS.remove(player.m_19879_());
            return;
        }

        if (!player.m_6117_()) {
            player.m_6672_(snapshot.usedItemHand());
        }

        // Writes the live stack and the recorded remaining ticks back each time, pinning the
        // remaining-use value at the snapshot value.
        ILivingEntityUseItemAccessor accessor = (ILivingEntityUseItemAccessor) player;
        accessor.setUseItemValue(usedStack);
        accessor.setUseItemRemainingValue(snapshot.usedItemRemainingTicks());
    }

    public static void releaseFrozenUseState(AbstractClientPlayer player) {
        // Removing first means the release path runs at most once per snapshot, even when the
        // checks below return early.
        FrozenUseSnapshot snapshot = FROZEN_USE_SNAPSHOTS.remove(player.m_19879_());
        if (!hasValidFrozenUseSnapshot(snapshot)) {
            return;
        }

        ItemStack usedStack = player.m_21120_(snapshot.usedItemHand());
        if (!ItemStack.m_41728_(usedStack, snapshot.usedItemSnapshot())) {
            return;
        }

        player.m_6672_(snapshot.usedItemHand());

        ILivingEntityUseItemAccessor accessor = (ILivingEntityUseItemAccessor) player;
        accessor.setUseItemValue(usedStack);
        accessor.setUseItemRemainingValue(snapshot.usedItemRemainingTicks());
        // Called only after the use state has been restored from the snapshot.
        player.m_21253_();
    }

    public static void setSleepingStatus(int entityId, boolean isSleeping) {
        if (isSleeping) {
            SLEEPING_STATUSES.add(entityId);
        } else {
            SLEEPING_STATUSES.remove(entityId);
        }
    }

    public static boolean isAsleep(int entityId) {
        return SLEEPING_STATUSES.contains(entityId);
    }

    public static void setLuminousColor(int entityId, boolean isActive, int colorRgb) {
        setLuminousStyle(entityId, isActive, LuminousStyle.fullBody(colorRgb));
    }

    public static void setLuminousStyle(int entityId, boolean isActive, LuminousStyle style) {
        setLuminousStyle(entityId, isActive, style, 0);
    }

    /**
     * An equal style is a no-op, so a transition already in progress continues. A new style with
     * transitionTicks > 0 and an existing style blends from whatever is visible now, which may
     * itself be mid-blend. Otherwise the switch is instant and any transition is cleared. The
     * stored style is always the target, so getLuminousStyle returns it at once.
     */
    public static void setLuminousStyle(int entityId, boolean isActive, LuminousStyle style, int transitionTicks) {
    if (isActive) {
        LuminousStyle previous = LUMINOUS_STYLES.get(entityId);
        if (style.equals(previous)) {
            return;
        }
        if (transitionTicks > 0 && LUMINOUS_STYLES.containsKey(entityId)) {
            float partialTicks = Minecraft.m_91087_().m_91296_();
            LuminousStyle visibleStyle = getLuminousRenderStyle(entityId, partialTicks);
            LUMINOUS_TRANSITIONS.put(entityId, new LuminousGradientTransition(
                    visibleStyle, style, getLuminousTime(partialTicks), Math.min(MAX_LUMINOUS_TRANSITION_TICKS, transitionTicks)));
        } else {
            LUMINOUS_TRANSITIONS.remove(entityId);
        }
        LUMINOUS_STYLES.put(entityId, style);
        return;
    }
    // Deactivation removes the style and any transition, so the entity stops rendering luminous
    // immediately.
    LUMINOUS_STYLES.remove(entityId);
    LUMINOUS_TRANSITIONS.remove(entityId);
}

  @Nullable
public static LuminousStyle getLuminousRenderStyle(int entityId, float partialTicks) {
    LuminousGradientTransition transition = LUMINOUS_TRANSITIONS.get(entityId);
    if (transition == null) {
        return LUMINOUS_STYLES.get(entityId);
    }

    double time = getLuminousTime(partialTicks);
    if (transition.isFinished(time)) {
        LUMINOUS_TRANSITIONS.remove(entityId);
        return LUMINOUS_STYLES.get(entityId);
    }

    return transition.sample(time);
}

    @Nullable
    public static Integer getLuminousColor(int entityId) {
        LuminousStyle style = LUMINOUS_STYLES.get(entityId);
        // Reads the stored target style, so during a transition this already reports the new color
        // rather than the blended one.
        return style == null ? null : style.colorRgb();
    }

    @Nullable
    public static LuminousStyle getLuminousStyle(int entityId) {
        return LUMINOUS_STYLES.get(entityId);
    }

    public static void removeEntity(int entityId) {
        LUMINOUS_TRANSITIONS.remove(entityId);
        FROZEN_STATUSES.remove(entityId);
        SLEEPING_STATUSES.remove(entityId);
        LUMINOUS_STYLES.remove(entityId);
        FROZEN_POSE_SNAPSHOTS.remove(entityId);
        FROZEN_USE_SNAPSHOTS.remove(entityId);
    }

    public static void clearAll() {
        LUMINOUS_TRANSITIONS.clear();
        FROZEN_STATUSES.clear();
        SLEEPING_STATUSES.clear();
        LUMINOUS_STYLES.clear();
        FROZEN_POSE_SNAPSHOTS.clear();
        FROZEN_USE_SNAPSHOTS.clear();
    }

    private record LuminousGradientTransition(
            LuminousStyle from,
            LuminousStyle target,
            double startTick,
            int durationTicks
    ) {
        /**
         * The progress is (currentTick - startTick) / durationTicks, clamped at 0 below. For
         * example, start 1000, duration 40 and current 1010 give 0.25. Primary gradients blend
         * from to target, the secondary gradient is built from the outer gradients, and the result
         * is the target style with both gradients replaced.
         */
        public LuminousStyle sample(double currentTick) {
            if (durationTicks <= 0 || currentTick >= startTick + durationTicks) {
                return target;
            }
            float progress = (float) Math.max(0.0D, (currentTick - startTick) / durationTicks);
            return target
                    .withGradient(from.getPrimaryGradient().lerp(target.getPrimaryGradient(), progress))
                    .withSecondaryGradient(from.getOuterGradient().lerp(target.getOuterGradient(), progress));
        }

        public boolean isFinished(double currentTick) {
            return durationTicks <= 0 || currentTick >= startTick + durationTicks;
        }
    }

    private static double getLuminousTime(float partialTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level the time is 0, which also serves as the start time of any transition
        // begun then.
        return level == null ? 0.0D : (double) level.m_46467_() + partialTicks;
    }

    private static boolean hasValidFrozenUseSnapshot(@Nullable FrozenUseSnapshot snapshot) {
        // A snapshot is usable only with a hand, a positive remaining-tick count, and an item
        // snapshot for which m_41619_ is false.
        return snapshot != null
                && snapshot.usedItemHand() != null
                && snapshot.usedItemRemainingTicks() > 0
                && !snapshot.usedItemSnapshot().m_41619_();
    }

    private record FrozenUseSnapshot(
            InteractionHand usedItemHand,
            ItemStack usedItemSnapshot,
            int usedItemRemainingTicks
    ) {
    }

    public record FrozenPoseSnapshot(
            float bodyYaw,
            float headYaw,
            float pitch,
            float bob,
            float walkSpeed,
            float walkPosition,
            float attackAnim,
            HumanoidModel.ArmPose leftArmPose,
            HumanoidModel.ArmPose rightArmPose
    ) {
        /**
         * Non-player entities keep EMPTY for both arms. For client players, a main-hand pose for
         * which m_102897_ is true forces the off-hand to EMPTY or ITEM depending on the off-hand
         * stack. Hand poses are then mapped to sides: when m_5737_ is RIGHT the main hand goes on
         * the right arm. The remaining fields are computed at partialTicks, with bob being
         * f_19797_ plus partialTicks.
         */
        public static FrozenPoseSnapshot capture(LivingEntity entity, float partialTicks) {
            HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
            HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;

            if (entity instanceof AbstractClientPlayer player) {
                HumanoidModel.ArmPose mainHandPose = getArmPose(player, InteractionHand.MAIN_HAND);
                HumanoidModel.ArmPose offHandPose = getArmPose(player, InteractionHand.OFF_HAND);
                if (mainHandPose.m_102897_()) {
                    offHandPose = player.m_21206_().m_41619_()
                            ? HumanoidModel.ArmPose.EMPTY
                            : HumanoidModel.ArmPose.ITEM;
                }

                boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
                leftArmPose = rightHanded ? offHandPose : mainHandPose;
                rightArmPose = rightHanded ? mainHandPose : offHandPose;
            }

            return new FrozenPoseSnapshot(
                    Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_),
                    Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_),
                    Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_()),
                    (float) entity.f_19797_ + partialTicks,
                    entity.f_267362_.m_267711_(partialTicks),
                    entity.f_267362_.m_267590_(partialTicks),
                    entity.m_21324_(partialTicks),
                    leftArmPose,
                    rightArmPose
            );
        }
    }

    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);
        // An empty stack short-circuits to EMPTY before any use or crossbow checks.
        if (itemStack.m_41619_()) {
            return HumanoidModel.ArmPose.EMPTY;
        }

        // When this hand is the one in use with ticks remaining, the UseAnim picks the pose.
        // Animations without a mapping fall through to the item-extension lookup below and skip
        // the crossbow-hold check, since that is an else branch.
        if (player.m_7655_() == hand && player.m_21212_() > 0) {
            UseAnim useAnim = itemStack.m_41780_();
            HumanoidModel.ArmPose usePose = switch (useAnim) {
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
                case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
                case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
                case BRUSH -> HumanoidModel.ArmPose.BRUSH;
                default -> null;
            };
            if (usePose != null) {
                return usePose;
            }
        } else if (!player.f_20911_
                && itemStack.m_41720_() instanceof CrossbowItem
                && CrossbowItem.m_40932_(itemStack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }

        // The item's client extension may supply a pose; if it returns null the generic ITEM pose
        // is used.
        HumanoidModel.ArmPose customPose = IClientItemExtensions.of(itemStack)
                .getArmPose(player, hand, itemStack);
        return customPose != null ? customPose : HumanoidModel.ArmPose.ITEM;
    }
}
