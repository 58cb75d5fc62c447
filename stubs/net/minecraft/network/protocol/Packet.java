// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void m_5797_(T listener);
}
