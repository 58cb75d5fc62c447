/*
 * Exposes fields of Particle through IParticleAccessor. Mixin generates each abstract @Accessor as
 * a getter or setter on the named field, so code holding a Particle can cast it to the interface.
 * Both the current values and the previous ones (xo, yo, zo, oRoll) are readable, along with the
 * color channels and alpha.
 */
package net.albevia.turtlecore.mixin.animation;

import net.minecraft.client.particle.Particle;
import net.albevia.turtlecore.api.IParticleAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public abstract class MixinParticle implements IParticleAccessor {
    /**
     * A void return with one argument makes Mixin generate a setter for hasPhysics rather than a
     * getter.
     */
    @Override
    @Accessor("hasPhysics")
    public abstract void setHasPhysics(boolean hasPhysics);

    @Override
    @Accessor("x")
    public abstract double getX();

    @Override
    @Accessor("y")
    public abstract double getY();

    @Override
    @Accessor("z")
    public abstract double getZ();

    /**
     * xo, yo and zo are exposed separately from x, y and z, so callers can read both positions.
     */
    @Override
    @Accessor("xo")
    public abstract double getPreviousX();

    @Override
    @Accessor("yo")
    public abstract double getPreviousY();

    @Override
    @Accessor("zo")
    public abstract double getPreviousZ();

    @Override
    @Accessor("rCol")
    public abstract float getRed();

    @Override
    @Accessor("gCol")
    public abstract float getGreen();

    @Override
    @Accessor("bCol")
    public abstract float getBlue();

    @Override
    @Accessor("alpha")
    public abstract float getAlpha();

    @Override
    @Accessor("roll")
    public abstract float getRoll();

    @Override
    @Accessor("oRoll")
    public abstract float getPreviousRoll();
}
