/*
 * Status particle that ignores its spawn speeds, moves with a fixed (0, 1, 0) start velocity and
 * gets a random lifetime and size. It refreshes its sprite each tick but skips the base fade, and
 * returns a fixed light value.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public class StunnedParticle extends StatusParticle {
    private StunnedParticle(ClientLevel clientLevel,
                            double xPosition,
                            double yPosition,
                            double zPosition,
                            SpriteSet spriteSet) {
        // The start velocity is always (0, 1, 0), and f_172258_ is 0.5 here instead of the base
        // class's 0.8.
        super(clientLevel, xPosition, yPosition, zPosition, 0.0D, 1.0D, 0.0D, spriteSet);
        this.f_172258_ = 0.5F;
        // Math.random() is in [0, 1), so the divisor is in [0.4, 1.0). After truncation the
        // lifetime is 10 to 25 ticks.
        this.f_107225_ = (int) (10.0D / (Math.random() * 0.6D + 0.4D));
        // Scales the base size by a factor in [0.35, 1.2).
        this.f_107663_ *= (float) (Math.random() * 0.85D + 0.35D);
        this.updateSprite();
    }

    @Override
    protected void updateAppearance() {
        // No call to super, so f_107230_ is never faded here.
        this.updateSprite();
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0xF000F0;
    }

    /**
     * Ignores the requested speeds; each StunnedParticle takes only the position and the shared
     * sprite set.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType particleType,
                                       ClientLevel clientLevel,
                                       double xPosition,
                                       double yPosition,
                                       double zPosition,
                                       double xSpeed,
                                       double ySpeed,
                                       double zSpeed) {
            return new StunnedParticle(clientLevel, xPosition, yPosition, zPosition, this.spriteSet);
        }
    }

}
