// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int f_117950_ = -1;
    protected boolean f_117951_;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
    }

    /**
     * Hands out ids from a counter starting at 1 instead of creating an OpenGL texture as the game
     * does.
     */
    public int m_117963_() {
        if (this.f_117950_ == -1) {
            this.f_117950_ = NEXT_ID.getAndIncrement();
        }
        return this.f_117950_;
    }

    public void m_117964_() {
        this.f_117950_ = -1;
    }

    public abstract void m_6704_(ResourceManager resourceManager) throws IOException;

    public void m_117966_() {
        this.m_117963_();
    }

    @Override
    public void close() {
    }
}
