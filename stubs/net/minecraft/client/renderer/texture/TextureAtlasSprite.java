// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.m_246492_()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.m_245330_()) / atlasHeight;
    }

    public ResourceLocation m_247685_() {
        return this.atlasLocation;
    }

    public SpriteContents m_245424_() {
        return this.contents;
    }

    public float m_118409_() {
        return this.u0;
    }

    public float m_118410_() {
        return this.u1;
    }

    public float m_118411_() {
        return this.v0;
    }

    public float m_118412_() {
        return this.v1;
    }

    public float m_118367_(double offset) {
        return this.u0 + (this.u1 - this.u0) * (float) offset / 16.0F;
    }

    public float m_118393_(double offset) {
        return this.v0 + (this.v1 - this.v0) * (float) offset / 16.0F;
    }

    public float m_118417_() {
        float texelsPerU = this.contents.m_246492_() / (this.u1 - this.u0);
        float texelsPerV = this.contents.m_245330_() / (this.v1 - this.v0);
        return 4.0F / Math.max(texelsPerU, texelsPerV);
    }

    public int getPixelRGBA(int frame, int x, int y) {
        return this.contents.getPixelRGBA(frame, x, y);
    }
}
