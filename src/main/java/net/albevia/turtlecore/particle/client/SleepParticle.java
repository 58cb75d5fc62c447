/*
 * Status particle whose velocity is set from the spawn speeds and whose size is set from the
 * vertical speed. It lives 20 ticks and refreshes its sprite each tick before the base class fades
 * it out.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public class SleepParticle extends StatusParticle {
    private static final int DURATION_TICKS = 20;

    public SleepParticle(ClientLevel clientLevel,
                         double xPosition,
                         double yPosition,
                         double zPosition,
                         SpriteSet spriteSet,
                         double xSpeed,
                         double ySpeed,
                         double zSpeed) {
        super(clientLevel, xPosition, yPosition, zPosition, xSpeed, ySpeed, zSpeed, spriteSet);
        // The spawn speeds are applied again after the base constructor through m_172260_.
        this.m_172260_(xSpeed, ySpeed, zSpeed);
        // The vertical speed is reused as the size. A ySpeed of 0.5 sets f_107663_ to 0.5 and
        // passes 0.5, 0.5 to m_107250_.
        this.f_107663_ = (float) ySpeed;
        this.m_107250_(this.f_107663_, this.f_107663_);
        // With 20 ticks, the base class's f_107230_ fade drops by 0.05 per tick.
        this.f_107225_ = DURATION_TICKS;
        // The sprite is set at once so the particle has one before its first tick.
        this.updateSprite();
    }

    @Override
    protected void updateAppearance() {
        // The sprite is refreshed first, then the base class sets f_107230_ from the age.
        this.updateSprite();
        super.updateAppearance();
    }

    /**
     * Creates a SleepParticle for each spawn request, passing all three speeds through because
     * ySpeed also sets the size.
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
            return new SleepParticle(clientLevel, xPosition, yPosition, zPosition, this.spriteSet, xSpeed, ySpeed, zSpeed);
        }
    }
}
