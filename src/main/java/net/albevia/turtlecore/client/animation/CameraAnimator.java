/*
 * Moves the client camera along camera-perspective animation clips and adds a timed rumble shake
 * on top. play or preview load a clip into one shared AnimationPlayer and set static flags. Each
 * frame, getCameraTransform samples the clip relative to the player's view, pulls the position
 * back from blocks with a ray clip, then passes the result through applyRumble. When no clip runs,
 * the unchanged camera values go through applyRumble instead. All state is static, so only one
 * clip and one rumble exist at a time, and starting either replaces the last. Starting a clip or
 * rumble first requires the ANIMATION module to be enabled.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class CameraAnimator {
    // Math
    private static final double FULL_TURN_RADIANS = Math.PI * 2.0;
    /**
     * Each axis has its own frequency and phase, so the shake axes stay out of step and the motion
     * does not look like one repeating wobble.
     */
    private static final double YAW_FREQUENCY_HERTZ = 13.0;
    private static final double SECONDARY_YAW_FREQUENCY_HERTZ = 18.5;
    private static final double PITCH_FREQUENCY_HERTZ = 15.5;
    private static final double SECONDARY_PITCH_FREQUENCY_HERTZ = 10.5;
    private static final double SIDE_FREQUENCY_HERTZ = 14.5;
    private static final double VERTICAL_FREQUENCY_HERTZ = 17.5;
    private static final double FORWARD_FREQUENCY_HERTZ = 11.5;
    private static final double DIRECTIONAL_FREQUENCY_HERTZ = 10.0;
    private static final double SECONDARY_DIRECTIONAL_FREQUENCY_HERTZ = 16.5;
    private static final double PITCH_PHASE_RADIANS = 1.2;
    private static final double SIDE_PHASE_RADIANS = 0.6;
    private static final double VERTICAL_PHASE_RADIANS = 2.1;
    private static final double FORWARD_PHASE_RADIANS = 1.7;
    private static final double DIRECTIONAL_PHASE_RADIANS = 0.4;

    // Animation
    private static final float POSITION_SCALE = 4f;
    /**
     * Compared against cameraDistance, the distance from the eye to the camera position after the
     * collision step.
     */
    private static final double HEAD_HIDE_DISTANCE = 0.85;
    /**
     * The distance the camera is pulled back from a block hit toward the ray origin.
     */
    private static final double COLLISION_PADDING = 0.15;

    // Rumble
    private static final float DEFAULT_RUMBLE_STRENGTH = 9f;
    private static final int DEFAULT_RUMBLE_DURATION_TICKS = 18;
    /**
     * The first 8% of a rumble's duration ramps the strength up, and the remaining 92% fades it
     * out.
     */
    private static final float RUMBLE_ATTACK_FRACTION = 0.08f;
    /**
     * Equal to 0.01 squared. A source closer than 0.01 uses the sourceless branch, so no near-zero
     * vector gets normalized.
     */
    private static final double MIN_SOURCE_DISTANCE_SQUARED = 1.0 / Math.pow(100, 2);

    private static final AnimationPlayer ANIMATION_PLAYER = new AnimationPlayer();

    /**
     * Must be true and the player must report active before sampleAnimation produces a transform.
     */
    private static boolean active;
    /**
     * Set only for non-looping play; it lets sampleAnimation drop the clip once playback has
     * stopped at or past its last frame.
     */
    private static boolean clearWhenFinished;
    /**
     * Reset to 0 on play, so shouldHidePlayerHead reports true until the first sample measures a
     * real distance.
     */
    private static double cameraDistance;

    /**
     * Null means no rumble. applyRumble sets it back to null once the duration has elapsed.
     */
    private static @Nullable RumbleState rumbleState;

    public static AnimationPlayer getAnimationPlayer() {
        return ANIMATION_PLAYER;
    }

    /**
     * clearWhenFinished is forced off so a previewed frame stays on screen instead of being
     * auto-cleared.
     */
    public static void preview(AnimationClip clip, float frame) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        validateClip(clip);
        setAnimation(clip);
        clearWhenFinished = false;
        ANIMATION_PLAYER.previewFrame(frame);
    }

    public static void playOrbit(@Nullable LocalPlayer player) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        // Runs only when the current camera type is FIRST_PERSON. A load failure is logged rather
        // than thrown to the caller.
        if (player == null || Minecraft.m_91087_().f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return;
        }

        try {
            play("turtlecore:player_orbit");
        } catch (IOException exception) {
            LogUtils.getLogger().error("Cannot play orbit animation", exception);
        }
    }

    public static void play(String animationName) throws IOException {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        play(AnimationProcessor.load(animationName, AnimationClip.AnimationPerspective.CAMERA), false);
    }

    /**
     * Non-looping clips get clearWhenFinished, so they end themselves; looping clips run until
     * clear is called.
     */
    public static void play(AnimationClip clip, boolean loop) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        validateClip(clip);
        ANIMATION_PLAYER.setAnimationClip(clip);
        active = true;
        cameraDistance = 0.0;
        clearWhenFinished = !loop;
        ANIMATION_PLAYER.play(loop);
    }

    /**
     * Returns null only when there is neither a clip nor a rumble. Otherwise the rumble is layered
     * on the animated transform, or on the camera's own position, yaw and pitch.
     */
    public static @Nullable CameraTransform getCameraTransform(Camera camera, LocalPlayer player, float partialTicks) {
        CameraTransform transform = sampleAnimation(player, partialTicks);
        if (transform == null && rumbleState == null) {
            return null;
        }

        if (transform == null) {
            //Vanilla camera is passed through the rumble
            transform = new CameraTransform(camera.m_90583_(), camera.m_90590_(), camera.m_90589_());
        }

        return applyRumble(transform);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean shouldHidePlayerHead() {
        return active && cameraDistance < HEAD_HIDE_DISTANCE;
    }

    /**
     * Unlike clearAnimation, this also cancels any rumble that is running.
     */
    public static void clear() {
        clearAnimation();
        rumbleState = null;
    }

    /**
     * On a block hit, the hit point is moved 0.15 toward origin. For example, origin (0,0,0) with
     * a hit at (2,0,0) gives (1.85,0,0); a miss returns desired unchanged.
     */
    public static Vec3 resolveCameraCollision(LocalPlayer player, Vec3 origin, Vec3 desired) {
        ClipContext clipContext = new ClipContext(origin, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        HitResult hitResult = player.m_9236_().m_45547_(clipContext);
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return desired;
        }

        Vec3 hit = hitResult.m_82450_();
        // Avoids putting the camera inside blocks
        return hit.m_82549_(origin.m_82546_(hit).m_82541_().m_82490_(COLLISION_PADDING));
    }

    public static void startRumble() {
        startRumbleTicks(null, DEFAULT_RUMBLE_STRENGTH, DEFAULT_RUMBLE_DURATION_TICKS);
    }

    /**
     * Durations below one tick are raised to one tick, so a tick-based rumble always lasts at
     * least that long.
     */
    public static void startRumbleTicks(@Nullable Vec3 source, float strength, int durationTicks) {
        startRumble(source, strength, (long) Math.max(durationTicks, 1) * AnimationTime.NANOS_PER_TICK);
    }

    /**
     * A zero or negative duration becomes 0 nanoseconds, which startRumble treats as cancelling
     * the rumble.
     */
    public static void startRumbleMillis(float strength, int durationMillis) {
        startRumble(null, strength, (long) Math.max(durationMillis, 0) * AnimationTime.NANOS_PER_MILLISECOND);
    }

    private static @Nullable CameraTransform sampleAnimation(LocalPlayer player, float partialTicks) {
        if (!active || !ANIMATION_PLAYER.isActive()) {
            return null;
        }

        AnimationClip clip = ANIMATION_PLAYER.getAnimationClip();
        if (clearWhenFinished && !ANIMATION_PLAYER.isPlaying()
                && ANIMATION_PLAYER.getCurrentFrame() >= clip.getDurationFrames()) {
            clearAnimation();
            return null;
        }

        AnimationClip.PartTransform offset = ANIMATION_PLAYER.sampleTransform(AnimationClip.AnimationPart.CAMERA);
        // The basis is built from yaw only, so the clip's X and Z offsets stay horizontal whatever
        // the pitch. At yaw 0, forward is (0,0,1) and right is (1,0,0).
        Vec3 eye = player.m_20299_(partialTicks);
        double yawRadians = Math.toRadians(player.m_5675_(partialTicks));
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        Vec3 right = new Vec3(Math.cos(yawRadians), 0.0, Math.sin(yawRadians));

        // Each channel is scaled by 4. A TRANSLATION_X of 0.25 moves the camera 1.0 unit to the
        // player's right, and Y is applied as a straight world-up offset.
        Vec3 desired = eye
                .m_82549_(right.m_82490_(offset.get(AnimationClip.TransformChannel.TRANSLATION_X) * POSITION_SCALE))
                .m_82520_(0.0, offset.get(AnimationClip.TransformChannel.TRANSLATION_Y) * POSITION_SCALE, 0.0)
                .m_82549_(forward.m_82490_(offset.get(AnimationClip.TransformChannel.TRANSLATION_Z) * POSITION_SCALE));

        Vec3 pos = resolveCameraCollision(player, eye, desired);
        cameraDistance = pos.m_82554_(eye);

        // The clip's YAW and PITCH channels are added to the player's own angles as offsets, not
        // used as absolute angles.
        return new CameraTransform(
                pos,
                player.m_5675_(partialTicks) + offset.get(AnimationClip.TransformChannel.YAW),
                player.m_5686_(partialTicks) + offset.get(AnimationClip.TransformChannel.PITCH)
        );
    }

    private static void clearAnimation() {
        ANIMATION_PLAYER.clear();
        active = false;
        clearWhenFinished = false;
        cameraDistance = 0.0;
    }

    private static void validateClip(AnimationClip clip) {
        if (clip == null || clip.getPerspective() != AnimationClip.AnimationPerspective.CAMERA) {
            throw new IllegalArgumentException("Expected a camera animation");
        }
    }

    private static void setAnimation(AnimationClip clip) {
        validateClip(clip);
        // The clip is only handed to the player when it is a different instance from the one
        // already loaded; setting the same clip again skips that call.
        if (ANIMATION_PLAYER.getAnimationClip() != clip) {
            ANIMATION_PLAYER.setAnimationClip(clip);
        }
        // Marks the camera animation as active
        active = true;
    }

    private static void startRumble(@Nullable Vec3 source, float strength, long durationNanos) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        if (!Float.isFinite(strength)) {
            throw new IllegalArgumentException("Rumble strength must be finite");
        }
        // A strength or duration of zero or less clears rumbleState instead of storing it, so it
        // also stops a rumble already running.
        rumbleState = strength > 0.0f && durationNanos > 0L
                ? new RumbleState(AnimationTime.getPlaybackTimeNanos(), durationNanos, strength, source)
                : null;
    }

    private static CameraTransform applyRumble(CameraTransform transform) {
        if (rumbleState == null) {
            return transform;
        }

        long elapsedNanos = AnimationTime.getPlaybackTimeNanos() - rumbleState.startTimeNanos();
        // Progress is elapsed time over duration, clamped to [0,1], and is measured from
        // AnimationTime's playback clock.
        float progress = Mth.m_14036_((float) elapsedNanos / (float) rumbleState.durationNanos(), 0f, 1f);
        if (progress >= 1f) {
            rumbleState = null;
            return transform;
        }

        // For example, with strength 9 at progress 0.04: attack is smoothStep(0.5) = 0.5, and
        // decay is 1 because its input is negative and clamps to 0, giving intensity 4.5. At
        // progress 0.54: attack is 1 and decay is 1 - smoothStep(0.5) = 0.5, again 4.5.
        float attack = smoothStep(progress / RUMBLE_ATTACK_FRACTION);
        float decay = 1f - smoothStep((progress - RUMBLE_ATTACK_FRACTION) / (1f - RUMBLE_ATTACK_FRACTION));
        float intensity = rumbleState.strength() * attack * decay;
        double time = AnimationTime.nanosToSeconds(elapsedNanos);
        double yaw = Math.sin(time * FULL_TURN_RADIANS * YAW_FREQUENCY_HERTZ)
                + Math.sin(time * FULL_TURN_RADIANS * SECONDARY_YAW_FREQUENCY_HERTZ) * 0.45;
        double pitch = Math.sin(time * FULL_TURN_RADIANS * PITCH_FREQUENCY_HERTZ + PITCH_PHASE_RADIANS)
                + Math.sin(time * FULL_TURN_RADIANS * SECONDARY_PITCH_FREQUENCY_HERTZ) * 0.35;
        double side = Math.sin(time * FULL_TURN_RADIANS * SIDE_FREQUENCY_HERTZ + SIDE_PHASE_RADIANS);
        double vertical = Math.sin(time * FULL_TURN_RADIANS * VERTICAL_FREQUENCY_HERTZ + VERTICAL_PHASE_RADIANS);
        double forward = Math.sin(time * FULL_TURN_RADIANS * FORWARD_FREQUENCY_HERTZ + FORWARD_PHASE_RADIANS);

        Vec3 pos = transform.position();
        Vec3 source = rumbleState.sourcePosition();
        double yawRadians = Math.toRadians(transform.yawDegrees());
        Vec3 forwardDir = Vec3.m_82498_(transform.pitchDegrees(), transform.yawDegrees());
        Vec3 rightDir = new Vec3(Math.cos(yawRadians), 0.0, Math.sin(yawRadians));
        // localUp is the cross product of the view direction and the horizontal right vector, so
        // vertical shake follows the camera's pitch.
        Vec3 localUp = forwardDir.m_82537_(rightDir);

        float finalYaw;
        float finalPitch;
        Vec3 finalPos;

        if (source != null && source.m_82557_(pos) > MIN_SOURCE_DISTANCE_SQUARED) {
            // Rumble from a source
            Vec3 away = source.m_82546_(pos).m_82541_();
            Vec3 toward = away.m_82548_();
            // These dot products measure how far the source lies to the right of and above the
            // camera. They steer the yaw and pitch kick, which the directional wave swings back
            // and forth.
            double sourceSide = away.m_82526_(rightDir);
            double sourceVertical = away.m_82526_(localUp);
            double directional = Math.cos(time * FULL_TURN_RADIANS * DIRECTIONAL_FREQUENCY_HERTZ)
                    + Math.cos(time * FULL_TURN_RADIANS * SECONDARY_DIRECTIONAL_FREQUENCY_HERTZ
                    + DIRECTIONAL_PHASE_RADIANS) * 0.3;

            finalYaw = transform.yawDegrees() + (float) (yaw * 0.22 - sourceSide * directional * 1.1) * intensity;
            finalPitch = transform.pitchDegrees() + (float) (pitch * 0.18 + sourceVertical * directional * 0.95) * intensity;
            // The push along toward is the largest position term; the side, up and forward jitter
            // stay small next to it.
            finalPos = pos.m_82549_(toward.m_82490_(directional * 0.045 * intensity))
                    .m_82549_(rightDir.m_82490_(side * 0.012 * intensity))
                    .m_82549_(localUp.m_82490_(vertical * 0.01 * intensity))
                    .m_82549_(forwardDir.m_82490_(forward * 0.005 * intensity));
        } else {
            // Rumble without a source
            finalYaw = transform.yawDegrees() + (float) yaw * 0.75f * intensity;
            finalPitch = transform.pitchDegrees() + (float) pitch * 0.6f * intensity;
            finalPos = pos.m_82549_(rightDir.m_82490_(side * 0.035 * intensity))
                    .m_82549_(localUp.m_82490_(vertical * 0.025 * intensity))
                    .m_82549_(forwardDir.m_82490_(forward * 0.015 * intensity));
        }

        return new CameraTransform(finalPos, finalYaw, finalPitch);
    }

    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0f, 1f);
        // Hermite smoothstep on the clamped input, for example 0.5 maps to 0.25 × 2 = 0.5, with
        // flat ends at 0 and 1.
        return clamped * clamped * (3f - 2f * clamped);
    }

    private record RumbleState(long startTimeNanos, long durationNanos, float strength, @Nullable Vec3 sourcePosition) {
    }

    public record CameraTransform(Vec3 position, float yawDegrees, float pitchDegrees) {
    }
}
