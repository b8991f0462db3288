// Stand-in for Fabric API's ClientConfigurationNetworking (not the real library): client-side configuration payload receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClientConfigurationNetworking {
    private static final Map<net.minecraft.class_8710.class_9154<?>, ConfigurationPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientConfigurationNetworking() {}

    public static <T extends net.minecraft.class_8710> boolean registerGlobalReceiver(net.minecraft.class_8710.class_9154<T> type, ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the server has a receiver for this payload. */
    public static boolean canSend(net.minecraft.class_8710.class_9154<?> type) {
        return net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking.hasReceiver(type);
    }

    public static boolean hasReceiver(net.minecraft.class_8710.class_9154<?> type) { return RECEIVERS.containsKey(type); }

    /** Host side: hands a payload from the server to its receiver; answers go out through the sender. */
    @SuppressWarnings("unchecked")
    public static <T extends net.minecraft.class_8710> void receive(T payload, PacketSender responseSender) {
        ConfigurationPayloadHandler<T> handler = (ConfigurationPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler != null) handler.receive(payload, () -> responseSender);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends net.minecraft.class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        PacketSender responseSender();
    }
}
