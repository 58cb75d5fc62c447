// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** Carries the entity itself in-process; the client listener has no spawn handler, so handling it does nothing. */
    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
        @Override
        public void m_5797_(ClientGamePacketListener listener) {}
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return new SpawnEntity(entity); }
}
