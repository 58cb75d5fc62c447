/*
 * Syncs whether an entity glows, together with a full LuminousStyle and a transition length, to
 * the client, where ClientPacketHandler.handleLuminousPacket consumes it. The convenience
 * constructors supply a full-body style built from one color and a transition of 0, and they end
 * in the four-argument constructor that clamps the transition. The buffer constructor mirrors
 * toBytes field for field. This includes two optional gradients, each preceded by a presence flag.
 */
package net.albevia.turtlecore.network.packet.effects;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.effect.style.ColorGradient;
import net.albevia.turtlecore.effect.style.LuminousStyle;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public class LuminousDataS2C {
    /**
     * Upper bound for transitionTicks; larger requests are cut down to this value in the
     * constructor.
     */
    private static final int MAX_TRANSITION_TICKS = 200;
    private final int entityId;
    private final boolean luminous;
    private final LuminousStyle luminousStyle;
    private final int transitionTicks;

    public LuminousDataS2C(int entityId, boolean luminous, int colorRgb) {
        this(entityId, luminous, LuminousStyle.fullBody(colorRgb));
    }
    public LuminousDataS2C(int entityId, boolean luminous, LuminousStyle luminousStyle) {
        this(entityId, luminous, luminousStyle, 0);
    }
    public LuminousDataS2C(int entityId, boolean luminous, LuminousStyle luminousStyle,
                           int transitionTicks) {
        this.entityId = entityId;
        this.luminous = luminous;
        this.luminousStyle = Objects.requireNonNull(luminousStyle);
        // Clamps to the range 0..200: for example -10 becomes 0, 500 becomes 200 and 40 stays 40.
        this.transitionTicks = Math.max(0, Math.min(MAX_TRANSITION_TICKS, transitionTicks));
    }
    /**
     * Argument evaluation runs left to right, so the sixteen style values are read in the order
     * toBytes writes them. The trailing m_130242_ value for transitionTicks is read after the
     * whole style, matching its place as the final write.
     */
    public LuminousDataS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readBoolean(), new LuminousStyle(buffer.readInt(),
                buffer.readFloat(), buffer.readInt(), buffer.readFloat(),
                buffer.readBoolean(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(),
                buffer.readBoolean() ? ColorGradient.read(buffer) : null,
                buffer.readBoolean() ? ColorGradient.read(buffer) : null,
                buffer.readFloat(), buffer.readBoolean()),
                buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.writeBoolean(this.luminous);
        buffer.writeInt(this.luminousStyle.colorRgb());
        buffer.writeFloat(this.luminousStyle.outlineWidth());
        buffer.writeInt(this.luminousStyle.secondaryColorArgb());
        buffer.writeFloat(this.luminousStyle.secondaryOutlineWidth());
        buffer.writeBoolean(this.luminousStyle.seeThrough());
        buffer.writeBoolean(this.luminousStyle.occludedFill());
        buffer.writeFloat(this.luminousStyle.fadeStart());
        buffer.writeFloat(this.luminousStyle.fadeEnd());
        buffer.writeFloat(this.luminousStyle.flickerStrength());
        buffer.writeFloat(this.luminousStyle.flickerSpeed());
        buffer.writeFloat(this.luminousStyle.secondaryFlickerStrength());
        buffer.writeFloat(this.luminousStyle.secondaryFlickerSpeed());
        // A presence flag precedes each optional gradient so the reader knows whether
        // ColorGradient.read must run; without it every later field would be read from the wrong
        // position.
        buffer.writeBoolean(this.luminousStyle.gradient() != null);
        if (this.luminousStyle.gradient() != null) {
            this.luminousStyle.gradient().write(buffer);
        }
        buffer.writeBoolean(this.luminousStyle.secondaryGradient() != null);
        if (this.luminousStyle.secondaryGradient() != null) {
            this.luminousStyle.secondaryGradient().write(buffer);
        }
        buffer.writeFloat(this.luminousStyle.heartbeatPeriodTicks());
        buffer.writeBoolean(this.luminousStyle.negativeTint());
        // Written last, after the whole style, because the buffer constructor reads it as its
        // final argument.
        buffer.m_130130_(this.transitionTicks);
    }

    public int getTransitionTicks() {
        return this.transitionTicks;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public boolean isLuminous() {
        return this.luminous;
    }

    public int getColorRgb() {
        return this.luminousStyle.colorRgb();
    }

    public LuminousStyle getStyle() {
        return this.luminousStyle;
    }

    public static void handle(LuminousDataS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleLuminousPacket(packet);
    }
}
