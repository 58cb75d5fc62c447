/*
 * Carries dynamic lights from one update call to the next, keyed by caller-chosen objects. In
 * smooth mode each key has a Track that fades its emission from the previous value to the new
 * target over duration, and new lights fade in from dark. A key absent from the desired map holds
 * its last light until removeAfter has passed since it was last seen. After that it targets dark
 * and is dropped once nearly invisible. With smooth off and removeAfter zero, tracking is bypassed
 * and a copy of the desired map is returned.
 */
package net.albevia.turtlecore.light.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.albevia.turtlecore.light.LightEmission;

public final class LightTracker {
    /**
     * Missing lights that are fading out are removed once their current brightness drops below
     * this value, so the fade does not have to run all the way to zero.
     */
    private static final double MIN_VISIBLE_BRIGHTNESS = 0.0625;
    /**
     * Equals 1e-6; a target that differs less than this from the current one is ignored, so
     * repeating the same emission does not restart the fade.
     */
    private static final double TRANSITION_EPSILON = 1.0 / Math.pow(10.0 * 100.0, 2.0);
    private final Map<Object, Track> tracks = new HashMap<>();

    /**
     * Lights from the last pass-through update, kept so a later tracked update can create Tracks
     * for them stamped with directTime instead of fading them in.
     */
    private Map<Object, LightSample> direct = Map.of();
    private long directTime;

    private static final class Track {
        LightSample sample;
        LightEmission from;
        LightEmission target;
        long changedAt;
        long seenAt;

        Track(LightSample sample, long now, boolean animated) {
            this.sample = sample;
            // With animated true a new track starts from DARK and fades in; otherwise it starts at
            // its full emission.
            this.from = animated ? LightEmission.DARK : sample.emission();
            this.target = sample.emission();
            this.changedAt = now;
            this.seenAt = now;
        }

        LightEmission sampleEmission(long now, long duration) {
            // Progress is clamped to 0..1, and a duration of zero or less counts as 1. Example:
            // changedAt 100, now 150 and duration 200 give 0.25 of the way from from to target.
            double progress = Math.max(0.0, Math.min(1.0,
                    (double) (now - changedAt) / Math.max(1L, duration)));
            return from.lerp(target, progress);
        }

        void setTarget(LightEmission next, long now, long duration) {
            if (next.difference(target) < TRANSITION_EPSILON) return;
            // The new fade starts from the current interpolated value, so retargeting mid-fade
            // carries on without a jump.
            from = sampleEmission(now, duration);
            target = next;
            changedAt = now;
        }
    }

    /** Advances light transitions to the given time and returns the lights to render. */
    public Map<Object, LightSample> update(
            Map<Object, LightSample> desired,
            long now,
            boolean smooth,
            long duration,
            long removeAfter) {
        // Pass-through mode drops all tracks and returns an immutable copy of desired.
        if (!smooth && removeAfter == 0L) {
            tracks.clear();
            direct = Map.copyOf(desired);
            directTime = now;
            return direct;
        }
        if (!direct.isEmpty()) {
            for (Map.Entry<Object, LightSample> entry : direct.entrySet()) {
                // Created with animated false, so lights that were shown directly keep their
                // brightness instead of fading in again.
                tracks.put(entry.getKey(), new Track(entry.getValue(), directTime, false));
            }
            direct = Map.of();
        }

        for (Map.Entry<Object, LightSample> entry : desired.entrySet()) {
            // A key seen for the first time gets a Track that fades from dark when smooth, or
            // starts at full emission when not.
            Track track = tracks.computeIfAbsent(entry.getKey(),
                    ignored -> new Track(entry.getValue(), now, smooth));
            if (smooth) {
                track.setTarget(entry.getValue().emission(), now, duration);
            } else {
                // Without smoothing the track snaps to the new emission, so a later switch to
                // smooth mode starts from that value.
                track.from = track.target = entry.getValue().emission();
                track.changedAt = now;
            }
            // The stored sample is replaced on every call, so position and radius follow the
            // latest value while only the emission is animated.
            track.sample = entry.getValue();
            track.seenAt = now;
        }

        Map<Object, LightSample> result = new HashMap<>();
        Iterator<Map.Entry<Object, Track>> iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Track> entry = iterator.next();
            Track track = entry.getValue();
            boolean missing = !desired.containsKey(entry.getKey());
            // Missing keys keep their last light until removeAfter has elapsed since seenAt; after
            // that they target DARK, which setTarget ignores once it is already the target.
            if (missing && now - track.seenAt >= removeAfter) {
                track.setTarget(LightEmission.DARK, now, duration);
            }
            LightEmission emission = smooth ? track.sampleEmission(now, duration) : track.target;
            // Only a missing track that already targets zero brightness is dropped; a present
            // track that is dark stays tracked but is left out of the result.
            if (missing && track.target.getBrightness() == 0.0
                    && emission.getBrightness() < MIN_VISIBLE_BRIGHTNESS) {
                iterator.remove();
            } else if (emission.getBrightness() > 0.0) {
                // Reuses the caller's sample when the emission is that same object, as when no
                // fade is changing it; otherwise a copy carrying the faded emission is returned.
                result.put(entry.getKey(), emission == track.sample.emission()
                        ? track.sample : track.sample.withEmission(emission));
            }
        }
        return result;
    }

    /**
     * Counts both tracked and pass-through lights; after any update call at least one of the two
     * is empty.
     */
    public int getSize() {return tracks.size() + direct.size();}

    public void clear() {
        tracks.clear();
        direct = Map.of();
        directTime = 0L;
    }
}
