// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void m_247697_(int x, int y);

    @Override
    void close();
}
