/*
 * Describes a repeating pulse effect on an entity id: the game tick it was cast on, ticks between
 * pulses, number of pulses, colour, optional texture, tint flag and a QuadRenderer.Style. The
 * buffer constructor reads in toBytes order, with the style read last by Style.read to match
 * style.write. It then goes through the main constructor, so decoded values are clamped the same
 * way.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

import org.jetbrains.annotations.Nullable;

public class PulseAuraS2C {
    private final int entityId;
    private final long castGameTick;
    private final int intervalTicks;
    private final int pulseCount;
    private final int colorRgb;
    @Nullable
    private final ResourceLocation pulseTexture;
    private final boolean tintPulse;
    private final QuadRenderer.Style style;

    public PulseAuraS2C(int entityId, long castGameTick, int intervalTicks, int pulseCount, int colorRgb,
                        @Nullable ResourceLocation pulseTexture, boolean tintPulse,
                        QuadRenderer.Style style) {
        this.entityId = entityId;
        // Kept as a full long because game ticks grow without bound during a world's life.
        this.castGameTick = castGameTick;
        // An interval of 0 or -5 becomes 1, and pulse count is clamped the same way, so at least
        // one pulse always occurs at least one tick apart.
        this.intervalTicks = Math.max(1, intervalTicks);
        this.pulseCount = Math.max(1, pulseCount);
        this.colorRgb = colorRgb;
        this.pulseTexture = pulseTexture;
        this.tintPulse = tintPulse;
        // A null style throws NullPointerException here, before any packet can exist without one.
        this.style = Objects.requireNonNull(style);
    }

    public PulseAuraS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readLong(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_236868_(FriendlyByteBuf::m_130281_), buffer.readBoolean(),
                QuadRenderer.Style.read(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeLong(castGameTick);
        buffer.m_130130_(intervalTicks);
        buffer.m_130130_(pulseCount);
        buffer.m_130130_(colorRgb);
        // Must stay paired with the optional-texture read in the buffer constructor, which is
        // given the matching id reader.
        buffer.m_236821_(pulseTexture, FriendlyByteBuf::m_130085_);
        buffer.writeBoolean(tintPulse);
        style.write(buffer);
    }

    public int getEntityId() { return entityId; }
    public long getCastGameTick() { return castGameTick; }
    public int getIntervalTicks() { return intervalTicks; }
    public int getPulseCount() { return pulseCount; }
    public int getColorRgb() { return colorRgb; }
    @Nullable
    public ResourceLocation getPulseTexture() { return pulseTexture; }
    public boolean shouldTintPulse() { return tintPulse; }
    public QuadRenderer.Style getStyle() { return style; }

    public static void handle(PulseAuraS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handlePulseAuraPacket(packet);
    }
}
