// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** Chooses the players a server-to-client packet reaches. */
public class PacketDistributor<T> {
    /** Players within this distance of an entity track it (the default view distance of 10 chunks). */
    private static final double TRACKING_RANGE = 160.0D;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> players());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(point -> near(point.get()));
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(entity -> tracking(entity.get(), false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity -> tracking(entity.get(), true));

    private final Function<Supplier<T>, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> resolver) { this.resolver = resolver; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> resolver.apply(input)); }

    public PacketTarget noArg() { return new PacketTarget(() -> resolver.apply(() -> null)); }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> near(TargetPoint point) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player == point.excluded || player.m_9236_().m_46472_() != point.dim) continue;
            if (player.m_20275_(point.x, point.y, point.z) < point.r2) result.add(player);
        }
        return result;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player == entity) {
                if (self) result.add(player);
            } else if (player.m_9236_() == entity.m_9236_() && player.m_20275_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()) <= TRACKING_RANGE * TRACKING_RANGE) {
                result.add(player);
            }
        }
        return result;
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r * r;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) { this(null, x, y, z, r, dim); }
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        private PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        /**
         * Forge's PacketTarget sends a packet and exposes no player list; here the list is
         * resolved afresh on each call.
         */
        public List<ServerPlayer> players() { return players.get(); }
    }
}
