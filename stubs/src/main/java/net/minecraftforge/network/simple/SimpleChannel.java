// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: each message is encoded to bytes (id byte + encoder), then decoded
// and handled on the other side when the host's Router delivers it.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /**
     * The host's hook for moving messages between the server and the clients; set it before any message is sent.
     * Each delivery decodes the bytes and runs the message's handler, so call it where that side's code should run.
     */
    public interface Router {
        /** Run delivery as the given player's client (that client current), now or at the host's next step. */
        void toClient(ServerPlayer player, Object message, Runnable delivery);

        /** Run delivery on the server, passing the ServerPlayer of the client that sent it (the current client). */
        void toServer(Object message, Consumer<ServerPlayer> delivery);
    }

    public static Router router;

    private record Registration<MSG>(int id, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byId = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255 || byId.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Bad or duplicate message index " + index + " for " + messageType.getName() + " on " + name);
        }
        Registration<MSG> registration = new Registration<>(index, messageType, encoder, decoder, messageConsumer);
        byId.put(index, registration);
        byType.put(messageType, registration);
    }

    /** For the host and tests: the registered message ids. */
    public java.util.Set<Integer> messageIds() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        byte[] bytes = encode(message);
        for (ServerPlayer player : target.getPlayers()) {
            router().toClient(player, message, () -> receive(bytes, null));
        }
    }

    public <MSG> void sendToServer(MSG message) {
        byte[] bytes = encode(message);
        router().toServer(message, sender -> receive(bytes, sender));
    }

    private static Router router() {
        if (router == null) {
            throw new IllegalStateException("SimpleChannel.router is not set: the host must route messages");
        }
        return router;
    }

    @SuppressWarnings("unchecked")
    private <MSG> byte[] encode(MSG message) {
        Registration<MSG> registration = (Registration<MSG>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(registration.id());
        registration.encoder().accept(message, new FriendlyByteBuf(raw));
        return ByteBufUtil.getBytes(raw);
    }

    private void receive(byte[] bytes, ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        int id = raw.readUnsignedByte();
        Registration<?> registration = byId.get(id);
        if (registration == null) {
            throw new IllegalStateException("Unknown message index " + id + " on " + name);
        }
        handle(registration, new FriendlyByteBuf(raw), new NetworkEvent.Context(sender));
    }

    private static <MSG> void handle(Registration<MSG> registration, FriendlyByteBuf buffer, NetworkEvent.Context context) {
        MSG message = registration.decoder().apply(buffer);
        registration.handler().accept(message, () -> context);
    }
}
