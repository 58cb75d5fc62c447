/*
 * Turns a sampled motion function into an AnimationChannel of evenly spaced keyframes and adds it
 * to an AnimationDefinition builder. A baker fixes the length, the sample count and the loop mode
 * once; position and rotation are shortcuts to channel for two fixed targets. A looping baker
 * passes Motion a progress value from 0 up to 1, and a timed baker passes seconds.
 */
package net.albevia.turtlecore.client.animation;

import java.util.Objects;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;

import org.joml.Vector3f;

public final class KeyframeBaker {
    private final float lengthSeconds;
    private final int samples;
    private final boolean looping;

    private KeyframeBaker(float lengthSeconds, int samples, boolean looping) {
        // Rejects NaN, infinite or non-positive lengths and sample counts below 1;
        // Integer.MAX_VALUE is excluded because channel allocates samples + 1 keyframes, which
        // would overflow.
        if (!Float.isFinite(lengthSeconds) || lengthSeconds <= 0.0F || samples < 1 || samples == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Animation baking requires a positive duration and sample count");
        }
        this.lengthSeconds = lengthSeconds;
        this.samples = samples;
        this.looping = looping;
    }

    public static KeyframeBaker looping(float lengthSeconds, int samples) {
        return new KeyframeBaker(lengthSeconds, samples, true);
    }

    public static KeyframeBaker timed(float lengthSeconds, int samples) {
        return new KeyframeBaker(lengthSeconds, samples, false);
    }

    public void position(AnimationDefinition.Builder animation, String group, Motion motion) {
        channel(animation, group, AnimationChannel.Targets.f_232250_, motion);
    }

    public void rotation(AnimationDefinition.Builder animation, String group, Motion motion) {
        channel(animation, group, AnimationChannel.Targets.f_232251_, motion);
    }

    public void channel(AnimationDefinition.Builder animation, String group, AnimationChannel.Target target, Motion motion) {
        Objects.requireNonNull(motion);
        Objects.requireNonNull(target);
        // The samples + 1 frames cover both ends: with length 2 and samples 4, keyframes sit at 0,
        // 0.5, 1, 1.5 and 2 seconds.
        Keyframe[] frames = new Keyframe[samples + 1];
        for (int sample = 0; sample <= samples; sample++) {
            float time = lengthSeconds * sample / samples;
            // Looping motions are sampled by normalized progress, with the last frame wrapping back to the start
            float motionTime = looping ? (sample == samples ? 0.0F : (float) sample / samples) : time;
            // Copying into a new vector means a Motion that reuses one instance cannot alter
            // earlier keyframes; a null sample throws.
            Vector3f value = new Vector3f(Objects.requireNonNull(motion.sample(motionTime)));
            if (!value.isFinite()) {
                throw new IllegalArgumentException("Non-finite animation sample for " + group + " at " + time);
            }
            // Every keyframe uses the same f_232229_ interpolation.
            frames[sample] = new Keyframe(time, value, AnimationChannel.Interpolations.f_232229_);
        }
        animation.m_232279_(group, new AnimationChannel(target, frames));
    }

    @FunctionalInterface
    public interface Motion {
        /**
         * Receives progress in [0, 1) for looping bakers, or seconds in [0, length] for timed
         * ones.
         */
        Vector3f sample(float time);
    }
}
