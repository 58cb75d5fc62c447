// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A player on the server; chat sent to it is kept in getReceivedMessages (and logged). */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // Starts at 0, 64, 0 facing 0, while the real player starts at the level's shared spawn
        // point and angle.
        super(level, new BlockPos(0, 64, 0), 0.0F, profile);
        this.server = server;
        this.f_8924_ = server;
        new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public float fallDistance;

    public MinecraftServer getServer() {
        return server;
    }

    public Vec3 getViewVector(float partialTick) {
        return m_20252_(partialTick);
    }

    /** Swimming is sprinting in water. */
    public boolean isSwimming() {
        return m_20142_() && m_20069_();
    }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void onUpdateAbilities() {
        m_6885_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    public boolean m_9232_() {
        return disconnected;
    }

    public void setDisconnected() {
        disconnected = true;
    }

    /** Moves the player to the position (into the given level if it is another one). */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != m_9236_()) {
            m_284548_().removeEntity(this);
            setLevel(level);
            level.m_7967_(this);
        }
        // relative is ignored, so every value is absolute, while the real method offsets each
        // coordinate named in the set.
        m_7678_(x, y, z, yRot, xRot);
        f_8906_.m_9953_();
        return true;
    }

    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    public void m_213846_(Component message) {
        synchronized (receivedMessages) {
            receivedMessages.add(message);
        }
        LogUtils.getLogger().info("[to {}] {}", m_7755_().getString(), message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // actionBar is ignored, so the message is kept like chat and not shown on the action bar.
        m_213846_(message);
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(server, m_284548_(), this);
    }
}
