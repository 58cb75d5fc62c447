/*
 * Network packets for attack animation timelines. RequestC2S asks the server to start an
 * AttackTimeline for a binding id and hand. PlayS2C carries up to two animation clips,
 * first-person and third-person, as JSON text from AnimationProcessor.RESOLVED_CODEC. ImpactS2C
 * carries an impact position with particle and rumble data for AnimationEmitterHandler. The
 * records check their fields in canonical constructors that their buffer constructors also call,
 * while PlayS2C bounds its strings on read and parses them only when handled.
 */
package net.albevia.turtlecore.network.packet.animation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.combat.animation.AttackTimeline;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.network.client.ClientPacketHandler;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;

import org.jetbrains.annotations.Nullable;

public final class TimelineSync {
    /**
     * Character cap of 262144 per clip's JSON, used when encoding and as the read limit.
     */
    private static final int MAX_CLIP_JSON_LENGTH = 256 * 1024;
    /**
     * Checked against both the record's list and the count read from a buffer.
     */
    private static final int MAX_IMPACT_PARTICLES = 1024;

    public record RequestC2S(String bindingId, InteractionHand hand) {
        public RequestC2S {
            Objects.requireNonNull(bindingId, "bindingId");
            Objects.requireNonNull(hand, "hand");
            // The 256 limit matches the string cap used by write and the buffer constructor.
            if (bindingId.isBlank() || bindingId.length() > 256) {
                throw new IllegalArgumentException("Invalid animation binding id");
            }
            // The return value is unused; the call runs whenever a request is decoded or built.
            AnimationProcessor.getAnimationId(bindingId);
        }

        public RequestC2S(FriendlyByteBuf buf) {
            this(buf.m_130136_(256), buf.m_130066_(InteractionHand.class));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(this.bindingId, 256);
            buf.m_130068_(this.hand);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();
            // Requests without a sending player are ignored.
            if (player != null) {
                AttackTimeline.start(player, this.bindingId, this.hand);
            }
        }
    }

    public static final class PlayS2C {
        private final UUID playerUUID;
        @Nullable private final String firstPersonJson;
        @Nullable private final String thirdPersonJson;

        public PlayS2C(UUID playerUUID,
                       @Nullable AnimationClip firstPerson,
                       @Nullable AnimationClip thirdPerson) {
            this.playerUUID = Objects.requireNonNull(playerUUID);
            // Encoding happens here, so an unencodable or oversized clip throws when the packet is
            // built rather than when it is written.
            this.firstPersonJson = encodeClip(firstPerson);
            this.thirdPersonJson = encodeClip(thirdPerson);
        }

        /**
         * Only bounded reading happens here; malformed JSON surfaces later in handle as an
         * IllegalArgumentException.
         */
        public PlayS2C(FriendlyByteBuf buf) {
            this.playerUUID = buf.m_130259_();
            this.firstPersonJson = readJson(buf);
            this.thirdPersonJson = readJson(buf);
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130077_(this.playerUUID);
            writeJson(buf, this.firstPersonJson);
            writeJson(buf, this.thirdPersonJson);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            // Either clip can be null when the sender passed none.
            ClientPacketHandler.playAnimationTimeline(
                    this.playerUUID,
                    decodeClip(this.firstPersonJson),
                    decodeClip(this.thirdPersonJson));
        }

        @Nullable
        private static String readJson(FriendlyByteBuf buf) {
            // A boolean presence flag comes before each string; false yields null and reads
            // nothing more.
            return buf.readBoolean() ? buf.m_130136_(MAX_CLIP_JSON_LENGTH) : null;
        }

        @Nullable
        private static String encodeClip(@Nullable AnimationClip clip) {
            if (clip == null) {
                return null;
            }
            String json;
            try {
                // An IOException from the codec is rethrown as IllegalArgumentException with the
                // cause kept.
                json = AnimationProcessor.RESOLVED_CODEC.writeText(clip);
            } catch (IOException error) {
                throw new IllegalArgumentException("Invalid timeline animation: " + error.getMessage(), error);
            }
            // The limit applies to the encoded text, so it can only be checked after encoding.
            if (json.length() > MAX_CLIP_JSON_LENGTH) {
                throw new IllegalArgumentException("Timeline animation exceeds " + MAX_CLIP_JSON_LENGTH + " characters");
            }
            return json;
        }

        @Nullable
        private static AnimationClip decodeClip(@Nullable String json) {
            if (json == null) {
                return null;
            }
            try {
                return AnimationProcessor.RESOLVED_CODEC.readText(json);
            } catch (IOException error) {
                throw new IllegalArgumentException("Invalid timeline animation: " + error.getMessage(), error);
            }
        }

