// Stand-in for Forge's SimpleChannel (not the real loader): indexed messages with their encoder, decoder and handler.
package net.minecraftforge.network.simple;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class SimpleChannel {
    private final net.minecraft.class_2960 name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final List<Message<?>> messages = new ArrayList<>();
    /** Host side: carries a message to the server ({@code target} null) or to the target's players; set by the stand-in connection. */
    public BiConsumer<PacketDistributor.PacketTarget, Object> wire = (target, message) -> {};

    public SimpleChannel(net.minecraft.class_2960 name, Supplier<String> version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public net.minecraft.class_2960 getName() { return name; }
    public String getVersion() { return version.get(); }
    /**
     * These only test the predicates; unlike Forge's handshake, nothing here refuses a connection,
     * so the host must act on the result.
     */
    public boolean acceptsOnClient(String serverVersion) { return clientAcceptedVersions.test(serverVersion); }
    public boolean acceptsOnServer(String clientVersion) { return serverAcceptedVersions.test(clientVersion); }
    public List<Message<?>> getMessages() { return messages; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public <M> void sendToServer(M message) { wire.accept(null, message); }

    public <M> void send(PacketDistributor.PacketTarget target, M message) { wire.accept(target, message); }

    public record Message<M>(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, net.minecraft.class_2540> encoder,
                             Function<net.minecraft.class_2540, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, net.minecraft.class_2540> encoder;
        private Function<net.minecraft.class_2540, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, net.minecraft.class_2540> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<net.minecraft.class_2540, M> decoder) { this.decoder = decoder; return this; }
        /**
         * Stored as given, whereas Forge wraps it to run on the main thread and mark the packet
         * handled; here running it falls to whoever reads getMessages.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public void add() { channel.messages.add(new Message<>(type, index, direction, encoder, decoder, consumer)); }
    }
}
