// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * The client's level. Joined in-process to a server level, it sees that level's blocks, game time
 * and entities (by the same ids and UUIDs), with its own client-side entities (the local player)
 * standing in for the server's ones of the same id, and a RemotePlayer for each other player.
 */
public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final Level serverLevel;
    private final Map<Integer, RemotePlayer> remotePlayers = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
        this.serverLevel = null;
    }

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), serverLevel.m_9598_(), true);
        this.serverLevel = serverLevel;
    }

    @Override
    public List<Entity> allEntities() {
        List<Entity> own = super.allEntities();
        if (serverLevel == null) return own;
        Set<Integer> ids = new HashSet<>();
        for (Entity entity : own) ids.add(entity.m_19879_());
        List<Entity> all = new ArrayList<>(own);
        for (Entity entity : serverLevel.allEntities()) if (!ids.contains(entity.m_19879_())) all.add(seen(entity));
        return all;
    }

    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        return own != null || serverLevel == null ? own : seen(serverLevel.m_6815_(id));
    }

    /** A server entity as this client sees it: another player is its RemotePlayer, which takes each server tick's state. */
    private Entity seen(Entity entity) {
        if (!(entity instanceof Player player)) return entity;
        RemotePlayer remote = remotePlayers.get(player.m_19879_());
        if (remote == null) {
            remote = new RemotePlayer(this, new GameProfile(player.m_20148_(), player.m_7755_().getString()));
            remote.m_20234_(player.m_19879_());
            remote.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            remotePlayers.put(player.m_19879_(), remote);
        } else if (remote.f_19797_ == player.f_19797_) {
            return remote;
        }
        remote.copyFrom(player);
        return remote;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return serverLevel == null ? super.m_8055_(pos) : serverLevel.m_8055_(pos);
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return serverLevel == null ? super.m_45517_(layer, pos) : serverLevel.m_45517_(layer, pos);
    }

    @Override
    public long m_46467_() {
        return serverLevel == null ? super.m_46467_() : serverLevel.m_46467_();
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    /** The chunks the client holds, in the order they loaded. */
    public final Map<ChunkPos, LevelChunk> loadedChunks = new LinkedHashMap<>();

    /**
     * The client holds the chunks within the radius (in chunks) of the centre chunk, as the server
     * sends them: each one that goes out of range unloads (ChunkEvent.Unload), each one that comes in
     * loads (ChunkEvent.Load). A negative radius unloads them all.
     */
    public void updateChunks(int centerX, int centerZ, int radius) {
        for (LevelChunk chunk : List.copyOf(loadedChunks.values())) {
            ChunkPos pos = chunk.m_7697_();
            if (Math.max(Math.abs(pos.f_45578_ - centerX), Math.abs(pos.f_45579_ - centerZ)) <= radius) continue;
            loadedChunks.remove(pos);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        }
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (loadedChunks.containsKey(new ChunkPos(x, z))) continue;
                LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
                loadedChunks.put(chunk.m_7697_(), chunk);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
            }
        }
    }

    /** Sounds played on this client, in order (the sound engine itself is not run). */
    public final List<PlayedSound> playedSounds = new ArrayList<>();

    public record PlayedSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        playedSounds.add(new PlayedSound(x, y, z, sound, source, volume, pitch));
    }

    /** A particle added on the client goes to the client's particle engine. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }
}
