/*
 * Keeps the latest two pose frames received for each player and serves a blended frame for
 * rendering. receivePose moves the stored current frame into the previous slot and stamps the
 * level's m_46467_ value. samplePose blends the two frames by the client's m_91296_ value. Entries
 * older than POSE_TIMEOUT_TICKS are ignored by samplePose and removed by tick.
 */
package net.albevia.turtlecore.client.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.PoseFrame;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class RemoteAnimations {
    /**
     * Largest allowed gap in level time since the last received frame: a frame received at 100 is
     * still used at 140 and dropped at 141.
     */
    private static final int POSE_TIMEOUT_TICKS = 40;
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static void receivePose(UUID playerId, PoseFrame frame) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Frames that arrive without a loaded level are dropped, since there is no time to stamp
        // them with.
        if (level == null) {
            return;
        }
        // A player's first frame becomes both previous and current, so the first sample shows it
        // without blending.
        STATES.compute(playerId, (uuid, state) -> new State(
                state == null ? frame : state.currentPoseFrame,
                frame,
                level.m_46467_()
        ));
    }

    @Nullable
    public static PoseFrame samplePose(AbstractClientPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null || player.m_9236_().m_46467_() - state.receivedTick > POSE_TIMEOUT_TICKS) {
            return null;
        }

        // Builds a new frame instead of returning the stored one. Visibility and replacement come
        // straight from the current frame, and grips are copied entry by entry.
        PoseFrame out = new PoseFrame();
        out.visibleLeft = state.currentPoseFrame.visibleLeft;
        out.visibleRight = state.currentPoseFrame.visibleRight;
        state.currentPoseFrame.grips.forEach((arm, grip) -> out.grips.put(arm, grip.copy()));
        out.replacement.addAll(state.currentPoseFrame.replacement);
        // Blend factor capped at 1. Parts missing from the previous frame blend with themselves,
        // so they show the current value.
        float alpha = Math.min(1.0f, Minecraft.m_91087_().m_91296_());
        state.currentPoseFrame.parts.forEach((part, transform) -> out.parts.put(
                part,
                AnimationClip.PartTransform.interpolate(
                        state.previousPoseFrame.parts.getOrDefault(part, transform),
                        transform,
                        alpha
                )
        ));
        // Item visuals are rebuilt to point at the blended parts, not the parts stored in the
        // received frame.
        state.currentPoseFrame.items.forEach((arm, visual) -> out.items.put(
                arm,
                new PoseFrame.ItemVisual(
                        visual.item(),
                        out.parts.get(ItemVisuals.getModelPart(arm)),
                        out.parts.get(ItemVisuals.getDisplayPart(arm))
                )
        ));
        return out;
    }

    /**
     * Drops a player's frames at once instead of waiting for the timeout.
     */
    public static void remove(UUID playerId) {
        STATES.remove(playerId);
    }

    /**
     * Clears all state when no level is loaded; otherwise it prunes players whose last frame has
     * timed out.
     */
    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }
        STATES.entrySet().removeIf(entry -> level.m_46467_() - entry.getValue().receivedTick > POSE_TIMEOUT_TICKS);
    }

    public static void clear() {
        STATES.clear();
    }

    private record State(PoseFrame previousPoseFrame, PoseFrame currentPoseFrame, long receivedTick) {
    }
}
