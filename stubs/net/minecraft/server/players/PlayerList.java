// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The online players; each one's data is loaded from and saved to world/playerdata/<uuid>.dat. */
public class PlayerList {
    private final MinecraftServer server;
    private final File playerDataFolder;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server, File playerDataFolder) {
        this.server = server;
        this.playerDataFolder = playerDataFolder;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public List<ServerPlayer> getPlayers() {
        return m_11314_();
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_7755_().getString().equalsIgnoreCase(name)) return player;
        return null;
    }

    private File dataFile(ServerPlayer player) {
        return new File(playerDataFolder, player.m_20148_() + ".dat");
    }

    public void placeNewPlayer(ServerPlayer player) {
        File file = dataFile(player);
        if (file.isFile()) {
            try {
                player.m_20258_(NbtIo.readCompressed(file));
            } catch (IOException e) {
                LogUtils.getLogger().warn("Failed to load player data for {}", player.m_7755_().getString(), e);
            }
        }
        player.m_284548_().m_7967_(player);
        players.add(player);
        // Minecraft also sends a joined message to every player; here the join is only logged.
        LogUtils.getLogger().info("{} joined the game", player.m_7755_().getString());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void save(ServerPlayer player) {
        playerDataFolder.mkdirs();
        try {
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), dataFile(player));
        } catch (IOException e) {
            LogUtils.getLogger().warn("Failed to save player data for {}", player.m_7755_().getString(), e);
        }
    }

    /**
     * A dead player respawns as the client asks: a new ServerPlayer with the same UUID and name at
     * the world spawn replaces it (the client follows it), Clone (wasDeath) then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        players.remove(dead);
        dead.m_284548_().removeEntity(dead);
        dead.m_142687_(Entity.RemovalReason.DISCARDED);
        // No bed or respawn point of the dead player is consulted here, while Minecraft's respawn
        // places the player there when one is set.
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(dead.m_20148_(), dead.m_7755_().getString()));
        net.minecraftforge.network.ClientConnection.respawn(dead, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, dead, true));
        player.m_284548_().m_7967_(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.m_284548_().removeEntity(player);
        players.remove(player);
        player.setDisconnected();
        LogUtils.getLogger().info("{} left the game", player.m_7755_().getString());
    }
}
