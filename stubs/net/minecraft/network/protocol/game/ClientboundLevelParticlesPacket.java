// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** Particles for the client to add: the options go as the packet carries them (written, then read by the type's deserializer). */
public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
    private final ParticleOptions particle;
    private final double x, y, z;
    private final float xDist, yDist, zDist, maxSpeed;
    private final int count;

    /**
     * overrideLimiter is ignored here; Minecraft's packet stores it and exposes it to the client.
     */
    public <T extends ParticleOptions> ClientboundLevelParticlesPacket(T particle, boolean overrideLimiter, double x, double y, double z,
                                                                       float xDist, float yDist, float zDist, float maxSpeed, int count) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        particle.m_7711_(buf);
        this.particle = read(particle.m_6012_(), buf);
        this.x = x;
        this.y = y;
        this.z = z;
        this.xDist = xDist;
        this.yDist = yDist;
        this.zDist = zDist;
        this.maxSpeed = maxSpeed;
        this.count = count;
    }

    private static <T extends ParticleOptions> T read(ParticleType<T> type, FriendlyByteBuf buf) {
        return type.m_123743_().m_6507_(type, buf);
    }

    public ParticleOptions getParticle() { return particle; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXDist() { return xDist; }
    public float getYDist() { return yDist; }
    public float getZDist() { return zDist; }
    public float getMaxSpeed() { return maxSpeed; }
    public int getCount() { return count; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleParticleEvent(this);
    }
}
