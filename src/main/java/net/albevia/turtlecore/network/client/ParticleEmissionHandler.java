/*
 * Batches particle emissions made on this client, sends them to the server as one packet, and
 * spawns lists of emissions received from the server. queueEmission adds to a shared static list
 * capped at ParticleEmissionSync.MAX_EMISSIONS. Emissions leave only when sendPendingEmissions
 * runs, which sends the batch and empties the list; clearPendingEmissions empties it without
 * sending. Every entry point except clearPendingEmissions checks the ANIMATION module first.
 */
package net.albevia.turtlecore.network.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.animation.ParticleEmissionSync;

public final class ParticleEmissionHandler {
    /**
     * Holds emissions between sends. Its size never exceeds MAX_EMISSIONS, because queueEmission
     * stops adding once it is full.
     */
    private static final List<ParticleEmissionSync.Emission> pendingEmissions = new ArrayList<>();

    public static void queueEmission(ParticleOptions particleOptions, Vec3 position, Vec3 velocity, float scale) {
        if (!CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            return;
        }
        // Once the cap is reached, new emissions are dropped and older ones are kept.
        if (pendingEmissions.size() < ParticleEmissionSync.MAX_EMISSIONS) {
            pendingEmissions.add(new ParticleEmissionSync.Emission(particleOptions, position, velocity, scale));
        }
    }

    public static void sendPendingEmissions() {
        // With the module off, the batch is discarded, not held, so turning the module back on
        // does not send stale emissions.
        if (!CoreModules.isCommonEnabled(CoreModule.ANIMATION)) {
            pendingEmissions.clear();
            return;
        }
        if (pendingEmissions.isEmpty()) {
            return;
        }
        CoreNetworking.sendAnimationToServer(new ParticleEmissionSync.EmissionsC2S(pendingEmissions));
        pendingEmissions.clear();
    }

    public static void clearPendingEmissions() {
        pendingEmissions.clear();
    }

    public static void spawnReceivedEmissions(List<ParticleEmissionSync.Emission> emissions) {
        // This fails through requireEnabled, where the send path returns quietly.
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        for (ParticleEmissionSync.Emission em : emissions) {
            Vec3 pos = em.position();
            Vec3 vel = em.velocity();
            Particle particle = minecraft.f_91061_.m_107370_(
                    em.particleOptions(),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    vel.f_82479_, vel.f_82480_, vel.f_82481_
            );
            // A null from the particle engine is skipped, so scale is applied only to particles
            // that were actually created.
            if (particle != null) {
                particle.m_6569_(em.scale());
            }
        }
    }
}
