/*
 * Relays each player's latest pose from that player's client to the clients tracking them, and
 * keeps it per player so it can be sent again later. PoseDataC2S updates the states map at most
 * once per server tick per player and broadcasts PoseDataS2C. syncToPlayer sends a stored frame
 * straight to one player. PoseFrame defines the serialized payload.
 */
package net.albevia.turtlecore.network.packet.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.albevia.turtlecore.client.animation.RemoteAnimations;
import net.albevia.turtlecore.data.animation.PoseFrame;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;

public final class PoseSync {
    /**
     * Last accepted tick and frame per sending player's UUID; read by syncToPlayer and kept until
     * cleared.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    public record PoseDataC2S(PoseFrame poseFrame) {
        public PoseDataC2S {
            Objects.requireNonNull(poseFrame);
        }

        public PoseDataC2S(FriendlyByteBuf buf) {
            this(new PoseFrame(buf));
        }

        public void write(FriendlyByteBuf buf) {
            this.poseFrame.write(buf);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();
            if (player == null) {
                return;
            }

            int gameTime = player.m_20194_().m_129921_();
            State previous = states.get(player.m_20148_());
            // The entry is only replaced after this check, so the first frame in a tick is kept
            // and later ones in that tick are neither stored nor broadcast.
            if (previous != null && previous.serverTick() == gameTime) {
                return;
            }

            states.put(player.m_20148_(), new State(gameTime, this.poseFrame));

            CoreNetworking.getAnimationChannel().send(
                    PacketDistributor.TRACKING_ENTITY.with(() -> player),
                    new PoseDataS2C(player.m_20148_(), this.poseFrame));
        }
    }

    public record PoseDataS2C(UUID playerUUID, PoseFrame poseFrame) {
        public PoseDataS2C {
            Objects.requireNonNull(playerUUID);
            Objects.requireNonNull(poseFrame);
        }

        public PoseDataS2C(FriendlyByteBuf buf) {
            // UUID is read before the frame, matching the order in write.
            this(buf.m_130259_(), new PoseFrame(buf));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130077_(this.playerUUID);
            this.poseFrame.write(buf);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            RemoteAnimations.receivePose(this.playerUUID, this.poseFrame);
        }
    }

    public static void syncToPlayer(ServerPlayer player, UUID tracked) {
        CoreModules.requireCommonEnabled(CoreModule.ANIMATION);
        // Lets a player receive a pose that `tracked` sent earlier without waiting for the next
        // update; nothing is sent if no pose was ever accepted.
        State state = states.get(tracked);
        if (state != null) {
            CoreNetworking.sendAnimationToPlayer(
                    new PoseDataS2C(tracked, state.poseFrame()), player);
        }
    }

    public static void clear(UUID playerId) {
        states.remove(playerId);
    }

    public static void clear() {
        states.clear();
    }

    private record State(int serverTick, PoseFrame poseFrame) {
    }
}
