/*
 * A client particle that ignores the speeds it is spawned with and always hands its superclass the
 * vector (0, -1, 0). Each instance gets a random lifetime, size and tint. Provider gives every new
 * particle the same shared sprite set.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public class ChilledParticle extends StatusParticle {
    private ChilledParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, 0.0D, -1.0D, 0.0D, sprites);
        this.f_107219_ = true;
        this.f_107226_ = 0.1F;

        // lifeMultiplier lies in [0.2, 1.0), so 24 / lifeMultiplier truncates to a lifetime from
        // 24 up to 120 ticks; 0.5 gives 48.
        double lifeMultiplier = 0.2D + Math.random() * 0.8D;
        this.f_107225_ = (int)(24.0D / lifeMultiplier);

        // A factor in [0.35, 0.9) that shrinks f_107663_ before updateSprite() runs.
        float sizeScale = (float)(0.35D + Math.random() * 0.55D);
        this.f_107663_ *= sizeScale;

        this.updateSprite();

        // One random value moves red and green together toward 1.0 while blue stays at 1.0;
        // lighten 0.5 gives red about 0.751 and green about 0.957.
        float lighten = (float)Math.random();
        this.f_107227_ = 0.5019608F + lighten * (1.0F - 0.5019608F);
        this.f_107228_ = 0.9137255F + lighten * (1.0F - 0.9137255F);
        this.f_107229_ = 1.0F;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType particleType, ClientLevel level,
                                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new ChilledParticle(level, x, y, z, this.spriteSet);
        }
    }
}
