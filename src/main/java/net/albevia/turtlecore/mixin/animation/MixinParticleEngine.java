/*
 * Gives IParticleEngineAccessor access to ParticleEngine internals: an accessor for the spriteSets
 * map and an invoker that calls makeParticle.
 */
package net.albevia.turtlecore.mixin.animation;

import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.api.IParticleEngineAccessor;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ParticleEngine.class)
public abstract class MixinParticleEngine implements IParticleEngineAccessor {

    /**
     * This returns the engine's map field itself, so any change made through it changes the
     * engine's map.
     */
    @Override
    @Accessor("spriteSets")
    public abstract Map<ResourceLocation, SpriteSet> getSpriteSets();

    @Override
    @Invoker("makeParticle")
    @Nullable
    public abstract Particle createCoreParticle(ParticleOptions particleOptions, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);
}
