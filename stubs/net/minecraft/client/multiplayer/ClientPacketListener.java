// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.ClientCommandSourceStack;
import net.minecraftforge.network.ClientConnection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;

/** The client's side of the connection: the tab list (PlayerInfo by UUID), typed commands and the game's packets. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    /**
     * A command typed on the client (leading '/' optional): the client commands (Forge's
     * RegisterClientCommandsEvent) run it when they can parse it; otherwise it goes to the server
     * as the connected player's command, run on the server thread.
     */
    public void sendCommand(String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            clientCommands.execute(input, new ClientCommandSourceStack(minecraft.f_91074_));
            return;
        } catch (CommandSyntaxException e) {
            // not a client command: the server parses it
        }
        ServerPlayer player = ClientConnection.player();
        if (player == null) throw new IllegalStateException("Not connected to a server");
        player.server.execute(() -> player.server.m_129892_().m_230957_(player.m_20203_(), input));
    }

    /** A chat message: the server logs it and sends "<name> message" to every player. */
    public void sendChat(String message) {
        ServerPlayer player = ClientConnection.player();
        if (player == null) throw new IllegalStateException("Not connected to a server");
        Component line = Component.m_237113_("<" + player.m_7755_().getString() + "> " + message);
        player.server.execute(() -> {
            player.server.m_213846_(line);
            player.server.m_6846_().m_11314_().forEach(online -> online.m_213846_(line));
        });
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.m_105312_().getId(), info);
    }

    public void removePlayerInfo(UUID id) {
        playerInfoMap.remove(id);
    }

    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    public Collection<PlayerInfo> m_105142_() {
        return Collections.unmodifiableCollection(playerInfoMap.values());
    }

    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
    }

    /**
     * Count 0 adds one particle moving at the speed times the spread; otherwise count particles,
     * each placed and moving at random (Gaussian) within the spread and the speed.
     */
    @Override
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (packet.getCount() == 0) {
            double speed = packet.getMaxSpeed();
            level.m_7106_(packet.getParticle(), packet.getX(), packet.getY(), packet.getZ(),
                    speed * packet.getXDist(), speed * packet.getYDist(), speed * packet.getZDist());
            return;
        }
        RandomSource random = level.m_213780_();
        for (int i = 0; i < packet.getCount(); i++) {
            level.m_7106_(packet.getParticle(), packet.getX() + random.m_188583_() * packet.getXDist(),
                    packet.getY() + random.m_188583_() * packet.getYDist(), packet.getZ() + random.m_188583_() * packet.getZDist(),
                    random.m_188583_() * packet.getMaxSpeed(), random.m_188583_() * packet.getMaxSpeed(), random.m_188583_() * packet.getMaxSpeed());
        }
    }
}
