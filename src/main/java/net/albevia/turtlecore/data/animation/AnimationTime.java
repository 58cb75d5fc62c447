package net.albevia.turtlecore.data.animation;

/**
 * The client's playback clock, in nanoseconds from an arbitrary origin. It stands still while the
 * game is paused, and while the render clock runs it holds one value per frame, so everything
 * drawn in a frame samples the same time. Without the render clock it reads live.
 */
public final class AnimationTime {
    public static final long NANOS_PER_MILLISECOND = 1_000_000L;
    public static final long MILLIS_PER_TICK = 50L;
    public static final long NANOS_PER_TICK = MILLIS_PER_TICK * NANOS_PER_MILLISECOND;
    private static final double NANOS_PER_SECOND = 1.0E9D;
    private static final long ORIGIN = System.nanoTime();
    private static long pausedNanos;
    private static long pauseStartNanos = -1L;
    private static long frameNanos = -1L;

    private AnimationTime() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static synchronized long getPlaybackTimeNanos() {
        return frameNanos >= 0L ? frameNanos : liveNanos();
    }

    public static long getPlaybackTimeMillis() {
        return getPlaybackTimeNanos() / NANOS_PER_MILLISECOND;
    }

    public static double nanosToSeconds(long nanos) {
        return nanos / NANOS_PER_SECOND;
    }

    public static long secondsToNanos(double seconds) {
        return Math.round(seconds * NANOS_PER_SECOND);
    }

    /** Called by the render clock as each frame starts; paused time is left out of playback. */
    public static synchronized void startFrame(boolean paused) {
        long now = System.nanoTime();
        if (paused && pauseStartNanos < 0L) {
            pauseStartNanos = now;
        } else if (!paused && pauseStartNanos >= 0L) {
            pausedNanos += now - pauseStartNanos;
            pauseStartNanos = -1L;
        }
        frameNanos = liveNanos();
    }

    private static long liveNanos() {
        long now = pauseStartNanos >= 0L ? pauseStartNanos : System.nanoTime();
        return now - ORIGIN - pausedNanos;
    }
}
