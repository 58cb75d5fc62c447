// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.albevia.turtlecore.api.IParticleAccessor;

/** Carries the accessor that MixinParticle adds in the game. */
public abstract class Particle implements IParticleAccessor {
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected double f_107209_, f_107210_, f_107211_;
    protected double f_107212_, f_107213_, f_107214_;
    protected double f_107215_, f_107216_, f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F, f_107228_ = 1.0F, f_107229_ = 1.0F, f_107230_ = 1.0F;
    protected float f_107231_, f_107204_;
    protected float f_172258_ = 0.98F;

    /**
     * The level argument is not kept, unlike the game's Particle, which holds it for block
     * collision and lighting.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.m_107250_(0.2F, 0.2F);
        this.f_107209_ = this.f_107212_ = x;
        this.f_107210_ = this.f_107213_ = y;
        this.f_107211_ = this.f_107214_ = z;
        this.f_107225_ = (int) (4.0F / (this.f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd + (Math.random() * 2.0 - 1.0) * 0.4;
        this.f_107216_ = yd + (Math.random() * 2.0 - 1.0) * 0.4;
        this.f_107217_ = zd + (Math.random() * 2.0 - 1.0) * 0.4;
        double speed = (Math.random() + Math.random() + 1.0) * 0.15;
        double length = Math.sqrt(f_107215_ * f_107215_ + f_107216_ * f_107216_ + f_107217_ * f_107217_);
        if (length > 0) {
            this.f_107215_ = f_107215_ / length * speed * 0.4;
            this.f_107216_ = f_107216_ / length * speed * 0.4 + 0.1;
            this.f_107217_ = f_107217_ / length * speed * 0.4;
        }
    }

    @Override public void setHasPhysics(boolean hasPhysics) { this.f_107219_ = hasPhysics; }
    @Override public double getX() { return f_107212_; }
    @Override public double getY() { return f_107213_; }
    @Override public double getZ() { return f_107214_; }
    @Override public double getPreviousX() { return f_107209_; }
    @Override public double getPreviousY() { return f_107210_; }
    @Override public double getPreviousZ() { return f_107211_; }
    @Override public float getRed() { return f_107227_; }
    @Override public float getGreen() { return f_107228_; }
    @Override public float getBlue() { return f_107229_; }
    @Override public float getAlpha() { return f_107230_; }
    @Override public float getRoll() { return f_107231_; }
    @Override public float getPreviousRoll() { return f_107204_; }

    public Particle m_6569_(float scale) {
        this.m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    public Particle m_172260_(double xd, double yd, double zd) {
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        return this;
    }

    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    protected void m_107271_(float alpha) {
        this.f_107230_ = alpha;
    }

    /**
     * Empty here: the game's version sets the particle's width, height and bounding box, none of
     * which this stub keeps.
     */
    protected void m_107250_(float width, float height) {
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.f_107216_ -= 0.04 * this.f_107226_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= this.f_172258_;
        this.f_107216_ *= this.f_172258_;
        this.f_107217_ *= this.f_172258_;
        if (this.f_107218_) {
            this.f_107215_ *= 0.7;
            this.f_107217_ *= 0.7;
        }
    }

    /**
     * Moves freely here: the game's Particle collides with blocks when physics is on and sets the
     * on-ground flag, so in this stub f_107219_ changes nothing and nothing in this class sets
     * f_107218_.
     */
    public void m_6257_(double dx, double dy, double dz) {
        this.f_107212_ += dx;
        this.f_107213_ += dy;
        this.f_107214_ += dz;
    }

    public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks);

    public abstract ParticleRenderType m_7556_();

    /**
     * Always full brightness here; the game reads the light level of the particle's block from its
     * level.
     */
    protected int m_6355_(float partialTicks) {
        return 0xF000F0;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }

    public boolean m_107276_() {
        return !this.f_107220_;
    }
}
