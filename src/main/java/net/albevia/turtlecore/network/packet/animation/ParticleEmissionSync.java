/*
 * Carries particle emissions from a client to the server and back out to other clients. An
 * EmissionsC2S list arrives from a player and is limited to one accepted packet per player per
 * server tick through lastEmissionTickByPlayer. Each Emission is then filtered against that
 * player's position, and any that pass are rebroadcast as EmissionsS2C to the clients tracking the
 * player. Both packet records share readEmissions and writeEmissions, so the wire layout is the
 * same in each direction. The static map outlives packets and is only emptied through the clear
 * methods.
 */
package net.albevia.turtlecore.network.packet.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.client.ParticleEmissionHandler;

public final class ParticleEmissionSync {
    /**
     * Upper bound on list size, enforced when either packet is built and when a count is read from
     * a buffer; a decoded count of 5000 is rejected before anything is allocated.
     */
    public static final int MAX_EMISSIONS = 1024;
    /**
     * Squared so isValid can compare squared distances: 16 blocks gives 256, so an offset of (10,
     * 10, 5) at 225 passes while (12, 12, 0) at 288 is dropped.
     */
    private static final double MAX_DISTANCE_SQUARED = 16.0 * 16.0;
    private static final double MAX_SPEED_SQUARED = 64.0 * 64.0;
    private static final float MAX_PARTICLE_SCALE = 32.0F;
    /**
     * Server tick of the last EmissionsC2S each player sent, keyed by player UUID; entries stay
     * until a clear method removes them.
     */
    private static final Map<UUID, Integer> lastEmissionTickByPlayer = new HashMap<>();

    public record Emission(ParticleOptions particleOptions, Vec3 position, Vec3 velocity,
                           float scale) {
        public Emission {
            Objects.requireNonNull(particleOptions);
            Objects.requireNonNull(position);
            Objects.requireNonNull(velocity);
            // Runs for local construction and for buffer decoding, so a NaN or infinite component,
            // or a zero, negative or non-finite scale, makes decoding throw.
            if (!Double.isFinite(position.m_82556_())
                    || !Double.isFinite(velocity.m_82556_())
                    || !Float.isFinite(scale)
                    || scale <= 0.0F) {
                throw new IllegalArgumentException("Invalid emitter particle values");
            }
        }

        public Emission(FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so particle options, position, velocity and
            // scale are read in exactly the order write emits them.
            this(readParticleOptions(buf), readVector(buf), readVector(buf), buf.readFloat());
        }

        void write(FriendlyByteBuf buf) {
            // Registry id goes first so the reader can pick the type's deserializer before it
            // consumes the options payload.
            buf.writeRegistryId(ForgeRegistries.PARTICLE_TYPES, this.particleOptions.m_6012_());
            this.particleOptions.m_7711_(buf);
            buf.writeDouble(this.position.f_82479_);
            buf.writeDouble(this.position.f_82480_);
            buf.writeDouble(this.position.f_82481_);
            buf.writeDouble(this.velocity.f_82479_);
            buf.writeDouble(this.velocity.f_82480_);
            buf.writeDouble(this.velocity.f_82481_);
            buf.writeFloat(this.scale);
        }

        boolean isValid(Vec3 playerPosition) {
            // Range limits are not part of the constructor, so out-of-range emissions still decode
            // and are only dropped here, against the sender's position.
            return playerPosition.m_82557_(this.position) <= MAX_DISTANCE_SQUARED
                    && this.velocity.m_82556_() <= MAX_SPEED_SQUARED
                    && this.scale <= MAX_PARTICLE_SCALE;
        }

        @SuppressWarnings("unchecked")
        private static ParticleOptions readParticleOptions(FriendlyByteBuf buf) {
            // A type missing from the local registry comes back null and becomes an exception
            // instead of being passed on.
            ParticleType<?> type = buf.readRegistryId();
            if (type == null) {
                throw new IllegalArgumentException("Unknown particle");
            }
            // The wildcard type is cast so decodeParticleOptions can bind T and hand the type to
            // its own deserializer.
            return decodeParticleOptions((ParticleType<ParticleOptions>) type, buf);
        }

        private static <T extends ParticleOptions> T decodeParticleOptions(ParticleType<T> type,
                FriendlyByteBuf buf) {
            return type.m_123743_().m_6507_(type, buf);
        }

        private static Vec3 readVector(FriendlyByteBuf buf) {
            return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
    }

    public record EmissionsC2S(List<Emission> emissions) {
        public EmissionsC2S {
            // Size is checked before List.copyOf, which throws on any null element; a null list
            // fails at size().
            if (emissions.size() > MAX_EMISSIONS) {
                throw new IllegalArgumentException("Too many emitter particles");
            }
            emissions = List.copyOf(emissions);
        }

        public EmissionsC2S(FriendlyByteBuf buf) {
            this(readEmissions(buf));
        }

        public void write(FriendlyByteBuf buf) {
            writeEmissions(buf, this.emissions);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();
            if (player == null) {
                return;
            }

            // The tick is stored before the comparison, so a second packet in the same tick is
            // dropped and a packet on the next tick is accepted again.
            int gameTime = player.m_20194_().m_129921_();
            Integer previousTick = lastEmissionTickByPlayer.put(player.m_20148_(), gameTime);
            if (previousTick != null && previousTick == gameTime) {
                return;
            }

            List<Emission> validEmissions = this.emissions.stream()
                    .filter(emission -> emission.isValid(player.m_20182_()))
                    .toList();

            if (!validEmissions.isEmpty()) {
                // TRACKING_ENTITY reaches the clients tracking this player, not the sender;
                // nothing is sent when no emission passed.
                CoreNetworking.getAnimationChannel().send(
                        PacketDistributor.TRACKING_ENTITY.with(() -> player),
                        new EmissionsS2C(validEmissions));
            }
        }
    }

    public record EmissionsS2C(List<Emission> emissions) {
        public EmissionsS2C {
            if (emissions.size() > MAX_EMISSIONS) {
                throw new IllegalArgumentException("Too many emitter particles");
            }
            emissions = List.copyOf(emissions);
        }

        public EmissionsS2C(FriendlyByteBuf buf) {
            this(readEmissions(buf));
        }

        public void write(FriendlyByteBuf buf) {
            writeEmissions(buf, this.emissions);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            ParticleEmissionHandler.spawnReceivedEmissions(this.emissions);
        }
    }

    public static void clear(UUID playerId) {
        lastEmissionTickByPlayer.remove(playerId);
    }

    public static void clear() {
        lastEmissionTickByPlayer.clear();
    }

    private static List<Emission> readEmissions(FriendlyByteBuf buf) {
        // A negative count or one above MAX_EMISSIONS rejects the packet, which also bounds the
        // initial ArrayList capacity.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_EMISSIONS) {
            throw new IllegalArgumentException("Too many emitter particles");
        }
        List<Emission> emissions = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            emissions.add(new Emission(buf));
        }
        return emissions;
    }

    private static void writeEmissions(FriendlyByteBuf buf, List<Emission> emissions) {
        buf.m_130130_(emissions.size());
        emissions.forEach(emission -> emission.write(buf));
    }

}
