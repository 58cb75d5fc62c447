/*
 * Declares particle creation from ParticleOptions, a position and a velocity, together with a map
 * of sprite sets keyed by ResourceLocation.
 */
package net.albevia.turtlecore.api;

import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IParticleEngineAccessor {
    /**
     * Callers must handle a null particle, since the annotation allows this method to return one.
     */
    @Nullable
    Particle createCoreParticle(ParticleOptions type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

    Map<ResourceLocation, SpriteSet> getSpriteSets();
}
