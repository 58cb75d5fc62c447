// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.animation;

public record AnimationChannel(AnimationChannel.Target target, Keyframe... keyframes) {
    /**
     * Empty here, whereas the game's Target applies keyframe values to parts.
     */
    public interface Target {
    }

    public interface Interpolation {
    }

    public static class Targets {
        public static final Target f_232250_ = new Target() { };
        public static final Target f_232251_ = new Target() { };
    }

    public static class Interpolations {
        public static final Interpolation f_232229_ = new Interpolation() { };
    }
}
