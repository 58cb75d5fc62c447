// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.m_19879_();
        this.action = action;
    }

    public int m_133192_() {
        return id;
    }

    public int m_133194_() {
        return action;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
