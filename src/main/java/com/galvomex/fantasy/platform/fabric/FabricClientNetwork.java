package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.platform.PayloadType;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side half of the Fabric network channel.
 */
final class FabricClientNetwork {

    private FabricClientNetwork() {}

    static void registerReceivers(FabricNetwork network) {
        // Each clientbound payload type gets its own play receiver.
        network.clientbound().forEach(FabricClientNetwork::receive);
        // The handshake: the server's protocol payload is answered with our release payload (when the server
        // accepts it) and our protocol payload
        ClientConfigurationNetworking.registerGlobalReceiver(FabricHandshake.ProtocolPayload.TYPE,
                (payload, context) -> {
                    // The release payload goes out only if the server has registered its channel.
                    // The protocol payload is always sent, so a server without the release channel
                    // still gets an answer.
                    if (ClientConfigurationNetworking.canSend(FabricHandshake.ReleasePayload.TYPE)) {
                        context.responseSender().sendPacket(FabricHandshake.ReleasePayload.ours());
                    }
                    context.responseSender().sendPacket(FabricHandshake.ProtocolPayload.ours());
                });
    }

    private static <T> void receive(PayloadType<T> type, FabricNetwork.Channel channel) {
        // The wrapped value is cast to the payload type's class, so a wrong value throws here.
        // Handlers always receive null as their second argument.
        ClientPlayNetworking.registerGlobalReceiver(channel.type(),
                (payload, context) -> type.handler().handle(
                        type.type().cast(payload.value()), null));
    }

    /**
     * Sends only when the server accepts the payload's channel.
     */
    static <T> void sendToServer(FabricNetwork network, PayloadType<T> payloadType, T payload) {
        FabricNetwork.Wrapped wrapped = network.wrap(payloadType, payload);
        // When the server doesn't accept the channel, the payload is silently dropped.
        if (ClientPlayNetworking.canSend(wrapped.channel().type())) {
            ClientPlayNetworking.send(wrapped);
        }
    }
}
