/*
 * Base class for status particles: it holds the sprite set and sets f_172258_ to 0.8. After each
 * base tick, m_5989_ calls the overridable updateAppearance.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

public abstract class StatusParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;

    protected StatusParticle(ClientLevel clientLevel,
                             double xPosition,
                             double yPosition,
                             double zPosition,
                             double xSpeed,
                             double ySpeed,
                             double zSpeed,
                             SpriteSet spriteSet) {
        super(clientLevel, xPosition, yPosition, zPosition, xSpeed, ySpeed, zSpeed);
        this.spriteSet = spriteSet;
        this.f_172258_ = 0.8F;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // This runs after the base tick, so it sees the age value updated for this tick.
        this.updateAppearance();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    protected void updateAppearance() {
        // f_107230_ falls linearly from 1 as f_107224_ nears f_107225_. At age 5 of 20 it is 0.75.
        this.f_107230_ = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
    }

    /**
     * Final, so subclasses share one way of picking the sprite from the stored set.
     */
    protected final void updateSprite() {
        this.m_108339_(this.spriteSet);
    }
}
