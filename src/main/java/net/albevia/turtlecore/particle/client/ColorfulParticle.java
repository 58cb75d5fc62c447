/*
 * A client particle tinted from the int that ColorfulParticleOptions carries. It keeps the spawn
 * speeds it is given, lives a fixed 20 ticks, and has its f_107663_ cut to 85%. Provider forwards
 * every speed and the options' colour to the constructor, along with the shared sprite set.
 */
package net.albevia.turtlecore.particle.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.particle.ColorfulParticleOptions;

public class ColorfulParticle extends StatusParticle {
    private static final int DURATION_TICKS = 20;

    private ColorfulParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites,
                             double xSpeed, double ySpeed, double zSpeed, int colorRgb) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        // Passes m_172260_ the same three speeds again, once the superclass constructor has
        // returned.
        this.m_172260_(xSpeed, ySpeed, zSpeed);
        this.f_107663_ *= 0.85F;
        this.f_107225_ = 20;

        this.updateSprite();

        // Vec3.m_82501_ turns the int into a Vec3, and its x, y and z components go to m_107253_
        // in that order.
        Vec3 rgb = Vec3.m_82501_(colorRgb);
        this.m_107253_((float)rgb.f_82479_, (float)rgb.f_82480_, (float)rgb.f_82481_);
    }

    public static class Provider implements ParticleProvider<ColorfulParticleOptions> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(ColorfulParticleOptions particleOptions, ClientLevel level,
                                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new ColorfulParticle(level, x, y, z, this.spriteSet, xSpeed, ySpeed, zSpeed, particleOptions.colorRgb());
        }
    }
}