        private static void writeJson(FriendlyByteBuf buf, @Nullable String json) {
            // The flag is written even for null so the reader stays aligned with the next field.
            buf.writeBoolean(json != null);
            if (json != null) {
                buf.m_130072_(json, MAX_CLIP_JSON_LENGTH);
            }
        }
    }

    public record ImpactS2C(int attackerEntityId,
                            double xPosition,
                            double yPosition,
                            double zPosition,
                            List<AnimationClip.ImpactParticle> impactParticles,
                            @Nullable AnimationClip.Rumble rumble) {
        public ImpactS2C {
            // Rejects NaN or infinite coordinates for local and decoded packets alike.
            if (!Double.isFinite(xPosition) || !Double.isFinite(yPosition) || !Double.isFinite(zPosition)) {
                throw new IllegalArgumentException("Non-finite impact position");
            }
            if (impactParticles.size() > MAX_IMPACT_PARTICLES) {
                throw new IllegalArgumentException("Too many impact particles");
            }
            // Each particle needs a non-null id of at most 256 characters, the same cap used on
            // the wire; the record keeps the results of copy(0), not the caller's instances, in a
            // list from toList() that cannot be modified.
            impactParticles = impactParticles.stream()
                    .map(impactParticle -> {
                        if (impactParticle.getParticle() == null || impactParticle.getParticle().length() > 256) {
                            throw new IllegalArgumentException("Invalid impact particle id");
                        }
                        return impactParticle.copy(0);
                    })
                    .toList();
            // Rumble is optional; when present it is also replaced by its copy(0).
            rumble = rumble == null ? null : rumble.copy(0);
        }

        public ImpactS2C(FriendlyByteBuf buf) {
            // Reads follow write's order: attacker id, position, particle list, then a presence
            // flag with rumble strength and duration; left-to-right argument evaluation keeps them
            // in sequence.
            this(buf.m_130242_(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    readImpactParticles(buf),
                    buf.readBoolean()
                            ? new AnimationClip.Rumble(0, buf.readFloat(), buf.m_130242_())
                            : null);
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(this.attackerEntityId);
            buf.writeDouble(this.xPosition);
            buf.writeDouble(this.yPosition);
            buf.writeDouble(this.zPosition);
            // For each particle: id string, count, then eight floats as offset x, y, z, spread,
            // size, speed x, y, z; readImpactParticles consumes them in that order.
            buf.m_130130_(this.impactParticles.size());
            for (AnimationClip.ImpactParticle impactParticle : this.impactParticles) {
                buf.m_130072_(impactParticle.getParticle(), 256);
                buf.m_130130_(impactParticle.getCount());
                buf.writeFloat(impactParticle.getXOffset());
                buf.writeFloat(impactParticle.getYOffset());
                buf.writeFloat(impactParticle.getZOffset());
                buf.writeFloat(impactParticle.getSpread());
                buf.writeFloat(impactParticle.getSize());
                buf.writeFloat(impactParticle.getSpeedX());
                buf.writeFloat(impactParticle.getSpeedY());
                buf.writeFloat(impactParticle.getSpeedZ());
            }
            // Presence flag, then strength as a float and duration ticks as a variable-length int.
            buf.writeBoolean(this.rumble != null);
            if (this.rumble != null) {
                buf.writeFloat(this.rumble.getStrength());
                buf.m_130130_(this.rumble.getDurationTicks());
            }
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            AnimationEmitterHandler.playImpact(
                    this.attackerEntityId,
                    this.xPosition,
                    this.yPosition,
                    this.zPosition,
                    this.impactParticles,
                    this.rumble);
        }

        private static List<AnimationClip.ImpactParticle> readImpactParticles(FriendlyByteBuf buf) {
            int count = buf.m_130242_();
            // Negative or oversized counts fail before allocation, so 2000 is rejected while 1024
            // is read.
            if (count < 0 || count > MAX_IMPACT_PARTICLES) {
                throw new IllegalArgumentException("Too many impact particles");
            }
            List<AnimationClip.ImpactParticle> impactParticles = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Only the id comes before the numeric fields, so the particle is built from 0 and
                // its id, then filled in through setters.
                AnimationClip.ImpactParticle impactParticle = new AnimationClip.ImpactParticle(
                        0,
                        buf.m_130136_(256));
                impactParticle.setCount(buf.m_130242_());
                impactParticle.setXOffset(buf.readFloat());
                impactParticle.setYOffset(buf.readFloat());
                impactParticle.setZOffset(buf.readFloat());
                impactParticle.setSpread(buf.readFloat());
                impactParticle.setSize(buf.readFloat());
                impactParticle.setSpeedX(buf.readFloat());
                impactParticle.setSpeedY(buf.readFloat());
                impactParticle.setSpeedZ(buf.readFloat());
                impactParticles.add(impactParticle);
            }
            return impactParticles;
        }

        @Nullable
        public AnimationClip.Rumble rumble() {
            return this.rumble;
        }
    }

}
