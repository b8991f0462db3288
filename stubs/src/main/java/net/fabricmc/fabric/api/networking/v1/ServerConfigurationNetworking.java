// Stand-in for Fabric API's ServerConfigurationNetworking (not the real library): server-side configuration payload receivers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServerConfigurationNetworking {
    private static final Map<net.minecraft.class_8710.class_9154<?>, ConfigurationPacketHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerConfigurationNetworking() {}

    public static <T extends net.minecraft.class_8710> boolean registerGlobalReceiver(net.minecraft.class_8710.class_9154<T> type, ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the connecting client has a receiver for this payload. */
    public static boolean canSend(net.minecraft.class_8610 handler, net.minecraft.class_8710.class_9154<?> type) {
        return handler.clientReceives != null ? handler.clientReceives.test(type) : net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking.hasReceiver(type);
    }

    /** The packet that carries a custom payload to the client. */
    public static net.minecraft.class_2596<?> createS2CPacket(net.minecraft.class_8710 payload) {
        return new CustomPayloadPacket(payload);
    }

    public static boolean hasReceiver(net.minecraft.class_8710.class_9154<?> type) { return RECEIVERS.containsKey(type); }

    /** Host side: hands a payload that arrived from the client during configuration to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends net.minecraft.class_8710> void receive(net.minecraft.class_8610 handler, T payload) {
        ConfigurationPacketHandler<T> receiver = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.method_56479());
        if (receiver != null) receiver.receive(payload, () -> handler);
    }

    /** A clientbound custom payload packet. */
    @SuppressWarnings("rawtypes")
    public record CustomPayloadPacket(net.minecraft.class_8710 payload) implements net.minecraft.class_2596 {}

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends net.minecraft.class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        net.minecraft.class_8610 networkHandler();
    }
}
