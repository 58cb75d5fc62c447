/*
 * Packs an entity id, an afterimage duration, an AfterimageStyle and a drift vector into a buffer
 * and rebuilds them on the other side, then hands the packet to
 * ClientPacketHandler.handleAfterimagePacket. Every public constructor funnels into the private
 * one, which clamps the duration and rejects a null style or an out-of-range drift. Because of
 * this, decoded packets pass the same checks as ones built locally. The buffer constructor must
 * read fields in exactly the order toBytes writes them.
 */
package net.albevia.turtlecore.network.packet.effects;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.effect.style.AfterimageStyle;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class AfterimageDataS2C {
    private static final int DODGE_DURATION_TICKS = 6;
    /**
     * Preset used by the dodge constructor; its four arguments fill the AfterimageStyle positions
     * that toBytes writes as alpha, maxSamples, sampleLifetimeTicks and minimumSampleDistance.
     */
    private static final AfterimageStyle DODGE_STYLE = new AfterimageStyle(0.65F, 1, 6.0F, 0.01F);
    private final int entityId;
    private final int durationTicks;
    private final AfterimageStyle afterimageStyle;
    private final Vec3 driftVelocity;

    public AfterimageDataS2C(int entityId, int durationTicks, AfterimageStyle afterimageStyle) {
        this(entityId, durationTicks, afterimageStyle, Vec3.f_82478_);
    }
    public AfterimageDataS2C(int entityId, Vec3 driftVelocity) {
        this(entityId, DODGE_DURATION_TICKS, DODGE_STYLE, driftVelocity);
    }

    public AfterimageDataS2C(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, which matches the write order in toBytes:
        // id, duration, the four style fields, then the three drift components.
        this(buffer.m_130242_(), buffer.m_130242_(), new AfterimageStyle(
                buffer.readFloat(), buffer.m_130242_(), buffer.readFloat(), buffer.readFloat()),
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
    }
    private AfterimageDataS2C(int entityId, int durationTicks, AfterimageStyle afterimageStyle,
                              Vec3 driftVelocity) {
        this.entityId = entityId;
        // Durations below 1, including 0 and negatives, become 1, so a duration of -5 is stored
        // and sent as 1 tick.
        this.durationTicks = Math.max(1, durationTicks);
        this.afterimageStyle = Objects.requireNonNull(afterimageStyle);
        this.driftVelocity = Objects.requireNonNull(driftVelocity);
        // A non-finite m_82556_ result or one above 1.0 throws, and because the buffer constructor
        // also ends here, a received packet with such drift fails to decode.
        if (!Double.isFinite(driftVelocity.m_82556_())
                || driftVelocity.m_82556_() > 1.0D) {
            throw new IllegalArgumentException("Invalid afterimage drift velocity");
        }
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.m_130130_(this.durationTicks);
        buffer.writeFloat(this.afterimageStyle.alpha());
        buffer.m_130130_(this.afterimageStyle.maxSamples());
        buffer.writeFloat(this.afterimageStyle.sampleLifetimeTicks());
        buffer.writeFloat(this.afterimageStyle.minimumSampleDistance());
        // Drift is written as floats, so the rebuilt Vec3 can lose precision compared with the
        // sender's doubles.
        buffer.writeFloat((float) driftVelocity.f_82479_);
        buffer.writeFloat((float) driftVelocity.f_82480_);
        buffer.writeFloat((float) driftVelocity.f_82481_);
    }

    public Vec3 getDriftVelocity() {
        return this.driftVelocity;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public int getDurationTicks() {
        return this.durationTicks;
    }

    public AfterimageStyle getStyle() {
        return this.afterimageStyle;
    }

    public static void handle(AfterimageDataS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleAfterimagePacket(packet);
    }
}
