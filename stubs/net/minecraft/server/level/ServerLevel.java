// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final java.util.Map<Entity, java.util.Set<ServerPlayer>> seenBy = new java.util.HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        dataFolder.mkdirs();
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity entity : allEntities()) if (entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    /** The particle packet goes to each player of this level within 32 blocks; returns how many got it. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : m_6907_()) if (m_8624_(player, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }

    /** The particle packet goes to the player if it is in this level within 32 blocks (512 when forced). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
                                                       double z, int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512.0 : 32.0;
        if (player.m_9236_() != this || player.m_20275_(x, y, z) >= range * range) return false;
        player.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(particle, force, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count));
        return true;
    }

    /**
     * One game tick: every entity in the level (players too) ticks; then each player that came
     * within tracking range of an entity (PacketDistributor's rule) starts tracking it
     * (PlayerEvent.StartTracking), and one out of range stops, so it starts again on coming back.
     */
    public void tick() {
        tickEntities();
        List<Entity> entities = allEntities();
        seenBy.keySet().retainAll(new java.util.HashSet<>(entities));
        for (Entity entity : entities) {
            List<ServerPlayer> near = net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> entity).players();
            java.util.Set<ServerPlayer> seen = seenBy.computeIfAbsent(entity, e -> new java.util.HashSet<>());
            seen.retainAll(near);
            for (ServerPlayer player : near) {
                if (seen.add(player)) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
            }
        }
    }
}
