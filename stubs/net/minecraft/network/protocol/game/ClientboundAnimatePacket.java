// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    public ClientboundAnimatePacket(Entity entity, int action) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
