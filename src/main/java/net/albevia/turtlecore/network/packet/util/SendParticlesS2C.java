/*
 * Sends one particle spawn request to the client. toBytes writes the particle type's registry id
 * and the options' own data, then the position and count, then either three velocity doubles when
 * count is 0 or three offsets and a speed otherwise. The buffer constructor reads the same layout
 * and uses the count it has just read to pick which branch follows. Fields of the branch not sent
 * are zero on both ends, and handle passes the decoded packet to ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.util;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

/**
 * One particle spawn. With count 0 a single particle gets the exact velocity; with a positive
 * count each particle is spread by the offsets and moves at a random velocity scaled by speed.
 * Only the fields of the chosen form are written.
 */
public class SendParticlesS2C {
    private final ParticleOptions particleOptions;
    private final double x;
    private final double y;
    private final double z;
    private final int count;
    private final double velocityX;
    private final double velocityY;
    private final double velocityZ;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final double speed;

    public SendParticlesS2C(ParticleOptions particleOptions, double x, double y, double z,
                            double velocityX, double velocityY, double velocityZ) {
        // Exact form: count is forced to 0, which is what makes toBytes send the velocity, and the
        // offsets and speed are zero.
        this(particleOptions, x, y, z, 0, velocityX, velocityY, velocityZ, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public SendParticlesS2C(ParticleOptions particleOptions, double x, double y, double z, int count,
                            double offsetX, double offsetY, double offsetZ, double speed) {
        // Spread form: velocity is zero, so if count is passed as 0 here, toBytes sends that zero
        // velocity instead of these offsets and speed, and they never reach the client.
        this(particleOptions, x, y, z, count, 0.0D, 0.0D, 0.0D, offsetX, offsetY, offsetZ, speed);
    }

    private SendParticlesS2C(ParticleOptions particleOptions, double x, double y, double z, int count,
                             double velocityX, double velocityY, double velocityZ,
                             double offsetX, double offsetY, double offsetZ, double speed) {
        // A null options object fails here with a NullPointerException rather than later, when
        // toBytes asks it for its type.
        this.particleOptions = Objects.requireNonNull(particleOptions);
        this.x = x;
        this.y = y;
        this.z = z;
        this.count = count;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.speed = speed;
    }

    public SendParticlesS2C(FriendlyByteBuf buffer) {
        this.particleOptions = readParticleOptions(buffer);
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        this.count = buffer.m_130242_();
        // The count alone decides the layout: for example, count 0 is followed by 24 bytes of
        // velocity, while count 5 is followed by 32 bytes of offsets and speed.
        boolean exact = this.count == 0;
        this.velocityX = exact ? buffer.readDouble() : 0.0D;
        this.velocityY = exact ? buffer.readDouble() : 0.0D;
        this.velocityZ = exact ? buffer.readDouble() : 0.0D;
        this.offsetX = exact ? 0.0D : buffer.readDouble();
        this.offsetY = exact ? 0.0D : buffer.readDouble();
        this.offsetZ = exact ? 0.0D : buffer.readDouble();
        this.speed = exact ? 0.0D : buffer.readDouble();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // The registry id must come first, because the reading side needs the type before it can
        // decode the options data written next.
        buffer.writeRegistryId(ForgeRegistries.PARTICLE_TYPES, this.particleOptions.m_6012_());
        this.particleOptions.m_7711_(buffer);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.m_130130_(this.count);
        if (this.count == 0) {
            buffer.writeDouble(this.velocityX);
            buffer.writeDouble(this.velocityY);
            buffer.writeDouble(this.velocityZ);
        } else {
            buffer.writeDouble(this.offsetX);
            buffer.writeDouble(this.offsetY);
            buffer.writeDouble(this.offsetZ);
            buffer.writeDouble(this.speed);
        }
    }

    public ParticleOptions getParticleOptions() { return this.particleOptions; }
    public double getX() { return this.x; }
    public double getY() { return this.y; }
    public double getZ() { return this.z; }
    public int getCount() { return this.count; }
    public double getVelocityX() { return this.velocityX; }
    public double getVelocityY() { return this.velocityY; }
    public double getVelocityZ() { return this.velocityZ; }
    public double getOffsetX() { return this.offsetX; }
    public double getOffsetY() { return this.offsetY; }
    public double getOffsetZ() { return this.offsetZ; }
    public double getSpeed() { return this.speed; }

    public static void handle(SendParticlesS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleParticlePacket(packet);
    }

    @SuppressWarnings("unchecked")
    private static ParticleOptions readParticleOptions(FriendlyByteBuf buffer) {
        // A null type aborts decoding with IllegalArgumentException before any options data is
        // read.
        ParticleType<?> type = buffer.readRegistryId();
        if (type == null) {
            throw new IllegalArgumentException("Unknown particle");
        }
        // The wildcard type cannot bind decode's type variable, so it is cast; the cast is
        // unchecked and erased, so nothing is checked at run time.
        return decode((ParticleType<ParticleOptions>) type, buffer);
    }

    /**
     * T ties the type to the options it returns, so the type's own decoder yields options of that
     * same type.
     */
    private static <T extends ParticleOptions> T decode(ParticleType<T> type, FriendlyByteBuf buffer) {
        return type.m_123743_().m_6507_(type, buffer);
    }
}
