// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextTextureId = 1;

    public int f_83915_;
    public int f_83916_;
    public final boolean f_83919_;
    private final float[] clearChannels = new float[4];
    private int colorTextureId = -1;
    private int depthBufferId = -1;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean clearError) {
        m_83930_();
        this.f_83915_ = width;
        this.f_83916_ = height;
        // Ids come from a counter and no GL texture or depth buffer is made, unlike the game,
        // which allocates both.
        this.colorTextureId = nextTextureId++;
        if (f_83919_) this.depthBufferId = nextTextureId++;
    }

    public void m_83930_() {
        colorTextureId = -1;
        depthBufferId = -1;
    }

    public void m_83945_(RenderTarget other) {
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void m_83954_(boolean clearError) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public int m_83980_() {
        return depthBufferId;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
