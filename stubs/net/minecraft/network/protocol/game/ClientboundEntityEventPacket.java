// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.m_19879_();
        this.eventId = eventId;
    }

    public Entity m_132094_(Level level) {
        return level.m_6815_(entityId);
    }

    public byte m_132102_() {
        return eventId;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleEntityEvent(this);
    }
}
