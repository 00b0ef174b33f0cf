// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Both ends share one process: a sent message is encoded, decoded and handed to its handler at once. */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // The target is never read, so the message reaches its handler once, whoever it names;
        // Forge sends it to each player the target picks.
        deliver(message);
    }

    public <M> void sendToServer(M message) {
        deliver(message);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message) {
        MessageBuilder<M> spec = (MessageBuilder<M>) messages.get(message.getClass());
        if (spec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        spec.encoder.accept(message, buffer);
        M received = spec.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(spec.direction == NetworkDirection.PLAY_TO_SERVER ? sender() : null);
        spec.consumer.accept(received, () -> context);
    }

    /** In one process the client is the example's one player, so its messages come from that player on the server. */
    private static ServerPlayer sender() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Forge gives the player whose connection carried the message; here it is the first listed
        // player, or null with no running server or no player.
        List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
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

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> context.get().enqueueWork(() -> handler.accept(message, context));
            return this;
        }

        public void add() {
            for (MessageBuilder<?> other : channel.messages.values()) {
                if (other.id == id) throw new IllegalStateException("Duplicate message id " + id + " on " + channel.name);
            }
            channel.messages.put(type, this);
        }
    }
}
