/*
 * Bundles SendParticlesS2C entries into one packet. Each entry is written with its own toBytes and
 * decoded back into a SendParticlesS2C, and handle runs each through the client particle handler
 * in list order.
 */
package net.albevia.turtlecore.network.packet.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

public record ParticleBatchS2C(List<SendParticlesS2C> particles) {
    public static final int MAX_ENTRIES = 256;

    public ParticleBatchS2C {
        // Copying before the check makes the stored list immutable and applies the size limit to
        // what is kept. List.copyOf throws on a null list or a null entry.
        particles = List.copyOf(particles);
        if (particles.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Particle batch too large");
        }
    }

    public ParticleBatchS2C(FriendlyByteBuf buffer) {
        this(decode(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_236828_(particles, (buf, particle) -> particle.toBytes(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        particles.forEach(ClientPacketHandler::handleParticlePacket);
    }

    private static List<SendParticlesS2C> decode(FriendlyByteBuf buffer) {
        // The ArrayList factory built with MAX_ENTRIES limits the decoded count, and the compact
        // constructor checks the size again.
        return buffer.m_236838_(FriendlyByteBuf.m_182695_(ArrayList::new, MAX_ENTRIES),
                entryBuffer -> new SendParticlesS2C(entryBuffer));
    }
}
