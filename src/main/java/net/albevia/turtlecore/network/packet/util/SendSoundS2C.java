/*
 * Sends a sound to the client as position, the sound event's registry id, volume, pitch and the
 * delay flag, in that order. The buffer constructor reads them in the same order, and handle
 * passes the packet to ClientPacketHandler.
 */
package net.albevia.turtlecore.network.packet.util;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

/** Plays a registered sound at a position on the receiving client. */
public class SendSoundS2C {
    private final double x;
    private final double y;
    private final double z;
    private final SoundEvent soundEvent;
    private final float volume;
    private final float pitch;
    private final boolean delayByDistance;

    public SendSoundS2C(double x, double y, double z, SoundEvent soundEvent, float volume, float pitch,
                        boolean delayByDistance) {
        this.x = x;
        this.y = y;
        this.z = z;
        // A null sound event fails here with a NullPointerException instead of later in toBytes.
        this.soundEvent = Objects.requireNonNull(soundEvent);
        this.volume = volume;
        this.pitch = pitch;
        this.delayByDistance = delayByDistance;
    }

    public SendSoundS2C(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so readSound runs after the three coordinates and
        // before the volume, matching where toBytes writes the id.
        this(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), readSound(buffer),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        // The sound is written as its id in the sound event registry, which readSound turns back
        // into an event on the other side.
        buffer.writeRegistryId(ForgeRegistries.SOUND_EVENTS, this.soundEvent);
        buffer.writeFloat(this.volume);
        buffer.writeFloat(this.pitch);
        buffer.writeBoolean(this.delayByDistance);
    }

    public double getX() { return this.x; }
    public double getY() { return this.y; }
    public double getZ() { return this.z; }
    public SoundEvent getSoundEvent() { return this.soundEvent; }
    public float getVolume() { return this.volume; }
    public float getPitch() { return this.pitch; }
    public boolean shouldDelayByDistance() { return this.delayByDistance; }

    public static void handle(SendSoundS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleSoundPacket(packet);
    }

    private static SoundEvent readSound(FriendlyByteBuf buffer) {
        SoundEvent soundEvent = buffer.readRegistryId();
        // A null event aborts decoding with IllegalArgumentException, so the constructor's null
        // check never sees null coming from the buffer.
        if (soundEvent == null) {
            throw new IllegalArgumentException("Unknown sound");
        }
        return soundEvent;
    }
}
