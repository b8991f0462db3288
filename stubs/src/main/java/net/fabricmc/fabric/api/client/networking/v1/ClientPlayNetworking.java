// Stand-in for Fabric API's ClientPlayNetworking (not the real library): client-side play payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ClientPlayNetworking {
    private static final Map<net.minecraft.class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    /** Host side: carries a payload to the server; set by the stand-in connection. */
    public static Consumer<net.minecraft.class_8710> wire = payload -> {};

    private ClientPlayNetworking() {}

    public static <T extends net.minecraft.class_8710> boolean registerGlobalReceiver(net.minecraft.class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the server has a receiver for this payload. */
    public static boolean canSend(net.minecraft.class_8710.class_9154<?> type) {
        return net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(net.minecraft.class_8710 payload) { wire.accept(payload); }

    public static boolean hasReceiver(net.minecraft.class_8710.class_9154<?> type) { return RECEIVERS.containsKey(type); }

    /** Host side: hands a payload that arrived from the server to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends net.minecraft.class_8710> void receive(net.minecraft.class_310 client, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler != null) handler.receive(payload, () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends net.minecraft.class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        net.minecraft.class_310 client();
    }
}
