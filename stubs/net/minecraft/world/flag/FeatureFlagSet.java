// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private final long mask;

    FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    @Override
    public boolean equals(Object other) { return other instanceof FeatureFlagSet set && set.mask == mask; }

    @Override
    public int hashCode() { return Long.hashCode(mask); }
}
