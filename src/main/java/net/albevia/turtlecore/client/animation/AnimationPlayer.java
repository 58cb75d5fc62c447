package net.albevia.turtlecore.client.animation;

import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.data.animation.PoseFrame;

import org.jetbrains.annotations.Nullable;

/** Plays one animation clip, deriving the frame from elapsed clock time. */
public class AnimationPlayer {
    private final LongSupplier clockNanos;
    private AnimationClip animationClip;
    private boolean playing;
    private boolean looping;
    /**
     * Playing frame = startFrame + elapsed seconds × fps, measured from this anchor.
     */
    private long startTimeNanos;
    private float startFrame;
    /**
     * This value is only current while stopped. During playback it is a cache that getCurrentFrame
     * refreshes.
     */
    private float currentFrame;

    public AnimationPlayer() {
        this(AnimationTime::getPlaybackTimeNanos);
    }

    public AnimationPlayer(LongSupplier clockNanos) {
        this.clockNanos = Objects.requireNonNull(clockNanos);
    }

    /** Prepares but does not start a freshly selected clip. */
    public void setAnimationClip(@Nullable AnimationClip animationClip) {
        this.animationClip = animationClip;
        // Assigning a clip always stops playback, so play must be called again.
        this.playing = false;
        this.currentFrame = 0.0F;
    }

    @Nullable
    public AnimationClip getAnimationClip() {
        return animationClip;
    }

    /** Starts looping or one-shot playback from the current frame, restarting if it is at the end. */
    public void play(boolean looping) {
        if (animationClip == null) {
            return;
        }
        // A one-shot that ended at its duration restarts at 0. Otherwise play resumes from the
        // current frame, so stop followed by play continues where it left off.
        if (currentFrame >= animationClip.getDurationFrames()) {
            currentFrame = 0.0F;
        }
        this.looping = looping;
        startFrame = currentFrame;
        startTimeNanos = clockNanos.getAsLong();
        // Pose clips never advance; they stay at currentFrame.
        playing = !animationClip.isPose();
    }

    /** Captures the current evaluation frame and stops time from advancing. */
    public void stop() {
        // The frame is read while playing is still true; clearing the flag first would discard the
        // elapsed time.
        currentFrame = getCurrentFrame();
        playing = false;
    }

    /** Stops time and freezes the clip at a frame clamped to its duration. */
    public void previewFrame(float animationFrame) {
        // Non-finite frames are rejected even when no clip is set.
        if (!Float.isFinite(animationFrame)) {
            throw new IllegalArgumentException("Animation frame must be finite");
        }
        if (animationClip == null) {
            return;
        }
        playing = false;
        currentFrame = Mth.m_14036_(animationFrame, 0.0F, animationClip.getDurationFrames());
    }

    public void clear() {
        animationClip = null;
        playing = false;
        currentFrame = 0.0F;
    }

    public boolean isActive() {
        return animationClip != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Converts elapsed nanoseconds into the active layer's authored frame time. */
    public float getCurrentFrame() {
        if (!playing || animationClip == null) {
            return currentFrame;
        }
        // For example, 0.5 s elapsed at 24 fps from startFrame 10 gives frame 22.
        float elapsedFrames = (float) AnimationTime.nanosToSeconds(
                clockNanos.getAsLong() - startTimeNanos) * animationClip.getFramesPerSecond();
        float unsampledFrame = startFrame + elapsedFrames;
        int duration = animationClip.getDurationFrames();
        if (looping) {
            currentFrame = animationClip.loopFrame(unsampledFrame);
        } else if (unsampledFrame >= duration) {
            currentFrame = duration;
            playing = false;
        } else {
            currentFrame = unsampledFrame;
        }
        return currentFrame;
    }

    /** Samples the clip, including its layers, for one model part. */
    public AnimationClip.PartTransform sampleTransform(AnimationClip.AnimationPart part) {
        if (animationClip == null) {
            return new AnimationClip.PartTransform();
        }
        return animationClip.sampleWithLayers(part, getCurrentFrame());
    }

    /** Samples direct and layered emitter transforms using the same frame as the model. */
    @Nullable
    public AnimationClip.PartTransform sampleEmitter(AnimationClip.ParticleEmitter emitter) {
        // Each call reads the clock again, so separate calls may land on slightly different
        // frames.
        return animationClip == null ? null : animationClip.sampleEmitterWithLayers(emitter, getCurrentFrame());
    }

    /** Resolves only this player's active parts and grips into a pose value. */
    public PoseFrame samplePose() {
        PoseFrame pose = new PoseFrame();
        if (animationClip == null) {
            return pose;
        }

        // The frame is read once so every part and grip in this pose uses the same frame.
        float animationFrame = getCurrentFrame();
        for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values()) {
            // Parts that are missing or disabled at this frame are left out of the map entirely
            // rather than given empty transforms.
            if (!animationClip.hasPart(part) || !animationClip.isPartEnabled(part, animationFrame)) {
                continue;
            }
            pose.parts.put(part, animationClip.sampleWithLayers(part, animationFrame));
            if (animationClip.replaces(part)) {
                pose.replacement.add(part);
            }
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            GripSettings grip = animationClip.getGrip(arm).copy();
            pose.grips.put(arm, grip);
            if (arm == HumanoidArm.LEFT) {
                pose.visibleLeft = grip.showItem;
            } else {
                pose.visibleRight = grip.showItem;
            }
        }
        return pose;
    }
}
