/*
 * A short-lived spark drawn as a stretched quad that faces the camera and is rolled so its long
 * side follows the spark's motion on screen. The constructor scales up the incoming velocity and
 * gives each spark its own size, shape, fade point and tint. m_5989_ handles the per-tick fade and
 * horizontal damping. m_5744_ builds the quad from m_5902_, which shrinks with age, and from
 * getRollRadians. getRollRadians writes f_107231_ and f_107204_, and m_5989_ copies one into the
 * other every tick, so a spark that stops moving keeps its last roll.
 */
package net.albevia.turtlecore.particle.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class MetalSparkParticle extends TextureSheetParticle {
    /**
     * Squared length below which a motion vector, or its projection onto the screen, counts as
     * zero. getRollRadians checks it twice so atan2 never gets a near-zero direction.
     */
    private static final float DIRECTION_EPSILON_SQUARED = 1.0e-6F;

    /**
     * Multiplies the size from m_5902_ to give half the quad's extent across the motion;
     * halfLengthScale gives half its extent along the motion.
     */
    private final float halfWidthScale;
    private final float halfLengthScale;
    /**
     * Fraction of f_107225_ at which the alpha passed to m_107271_ starts dropping from 0.95.
     */
    private final float fadeStartProgress;

    protected MetalSparkParticle(ClientLevel clientLevel,
                                 double xPosition,
                                 double yPosition,
                                 double zPosition,
                                 SpriteSet spriteSet,
                                 double xSpeed,
                                 double ySpeed,
                                 double zSpeed) {
        super(clientLevel, xPosition, yPosition, zPosition, xSpeed, ySpeed, zSpeed);
        this.f_107219_ = true;
        this.f_107226_ = 1.05F;
        this.f_172258_ = 0.985F;
        this.f_107225_ = 20 + this.f_107223_.m_188503_(21);

        this.f_107663_ = 0.09F + this.f_107223_.m_188501_() * 0.04F;
        this.halfWidthScale = 0.28F + this.f_107223_.m_188501_() * 0.07F;
        // The length scale steps in multiples of 0.42 above 0.78, while the width scale varies
        // smoothly. With a width of 0.3 and the smallest length, a spark is 2.6 times as long as
        // it is wide.
        this.halfLengthScale = 0.78F + this.f_107223_.m_188503_(3) * 0.42F;
        this.fadeStartProgress = 0.75F + this.f_107223_.m_188501_() * 0.15F;

        this.m_107271_(0.95F);
        this.m_107253_(1.0F, 0.82F + this.f_107223_.m_188501_() * 0.12F, 0.45F + this.f_107223_.m_188501_() * 0.15F);
        // Horizontal velocity grows by 2.35 and vertical by 1.85, plus a 0.14 lift. An input of
        // (0.1, 0, 0) becomes (0.235, 0.14, 0).
        this.f_107215_ *= 2.35D;
        this.f_107216_ = this.f_107216_ * 1.85D + 0.14D;
        this.f_107217_ *= 2.35D;
        this.m_108335_(spriteSet);
    }

    @Override
    public void m_5989_() {
        // Copying f_107231_ into f_107204_ before the base tick makes both ends of the fallback
        // blend in getRollRadians equal, so the roll holds steady when there is no direction to
        // follow.
        this.f_107204_ = this.f_107231_;
        super.m_5989_();

        if (this.f_107220_) {
            return;
        }

        // Once lifeProgress passes fadeStartProgress, alpha falls along a square curve. With a
        // start of 0.8 and a progress of 0.9, fadeProgress is 0.5 and alpha is 0.5, so 0.95 × 0.25
        // = 0.2375 is passed on.
        float lifeProgress = (float) this.f_107224_ / (float) this.f_107225_;
        if (lifeProgress < this.fadeStartProgress) {
            this.m_107271_(0.95F);
        } else {
            float fadeProgress = (lifeProgress - this.fadeStartProgress) / (1.0F - this.fadeStartProgress);
            float alpha = 1.0F - Mth.m_14036_(fadeProgress, 0.0F, 1.0F);
            this.m_107271_(0.95F * alpha * alpha);
        }

        // While f_107218_ is set, horizontal speed loses 18% per tick and is snapped to zero below
        // a 0.01 combined magnitude, so it never creeps on forever. From this damping alone, an x
        // speed of 0.1 drops to about 0.0092 after 12 ticks and is then zeroed.
        if (this.f_107218_) {
            this.f_107215_ *= 0.82D;
            this.f_107217_ *= 0.82D;
            if (Math.abs(this.f_107215_) + Math.abs(this.f_107217_) < 0.01D) {
                this.f_107215_ = 0.0D;
                this.f_107217_ = 0.0D;
            }
        }
    }

    @Override
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        Vec3 cameraPosition = camera.m_90583_();
        // Positions are blended between the previous and current tick by partialTicks, then made
        // relative to the camera, so the corners are built in camera-relative space.
        float renderX = (float)(Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPosition.m_7096_());
        float renderY = (float)(Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPosition.m_7098_());
        float renderZ = (float)(Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPosition.m_7094_());
        // The camera rotation is copied before rotateZ so the camera's own quaternion is not
        // changed. The roll then turns the quad within the camera-facing plane.
        Quaternionf rotation = new Quaternionf(camera.m_253121_());
        rotation.rotateZ(getRollRadians(camera, partialTicks));

        // Both half extents come from the same m_5902_ size, so the shrink keeps the spark's
        // width-to-length ratio.
        float halfWidth = this.m_5902_(partialTicks) * this.halfWidthScale;
        float halfLength = this.m_5902_(partialTicks) * this.halfLengthScale;
        // The vertices are emitted below in this order, each with a fixed UV corner. Local Y is
        // the long axis, which the roll in getRollRadians relies on.
        Vector3f[] corners = new Vector3f[] {
                new Vector3f(-halfWidth, -halfLength, 0.0F),
                new Vector3f(-halfWidth, halfLength, 0.0F),
                new Vector3f(halfWidth, halfLength, 0.0F),
                new Vector3f(halfWidth, -halfLength, 0.0F)
        };

        for (Vector3f corner : corners) {
            corner.rotate(rotation);
            corner.add(renderX, renderY, renderZ);
        }

        float u0 = this.m_5970_();
        float u1 = this.m_5952_();
        float v0 = this.m_5951_();
        float v1 = this.m_5950_();
        // m_6355_ returns a constant, so every vertex gets the same packedLight whatever the
        // surroundings.
        int packedLight = this.m_6355_(partialTicks);

        vertexConsumer.m_5483_(corners[0].x(), corners[0].y(), corners[0].z())
                .m_7421_(u1, v1).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(packedLight).m_5752_();
        vertexConsumer.m_5483_(corners[1].x(), corners[1].y(), corners[1].z())
                .m_7421_(u1, v0).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(packedLight).m_5752_();
        vertexConsumer.m_5483_(corners[2].x(), corners[2].y(), corners[2].z())
                .m_7421_(u0, v0).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(packedLight).m_5752_();
        vertexConsumer.m_5483_(corners[3].x(), corners[3].y(), corners[3].z())
                .m_7421_(u0, v1).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(packedLight).m_5752_();
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Clamping keeps a partialTicks overshoot past the lifetime from shrinking the spark
        // further. With f_107663_ at 0.1, the size is 0.1 at birth, 0.0675 halfway and 0.035 at
        // the end.
        float lifeProgress = Mth.m_14036_(((float) this.f_107224_ + partialTicks) / (float) this.f_107225_, 0.0F, 1.0F);
        float shrink = 1.0F - lifeProgress * 0.65F;
        return this.f_107663_ * shrink;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 15_728_880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    // Turns the quad so its long side follows the motion as seen on screen
    private float getRollRadians(Camera camera, float partialTicks) {
        // Blends the last tick's displacement with the current velocity fields by partialTicks, so
        // the direction changes smoothly between ticks.
        Vector3f motion = new Vector3f(
                (float) Mth.m_14139_(partialTicks, this.f_107212_ - this.f_107209_, this.f_107215_),
                (float) Mth.m_14139_(partialTicks, this.f_107213_ - this.f_107210_, this.f_107216_),
                (float) Mth.m_14139_(partialTicks, this.f_107214_ - this.f_107211_, this.f_107217_)
        );

        // A nearly stationary spark has no direction, so the stored roll is kept.
        if (motion.lengthSquared() < DIRECTION_EPSILON_SQUARED) {
            return Mth.m_14179_(partialTicks, this.f_107204_, this.f_107231_);
        }

        // Projecting the motion onto the camera's right and up axes gives its direction on screen.
        Quaternionf cameraRotation = camera.m_253121_();
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        float projectedRight = motion.dot(right);
        float projectedUp = motion.dot(up);

        // Motion straight toward or away from the camera projects to almost nothing on screen, so
        // the stored roll is kept here too.
        if (projectedRight * projectedRight + projectedUp * projectedUp < DIRECTION_EPSILON_SQUARED) {
            return Mth.m_14179_(partialTicks, this.f_107204_, this.f_107231_);
        }

        // atan2 measures the screen direction from the right axis, and subtracting π/2 lines up
        // local Y with it. Motion straight to the right gives atan2 = 0 and a roll of −π/2, which
        // turns local Y onto the right axis.
        float targetRollRadians = (float) Math.atan2(projectedUp, projectedRight) - 1.5707964F;
        // Storing the angle in both fields lets the stationary fallbacks and the copy in m_5989_
        // keep this roll.
        this.f_107231_ = targetRollRadians;
        this.f_107204_ = targetRollRadians;
        return targetRollRadians;
    }

    /**
     * Builds a MetalSparkParticle for each spawn request, passing the request's position and speed
     * through unchanged; every spark shares the one sprite set given at construction.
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
            return new MetalSparkParticle(clientLevel, xPosition, yPosition, zPosition, this.spriteSet, xSpeed, ySpeed, zSpeed);
        }
    }
}
