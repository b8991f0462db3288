// Stand-in for the game's network connection between the integrated server and its client: payloads are written
// with their registered codecs into a byte buffer, read back on the other side and handled at that side's next tick.
package standin.game;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

final class Wire {
    /** The registries the game's buffers carry (the stand-in serves the built-in ones). */
    private static final net.minecraft.class_5455 REGISTRIES = new net.minecraft.class_5455() {};
    private final Queue<Runnable> toClient = new ArrayDeque<>(), toServer = new ArrayDeque<>();

    /** The payload as the other side reads it: written and read back through the codec registered for its id. */
    static class_8710 cross(PayloadTypeRegistry<?> registry, class_8710 payload) {
        return decode(registry, payload.method_56479().id().toString(), encode(registry, payload));
    }

    /** The payload's bytes on the wire, written with the codec registered for its id on this side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static byte[] encode(PayloadTypeRegistry<?> registry, class_8710 payload) {
        return bytes(buffer -> ((class_9139) codec(registry, payload.method_56479())).encode(buffer, payload));
    }

    /** A payload read from its bytes with the codec registered for its id on this side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_8710 decode(PayloadTypeRegistry<?> registry, String id, byte[] bytes) {
        class_9139 codec = codec(registry, new class_8710.class_9154<>(net.minecraft.class_2960.method_12829(id)));
        return (class_8710) codec.decode(buffer(bytes));
    }

    /** What {@code write} writes into a buffer, as bytes on the wire. */
    static byte[] bytes(Consumer<class_9129> write) {
        class_9129 buffer = new class_9129(Unpooled.buffer(), REGISTRIES);
        write.accept(buffer);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.method_52979(bytes);
        return bytes;
    }

    /** Bytes from the wire, to be read. */
    static class_9129 buffer(byte[] bytes) { return new class_9129(Unpooled.wrappedBuffer(bytes), REGISTRIES); }

    private static class_9139<?, ?> codec(PayloadTypeRegistry<?> registry, class_8710.class_9154<?> type) {
        class_9139<?, ?> codec = registry.codec(type);
        if (codec == null) throw new IllegalStateException("No codec registered for payload " + type);
        return codec;
    }

    <T> void toClient(T payload, Consumer<T> handler) { toClient.add(() -> handler.accept(payload)); }
    <T> void toServer(T payload, Consumer<T> handler) { toServer.add(() -> handler.accept(payload)); }

    /** Handles what arrived for the client (at the start of a client tick). */
    void deliverToClient() { for (Runnable r; (r = toClient.poll()) != null; ) r.run(); }
    /** Handles what arrived for the server (at the start of a server tick). */
    void deliverToServer() { for (Runnable r; (r = toServer.poll()) != null; ) r.run(); }
}
