// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.albevia.turtlecore.api.ITextureSheetParticleAccessor;

/** Carries the accessor that MixinTextureSheetParticle adds in the game. */
public abstract class TextureSheetParticle extends SingleQuadParticle implements ITextureSheetParticleAccessor {
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public TextureAtlasSprite getSprite() { return this.f_108321_; }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    public void m_108335_(SpriteSet sprites) {
        this.m_108337_(sprites.m_213979_(this.f_107223_));
    }

    public void m_108339_(SpriteSet sprites) {
        if (!this.f_107220_) {
            this.m_108337_(sprites.m_5819_(this.f_107224_, this.f_107225_));
        }
    }

    /**
     * With no sprite set, these four methods give the full 0 to 1 range here; the game's versions
     * read the sprite directly, so an unset sprite fails there.
     */
    @Override
    protected float m_5970_() {
        return this.f_108321_ == null ? 0.0F : this.f_108321_.m_118409_();
    }

    @Override
    protected float m_5952_() {
        return this.f_108321_ == null ? 1.0F : this.f_108321_.m_118410_();
    }

    @Override
    protected float m_5951_() {
        return this.f_108321_ == null ? 0.0F : this.f_108321_.m_118411_();
    }

    @Override
    protected float m_5950_() {
        return this.f_108321_ == null ? 1.0F : this.f_108321_.m_118412_();
    }
}
