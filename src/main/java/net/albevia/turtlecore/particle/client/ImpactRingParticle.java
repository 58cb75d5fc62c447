/*
 * A ring particle whose radius grows from 0.12 to 0.90 over 10 ticks with a cubic ease-out, while
 * f_107230_ falls quadratically from 1. m_5989_ advances the age and position and picks the sprite
 * again from the shared set. m_5902_ works out the radius from the age plus partialTicks and
 * multiplies it by sizeMultiplier, and m_6569_ folds every scale into that multiplier.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public class ImpactRingParticle extends TextureSheetParticle {
    private static final float START_RADIUS = 0.12F;
    private static final float END_RADIUS = 0.90F;
    private static final int DURATION_TICKS = 10;

    private final SpriteSet spriteSet;
    /**
     * The product of every scale passed to m_6569_; a call with 0.5 followed by one with 2 leaves
     * it at 1.0.
     */
    private float sizeMultiplier = 1.0F;

    public ImpactRingParticle(
            ClientLevel clientLevel,
            double xPosition,
            double yPosition,
            double zPosition,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet spriteSet
    ) {
        super(clientLevel, xPosition, yPosition, zPosition);
        this.spriteSet = spriteSet;
        this.f_107225_ = DURATION_TICKS;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.m_108339_(spriteSet);
    }

    @Override
    public void m_5989_() {
        // The previous coordinates are saved before the age check, so even on the removal tick
        // they end up equal to the current ones.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The post-increment compares the old age: with a lifetime of 10, ages 0 to 9 move, and
        // the check at age 10 removes the particle.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

        // Uses the age after the increment: age 5 gives a progress of 0.5 and sets f_107230_ to
        // 0.75.
        float progress = Mth.m_14036_((float)this.f_107224_ / (float)this.f_107225_, 0.0F, 1.0F);
        this.f_107230_ = 1.0F - progress * progress;
        this.m_108339_(this.spriteSet);
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Age 4 with partialTicks 0.5 gives a progress of 0.45 and an eased value of 1 - 0.55^3 ≈
        // 0.834, so the radius is about 0.12 + 0.834 × 0.78 ≈ 0.770 before sizeMultiplier is
        // applied.
        float progress = Mth.m_14036_((this.f_107224_ + partialTicks) / (float)this.f_107225_, 0.0F, 1.0F);
        float eased = 1.0F - (float)Math.pow(1.0F - progress, 3.0);
        return Mth.m_14179_(eased, START_RADIUS, END_RADIUS) * this.sizeMultiplier;
    }

    /**
     * This class's m_5902_ reads nothing that super.m_6569_ could change, so the scale also has to
     * be stored in sizeMultiplier to affect the drawn radius.
     */
    @Override
    public Particle m_6569_(float scale) {
        super.m_6569_(scale);
        this.sizeMultiplier *= scale;
        return this;
    }

    /**
     * Returns the same constant for every partialTicks value, and it equals the light value
     * FirstPersonParticleSystem writes to its vertices.
     */
    @Override
    public int m_6355_(float partialTicks) {
        return 0xF000F0;
    }

    @Override
    public @NotNull ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(
                @NotNull SimpleParticleType type,
                @NotNull ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new ImpactRingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}
