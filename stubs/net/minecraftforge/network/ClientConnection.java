// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import java.util.concurrent.Executor;

/**
 * The in-process client's link to the server: the ServerPlayer it plays as (none until a client
 * joins) and the executor of the client's main thread. Packets for that player reach the client;
 * packets for any other player are encoded and go nowhere, as no client is behind them. Joining and
 * leaving also join and leave the client (Minecraft) where one runs; the player's game connection
 * then hands the game's own packets to the client's ClientPacketListener.
 */
public final class ClientConnection {
    private static volatile ServerPlayer player;
    private static volatile Executor clientThread = Runnable::run;

    private ClientConnection() {}

    public static void join(ServerPlayer serverPlayer, Executor clientMainThread) {
        player = serverPlayer;
        clientThread = clientMainThread;
        if (Minecraft.m_91087_() == null) return;
        Minecraft.m_91087_().joinServer(serverPlayer);
        serverPlayer.f_8906_.setClientListener(Minecraft.m_91087_().m_91403_());
    }

    public static void leave() {
        if (Minecraft.m_91087_() != null) Minecraft.m_91087_().leaveServer();
        player = null;
    }

    /** The server respawned a player: if the client plays as it, the client follows the new one. */
    public static void respawn(ServerPlayer dead, ServerPlayer serverPlayer) {
        if (player != dead) return;
        player = serverPlayer;
        if (Minecraft.m_91087_() == null) return;
        Minecraft.m_91087_().respawnPlayer(serverPlayer);
        serverPlayer.f_8906_.setClientListener(Minecraft.m_91087_().m_91403_());
    }

    public static ServerPlayer player() { return player; }

    public static Executor clientThread() { return clientThread; }
}
