// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol.game;

/** The client's side of the game connection; each packet calls its handler here. */
public interface ClientGamePacketListener {
    default void handleAnimate(ClientboundAnimatePacket packet) {
    }

    default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
    }

    default void handleEntityEvent(ClientboundEntityEventPacket packet) {
    }

    default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }
}
