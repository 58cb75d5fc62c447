/*
 * Registers and sends TurtleCore's packets on two Forge SimpleChannels, one general and one for
 * animation. register must run once before any send goes out, because isEnabled reports false
 * until it has. register assigns ids in call order, using nextId, which it resets for each
 * channel. getCorePacketModule maps each packet class to its module, and both registration and
 * every send helper consult it. Particles sent with sendToNear are collected per entity in
 * pendingParticles, and flushParticles later sends them as ParticleBatchS2C packets.
 */
package net.albevia.turtlecore.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.packet.animation.ParticleEmissionSync;
import net.albevia.turtlecore.network.packet.animation.PoseSync;
import net.albevia.turtlecore.network.packet.animation.TimelineSync;
import net.albevia.turtlecore.network.packet.combat.ParryFeedbackS2C;
import net.albevia.turtlecore.network.packet.effects.AfterimageDataS2C;
import net.albevia.turtlecore.network.packet.effects.FrozenDataS2C;
import net.albevia.turtlecore.network.packet.effects.LuminousDataS2C;
import net.albevia.turtlecore.network.packet.effects.SleepDataS2C;
import net.albevia.turtlecore.network.packet.party.GuildSyncS2C;
import net.albevia.turtlecore.network.packet.party.PartyAddMobC2S;
import net.albevia.turtlecore.network.packet.party.PartyColorsS2C;
import net.albevia.turtlecore.network.packet.party.PartyInviteC2S;
import net.albevia.turtlecore.network.packet.party.PartyInviteNotifyS2C;
import net.albevia.turtlecore.network.packet.party.PartyKickC2S;
import net.albevia.turtlecore.network.packet.party.PartyLeaveC2S;
import net.albevia.turtlecore.network.packet.party.PartyPetFavoriteC2S;
import net.albevia.turtlecore.network.packet.party.PartyRenameC2S;
import net.albevia.turtlecore.network.packet.party.PartyRespondC2S;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;
import net.albevia.turtlecore.network.packet.spell.BuffAuraS2C;
import net.albevia.turtlecore.network.packet.spell.PlayerSpellsSyncS2C;
import net.albevia.turtlecore.network.packet.spell.PulseAuraS2C;
import net.albevia.turtlecore.network.packet.spell.ShieldAuraS2C;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.network.packet.spell.SpellSlotRequests;
import net.albevia.turtlecore.network.packet.spell.ToggleSpellStateS2C;
import net.albevia.turtlecore.network.packet.targeting.TargetS2C;
import net.albevia.turtlecore.network.packet.targeting.ToggleLockC2S;
import net.albevia.turtlecore.network.packet.targeting.ToggleLockS2C;
import net.albevia.turtlecore.network.packet.util.CameraShakeS2C;
import net.albevia.turtlecore.network.packet.util.ParticleBatchS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.network.packet.util.SendSoundS2C;
import net.albevia.turtlecore.network.packet.util.experience.SpendXpC2S;

/**
 * The main and animation channels. Every packet keeps a fixed id on both sides, but is registered
 * only while its module (getCorePacketModule) is enabled in the common selection, which is the
 * same on client and server; sending a packet of a disabled module does nothing. Handlers run on
 * the main thread and are marked handled by the registration.
 */
