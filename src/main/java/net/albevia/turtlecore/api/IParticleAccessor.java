package net.albevia.turtlecore.api;

/**
 * Reads a particle's position, colour and roll, current and previous tick, and turns its block
 * collision off. Implemented on Particle by MixinParticle.
 */
public interface IParticleAccessor {
    void setHasPhysics(boolean hasPhysics);

    double getX();

    double getY();

    double getZ();

    double getPreviousX();

    double getPreviousY();

    double getPreviousZ();

    float getRed();

    float getGreen();

    float getBlue();

    float getAlpha();

    float getRoll();

    float getPreviousRoll();
}
