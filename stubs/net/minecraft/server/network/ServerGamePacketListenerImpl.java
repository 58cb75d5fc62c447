// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's in-process connection: packets sent go to the client listener attached with
 * setClientListener (the headless client); without one they are dropped.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private ClientGamePacketListener clientListener;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void setClientListener(ClientGamePacketListener listener) {
        this.clientListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (clientListener != null) ((Packet<ClientGamePacketListener>) packet).m_5797_(clientListener);
    }

    /** Accepts the player's current position as its last known good one; no movement checks run here. */
    public void m_9953_() {
    }
}