public final class CoreNetworking {
    /**
     * Both channels accept only this exact string, so client and server must carry the same value
     * to connect.
     */
    private static final String PROTOCOL_VERSION = "1";
    /** Radius in blocks within which players receive what is sent near an entity. */
    private static final double NEAR_RANGE = 64.0D;
    /**
     * Arguments are the channel name, the version this side reports, and the predicates for
     * versions accepted from the client and from the server; both use exact equality.
     */
    private static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("turtlecore", "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    /**
     * A separate channel has its own id space, so the animation packets start again at 0 without
     * clashing with the main ones.
     */
    private static final SimpleChannel ANIMATION_CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("turtlecore", "animation"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    /**
     * Particles sent near an entity within one server tick, in order, keyed by that entity. They go
     * out as batches of at most ParticleBatchS2C.MAX_ENTRIES when the tick ends.
     */
    private static final Map<Entity, List<SendParticlesS2C>> pendingParticles = new LinkedHashMap<>();
    /**
     * Set once by register; it stops a second registration and also gates every send through
     * isEnabled.
     */
    private static boolean registered;
    /**
     * Shared counter for add; its value at each add call is that packet's id on the channel being
     * filled.
     */
    private static int nextId;

    /**
     * No instances; everything here is static.
     */
    private CoreNetworking() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * synchronized together with the flag means concurrent or repeated calls register each packet
     * only once, so no id is ever taken twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NetworkDirection toServer = NetworkDirection.PLAY_TO_SERVER;
        NetworkDirection toClient = NetworkDirection.PLAY_TO_CLIENT;

        // Ids follow the call order below: PartyInviteC2S is 0, CastC2S 11, ToggleLockC2S 20,
        // FrozenDataS2C 23 and SpendXpC2S 32. Inserting a line shifts every later id, so both
        // sides must run the same list.
        nextId = 0;
        add(INSTANCE, PartyInviteC2S.class, toServer, PartyInviteC2S::toBytes, PartyInviteC2S::new, PartyInviteC2S::handle);
        add(INSTANCE, PartyRespondC2S.class, toServer, PartyRespondC2S::toBytes, PartyRespondC2S::new, PartyRespondC2S::handle);
        add(INSTANCE, PartyKickC2S.class, toServer, PartyKickC2S::toBytes, PartyKickC2S::new, PartyKickC2S::handle);
        // This decoder ignores the buffer and builds the packet with no arguments, as do those of
        // ReleaseChannelC2S, ToggleLockC2S and ParryFeedbackS2C, so these packets carry no payload
        // on the way in.
        add(INSTANCE, PartyLeaveC2S.class, toServer, PartyLeaveC2S::toBytes, buffer -> new PartyLeaveC2S(), PartyLeaveC2S::handle);
        add(INSTANCE, PartyRenameC2S.class, toServer, PartyRenameC2S::toBytes, PartyRenameC2S::new, PartyRenameC2S::handle);
        add(INSTANCE, PartyAddMobC2S.class, toServer, PartyAddMobC2S::toBytes, PartyAddMobC2S::new, PartyAddMobC2S::handle);
        add(INSTANCE, PartyPetFavoriteC2S.class, toServer, PartyPetFavoriteC2S::toBytes, PartyPetFavoriteC2S::new, PartyPetFavoriteC2S::handle);
        add(INSTANCE, PartyInviteNotifyS2C.class, toClient, PartyInviteNotifyS2C::toBytes, PartyInviteNotifyS2C::new, PartyInviteNotifyS2C::handle);
        add(INSTANCE, PartySyncS2C.class, toClient, PartySyncS2C::toBytes, PartySyncS2C::new, PartySyncS2C::handle);
        add(INSTANCE, PartyColorsS2C.class, toClient, PartyColorsS2C::toBytes, PartyColorsS2C::new, PartyColorsS2C::handle);
        add(INSTANCE, GuildSyncS2C.class, toClient, GuildSyncS2C::toBytes, GuildSyncS2C::new, GuildSyncS2C::handle);
        add(INSTANCE, SpellSlotRequests.CastC2S.class, toServer, SpellSlotRequests.CastC2S::toBytes,
                SpellSlotRequests.CastC2S::new, SpellSlotRequests.CastC2S::handle);
        add(INSTANCE, SpellSlotRequests.BeginChannelC2S.class, toServer, SpellSlotRequests.BeginChannelC2S::toBytes,
                SpellSlotRequests.BeginChannelC2S::new, SpellSlotRequests.BeginChannelC2S::handle);
        add(INSTANCE, SpellSlotRequests.ReleaseChannelC2S.class, toServer, SpellSlotRequests.ReleaseChannelC2S::toBytes,
                buffer -> new SpellSlotRequests.ReleaseChannelC2S(), SpellSlotRequests.ReleaseChannelC2S::handle);
        add(INSTANCE, PlayerSpellsSyncS2C.class, toClient, PlayerSpellsSyncS2C::toBytes, PlayerSpellsSyncS2C::new, PlayerSpellsSyncS2C::handle);
        add(INSTANCE, SpellCooldownS2C.class, toClient, SpellCooldownS2C::toBytes, SpellCooldownS2C::new, SpellCooldownS2C::handle);
        add(INSTANCE, ToggleSpellStateS2C.class, toClient, ToggleSpellStateS2C::toBytes, ToggleSpellStateS2C::new, ToggleSpellStateS2C::handle);
        add(INSTANCE, BuffAuraS2C.class, toClient, BuffAuraS2C::toBytes, BuffAuraS2C::new, BuffAuraS2C::handle);
        add(INSTANCE, PulseAuraS2C.class, toClient, PulseAuraS2C::toBytes, PulseAuraS2C::new, PulseAuraS2C::handle);
        add(INSTANCE, ShieldAuraS2C.class, toClient, ShieldAuraS2C::toBytes, ShieldAuraS2C::new, ShieldAuraS2C::handle);
        add(INSTANCE, ToggleLockC2S.class, toServer, ToggleLockC2S::toBytes, buffer -> new ToggleLockC2S(), ToggleLockC2S::handle);
        add(INSTANCE, TargetS2C.class, toClient, TargetS2C::toBytes, TargetS2C::new, TargetS2C::handle);
        add(INSTANCE, ToggleLockS2C.class, toClient, ToggleLockS2C::toBytes, ToggleLockS2C::new, ToggleLockS2C::handle);
        add(INSTANCE, FrozenDataS2C.class, toClient, FrozenDataS2C::toBytes, FrozenDataS2C::new, FrozenDataS2C::handle);
        add(INSTANCE, SleepDataS2C.class, toClient, SleepDataS2C::toBytes, SleepDataS2C::new, SleepDataS2C::handle);
        add(INSTANCE, LuminousDataS2C.class, toClient, LuminousDataS2C::toBytes, LuminousDataS2C::new, LuminousDataS2C::handle);
        add(INSTANCE, AfterimageDataS2C.class, toClient, AfterimageDataS2C::toBytes, AfterimageDataS2C::new, AfterimageDataS2C::handle);
        add(INSTANCE, SendParticlesS2C.class, toClient, SendParticlesS2C::toBytes, SendParticlesS2C::new, SendParticlesS2C::handle);
        add(INSTANCE, ParticleBatchS2C.class, toClient, ParticleBatchS2C::toBytes, ParticleBatchS2C::new, ParticleBatchS2C::handle);
        add(INSTANCE, SendSoundS2C.class, toClient, SendSoundS2C::toBytes, SendSoundS2C::new, SendSoundS2C::handle);
        add(INSTANCE, ParryFeedbackS2C.class, toClient, ParryFeedbackS2C::toBytes, buffer -> new ParryFeedbackS2C(), ParryFeedbackS2C::handle);
        add(INSTANCE, CameraShakeS2C.class, toClient, CameraShakeS2C::toBytes, CameraShakeS2C::new, CameraShakeS2C::handle);
        add(INSTANCE, SpendXpC2S.class, toServer, SpendXpC2S::toBytes, SpendXpC2S::new, SpendXpC2S::handle);

        // Restarts for the animation channel: PoseDataC2S is 0 and ImpactS2C is 6.
        nextId = 0;
        add(ANIMATION_CHANNEL, PoseSync.PoseDataC2S.class, toServer, PoseSync.PoseDataC2S::write,
                PoseSync.PoseDataC2S::new, PoseSync.PoseDataC2S::handle);
        add(ANIMATION_CHANNEL, PoseSync.PoseDataS2C.class, toClient, PoseSync.PoseDataS2C::write,
                PoseSync.PoseDataS2C::new, PoseSync.PoseDataS2C::handle);
        add(ANIMATION_CHANNEL, ParticleEmissionSync.EmissionsC2S.class, toServer, ParticleEmissionSync.EmissionsC2S::write,
                ParticleEmissionSync.EmissionsC2S::new, ParticleEmissionSync.EmissionsC2S::handle);
        add(ANIMATION_CHANNEL, ParticleEmissionSync.EmissionsS2C.class, toClient, ParticleEmissionSync.EmissionsS2C::write,
                ParticleEmissionSync.EmissionsS2C::new, ParticleEmissionSync.EmissionsS2C::handle);
        add(ANIMATION_CHANNEL, TimelineSync.RequestC2S.class, toServer, TimelineSync.RequestC2S::write,
                TimelineSync.RequestC2S::new, TimelineSync.RequestC2S::handle);
        add(ANIMATION_CHANNEL, TimelineSync.PlayS2C.class, toClient, TimelineSync.PlayS2C::write,
                TimelineSync.PlayS2C::new, TimelineSync.PlayS2C::handle);
        add(ANIMATION_CHANNEL, TimelineSync.ImpactS2C.class, toClient, TimelineSync.ImpactS2C::write,
                TimelineSync.ImpactS2C::new, TimelineSync.ImpactS2C::handle);
    }

    /**
     * The module that owns each packet. ModuleApiIndex reads this method's bytecode: the class
     * literals before each CoreModule constant belong to that module, so keep every literal
     * followed by its constant.
     */
    private static CoreModule getCorePacketModule(Class<?> type) {
        // Classes are compared by identity, so a subclass of a listed packet is not matched and
        // falls through to the exception.
        if (type == PartyInviteC2S.class || type == PartyRespondC2S.class || type == PartyKickC2S.class
                || type == PartyLeaveC2S.class || type == PartyRenameC2S.class || type == PartyAddMobC2S.class
                || type == PartyPetFavoriteC2S.class || type == PartyInviteNotifyS2C.class
                || type == PartySyncS2C.class || type == PartyColorsS2C.class || type == GuildSyncS2C.class) {
            return CoreModule.SOCIAL;
        }
        if (type == SpellSlotRequests.CastC2S.class || type == SpellSlotRequests.BeginChannelC2S.class
                || type == SpellSlotRequests.ReleaseChannelC2S.class || type == PlayerSpellsSyncS2C.class
                || type == SpellCooldownS2C.class || type == ToggleSpellStateS2C.class || type == BuffAuraS2C.class
                || type == PulseAuraS2C.class || type == ShieldAuraS2C.class) {
            return CoreModule.SPELLS;
        }
        if (type == ToggleLockC2S.class || type == TargetS2C.class || type == ToggleLockS2C.class) {
            return CoreModule.TARGETING;
        }
        if (type == FrozenDataS2C.class || type == SleepDataS2C.class || type == LuminousDataS2C.class) {
            return CoreModule.STATUS_EFFECTS;
        }
        if (type == AfterimageDataS2C.class || type == SendParticlesS2C.class || type == ParticleBatchS2C.class
                || type == SendSoundS2C.class) {
            return CoreModule.VISUAL_EFFECTS;
        }
        if (type == ParryFeedbackS2C.class) {
            return CoreModule.ENCHANTMENTS;
        }
        if (type == SpendXpC2S.class) {
            return CoreModule.RESOURCES;
        }
        // CameraShakeS2C is sent on the main channel but belongs to ANIMATION, so the module does
        // not determine the channel.
        if (type == CameraShakeS2C.class || type == PoseSync.PoseDataC2S.class || type == PoseSync.PoseDataS2C.class
                || type == ParticleEmissionSync.EmissionsC2S.class || type == ParticleEmissionSync.EmissionsS2C.class
                || type == TimelineSync.RequestC2S.class || type == TimelineSync.PlayS2C.class
                || type == TimelineSync.ImpactS2C.class) {
            return CoreModule.ANIMATION;
        }
        // Reached for any class not listed above; because isEnabled calls this method too, sending
        // an unlisted object throws instead of being dropped.
        throw new IllegalArgumentException("Not a TurtleCore packet: " + type.getName());
    }

    private static <P> void add(SimpleChannel channel, Class<P> type, NetworkDirection direction,
                                BiConsumer<P, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, P> decoder,
                                BiConsumer<P, Supplier<NetworkEvent.Context>> handler) {
        // The id is used up even when the packet is skipped, so ids never depend on the selection.
        int id = nextId++;
        // Example: with SOCIAL off, ids 0 to 10 stay unregistered on the main channel, and CastC2S
        // still gets 11 on both sides.
        if (!CoreModules.isCommonEnabled(getCorePacketModule(type))) return;
        channel.messageBuilder(type, id, direction)
                .encoder(encoder)
                .decoder(decoder)
                .consumerMainThread(handler)
                .add();
    }

    /**
     * False before register has run and for any packet whose module is off, which makes every
     * helper below a no-op in those cases.
     */
    private static boolean isEnabled(Object message) {
        return registered && CoreModules.isCommonEnabled(getCorePacketModule(message.getClass()));
    }

    /**
     * Each helper checks isEnabled first, so a disabled packet is never handed to the channel.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (isEnabled(message)) INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        if (isEnabled(message)) INSTANCE.sendToServer(message);
    }

    public static void sendToAllPlayers(Object message) {
        if (isEnabled(message)) INSTANCE.send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * Reaches the players within NEAR_RANGE of the entity in its dimension. Particles are held
     * until flushParticles at the end of the server tick and then sent in batches.
     */
    public static void sendToNear(Object message, Entity entity) {
        // The check comes before queuing, so disabled particles never enter pendingParticles.
        if (!isEnabled(message)) return;
        if (message instanceof SendParticlesS2C particle) {
            // Particles for one entity keep their send order, and entities are flushed in the
            // order their first particle arrived, through LinkedHashMap insertion order.
            pendingParticles.computeIfAbsent(entity, ignored -> new ArrayList<>()).add(particle);
        } else {
            // Other messages go out at once, with the range centred where the entity is at this
            // moment.
            INSTANCE.send(PacketDistributor.NEAR.with(() -> near(entity)), message);
        }
    }

    public static void sendToTrackingAndSelf(Object message, LivingEntity entity) {
        if (isEnabled(message)) INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    /** Sends the particles queued near each entity, at the entity's position now. */
    public static void flushParticles() {
        // Avoids copying an empty map on ticks that sent no particles.
        if (pendingParticles.isEmpty()) return;
        // Copying and then clearing first means particles queued while sending land in a fresh map
        // for the next flush rather than in the map being iterated.
        Map<Entity, List<SendParticlesS2C>> pending = new LinkedHashMap<>(pendingParticles);
        pendingParticles.clear();
        pending.forEach((entity, particles) -> {
            // The target point is computed once per entity at flush time, so batches centre on
            // where the entity is now, not where it stood when each particle was queued.
            PacketDistributor.TargetPoint point = near(entity);
            // Steps through the list in chunks; were MAX_ENTRIES 32, 70 particles would go out as
            // batches of 32, 32 and 6.
            for (int start = 0; start < particles.size(); start += ParticleBatchS2C.MAX_ENTRIES) {
                // The last chunk is cut at the list size, so it may be shorter than MAX_ENTRIES
                // but is never empty.
                List<SendParticlesS2C> batch = particles.subList(start,
                        Math.min(particles.size(), start + ParticleBatchS2C.MAX_ENTRIES));
                // No module check is made here; it already happened when each particle was queued.
                INSTANCE.send(PacketDistributor.NEAR.with(() -> point), new ParticleBatchS2C(batch));
            }
        });
    }

    /**
     * Drops every queued particle without sending it.
     */
    public static void clearPendingParticles() {
        pendingParticles.clear();
    }

    /**
     * Sends made directly on the returned channel bypass isEnabled and the module check.
     */
    public static SimpleChannel getAnimationChannel() {
        return ANIMATION_CHANNEL;
    }

    /**
     * The animation helpers use the same module gate as the main ones, but send on
     * ANIMATION_CHANNEL.
     */
    public static void sendAnimationToPlayer(Object message, ServerPlayer player) {
        if (isEnabled(message)) ANIMATION_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendAnimationToServer(Object message) {
        if (isEnabled(message)) ANIMATION_CHANNEL.sendToServer(message);
    }

    /** Reaches every player tracking the player, and the player too. */
    public static void sendAnimationTracking(Object message, ServerPlayer player) {
        // The player's own client receives the message as well as every player tracking it.
        if (isEnabled(message)) ANIMATION_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
    }

    private static PacketDistributor.TargetPoint near(Entity entity) {
        // The three coordinate getters fill the point's x, y and z, NEAR_RANGE is its radius, and
        // the level's key selects the dimension.
        return new PacketDistributor.TargetPoint(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                NEAR_RANGE, entity.m_9236_().m_46472_());
    }
}
