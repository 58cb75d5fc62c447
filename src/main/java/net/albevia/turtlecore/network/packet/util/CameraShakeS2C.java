/*
 * Carries a camera shake request to the client: toBytes writes the intensity and then the
 * duration, the buffer constructor reads them back in that order, and handle passes the packet to
 * ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.util;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

/** Starts a camera rumble of this intensity for this many milliseconds. */
public class CameraShakeS2C {
    private final float intensity;
    private final int durationMillis;

    public CameraShakeS2C(float intensity, int durationMillis) {
        this.intensity = intensity;
        this.durationMillis = durationMillis;
    }

    public CameraShakeS2C(FriendlyByteBuf buffer) {
        // The float is first on the wire, so it must be read first; the left-to-right evaluation
        // of the arguments keeps that order.
        this(buffer.readFloat(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeFloat(this.intensity);
        buffer.m_130130_(this.durationMillis);
    }

    public float getIntensity() {
        return this.intensity;
    }

    public int getDurationMillis() {
        return this.durationMillis;
    }

    public static void handle(CameraShakeS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleCameraShakePacket(packet);
    }
}
