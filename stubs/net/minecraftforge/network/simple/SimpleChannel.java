// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ClientConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An in-process channel: every message is encoded (id, then payload) into a FriendlyByteBuf; on the
 * receiving side it is decoded by id and its handler runs with a NetworkEvent.Context.
 * Server-to-client messages reach the joined client (ClientConnection); for other players they are
 * only encoded. Client-to-server messages are handled as sent by the client's player.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private synchronized void add(Message<?> message) {
        if (byId.containsKey(message.id) || byType.containsKey(message.type)) {
            throw new IllegalArgumentException("Duplicate message " + message.type.getName() + " (id " + message.id + ") on " + name);
        }
        byId.put(message.id, message);
        byType.put(message.type, message);
        com.mojang.logging.LogUtils.getLogger().info("Channel {} packet {}: {}", name, message.id, message.type.getSimpleName());
    }

    /**
     * Unlike Forge, nothing crosses a network thread: decoding and the handler's dispatch happen
     * inside this call. Each recipient that is the joined client gets its own copy of the bytes,
     * so its decode starts at the id.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        ServerPlayer client = ClientConnection.player();
        for (ServerPlayer player : target.players()) {
            if (player != null && player == client) receive(new FriendlyByteBuf(bytes.copy()), NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    public <M> void sendToServer(M message) {
        ServerPlayer player = ClientConnection.player();
        if (player == null) throw new IllegalStateException("No client is connected to send " + message.getClass().getName());
        receive(encode(message, NetworkDirection.PLAY_TO_SERVER), NetworkDirection.PLAY_TO_SERVER, player);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, NetworkDirection direction) {
        Message<M> spec = (Message<M>) byType.get(message.getClass());
        if (spec == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        if (spec.direction != direction) throw new IllegalStateException(message.getClass().getName() + " cannot be sent " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(spec.id);
        spec.encoder.accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Message<M> spec = (Message<M>) byId.get(buf.readInt());
        M message = spec.decoder.apply(buf);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        NetworkEvent.Context context = new NetworkEvent.Context(sender,
                direction == NetworkDirection.PLAY_TO_CLIENT ? ClientConnection.clientThread() : server != null ? server::execute : Runnable::run);
        spec.handler.accept(message, () -> context);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread and the packet is marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() { channel.add(new Message<>(id, type, direction, encoder, decoder, handler)); }
    }
}
