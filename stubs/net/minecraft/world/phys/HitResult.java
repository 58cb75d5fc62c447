// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 m_82450_() { return location; }
    public Vec3 getLocation() { return m_82450_(); }
    public abstract Type m_6662_();
    public Type getType() { return m_6662_(); }

    public enum Type { MISS, BLOCK, ENTITY }
}
