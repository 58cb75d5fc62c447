// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType f_107429_ = new ParticleRenderType() {};
    ParticleRenderType f_107430_ = new ParticleRenderType() {};
    ParticleRenderType f_107431_ = new ParticleRenderType() {};
    ParticleRenderType f_107432_ = new ParticleRenderType() {};
    ParticleRenderType f_107434_ = new ParticleRenderType() {};
}
