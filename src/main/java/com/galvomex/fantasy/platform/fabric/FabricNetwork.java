package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.PayloadType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Adapts the domain's ${@link PayloadType}s to vanilla custom payloads.
 *  Each payload type gets its own channel, and one generic envelope
 *  carries the payload object across. */
final class FabricNetwork {

    /**
     * Insertion order is kept, so clientbound() lists types in registration order.
     */
    private final Map<PayloadType<?>, Channel> channels = new LinkedHashMap<>();

    <T> void register(PayloadType<T> type) {
        Channel channel = Channel.create(type);
        // A duplicate throws before any second Fabric registration. Keys are PayloadType objects,
        // not names, yet the channel id depends only on the name.
        if (this.channels.putIfAbsent(type, channel) != null)
            throw new IllegalStateException("Payload " + type.name() + " registered twice");
        // Any direction other than TO_SERVER is registered server-to-client, with no receiver
        // here.
        if (type.direction() == PayloadType.Direction.TO_SERVER) {
            PayloadTypeRegistry.playC2S().register(channel.type(), channel.codec());
            // The cast throws if the decoder produced a value of another class.
            ServerPlayNetworking.registerGlobalReceiver(channel.type(),
                (wrapped, context) -> type.handler()
                    .handle(type.type().cast(wrapped.value()), context.player()));
        } else {
            PayloadTypeRegistry.playS2C().register(channel.type(), channel.codec());
        }
    }

    /**
     * A fresh map on each call; changing it leaves the registered channels untouched.
     */
    Map<PayloadType<?>, Channel> clientbound() {
        Map<PayloadType<?>, Channel> clientbound = new LinkedHashMap<>();
        this.channels.forEach((type, channel) -> {
            if (type.direction() == PayloadType.Direction.TO_CLIENT) clientbound.put(type, channel);
        });
        return clientbound;
    }

    /** the vanilla payload to send; throws if the type was never
     *  registered. */
    <T> Wrapped wrap(PayloadType<T> type, T payload) {
        Channel channel = this.channels.get(type);
        if (channel == null)
            throw new IllegalStateException("Payload " + type.name() + " was not registered");
        return new Wrapped(channel, payload);
    }

    /** sends only when the player has a connection and can receive the
     *  channel. */
    <T> void sendToPlayer(class_3222 player, PayloadType<T> type, T payload) {
        Wrapped wrapped = wrap(type, payload);
        // Otherwise the payload is dropped silently.
        if (canSend(player, wrapped)) ServerPlayNetworking.send(player, wrapped);
    }

    private static boolean canSend(class_3222 player, Wrapped wrapped) {
        return player.field_13987 != null // the player needs a network handler
            && ServerPlayNetworking.canSend(player, wrapped.channel().type());
    }

    /** one registered channel: its vanilla id and the codec that carries
     *  a typed domain payload inside the shared envelope. */
    record Channel(class_8710.class_9154<Wrapped> type, class_9139<class_9129, Wrapped> codec) {

        static <T> Channel create(PayloadType<T> payload) {
            class_8710.class_9154<Wrapped> id = new class_8710.class_9154<>(Fantasy.id(payload.name()));
            // the codec references the channel it belongs to, so the
            // instance is reached through the box it is written into
            Channel[] self = new Channel[1];
            // The decoder reads self[0] only when a packet arrives, by which time it is set. The
            // encoder casts the untyped value back to T.
            self[0] = new Channel(id, class_9139.method_56437(
                (buffer, wrapped) -> payload.encoder().accept(payload.type().cast(wrapped.value()), buffer),
                buffer -> new Wrapped(self[0], payload.decoder().apply(buffer))));
            return self[0];
        }
    }

    /** every fantasy payload crosses the wire as this; the value is the
     *  untyped object its decoder produced. */
    record Wrapped(Channel channel, Object value) implements class_8710 {

        /**
         * The id comes from the channel, so each envelope is sent on the channel it was wrapped
         * for.
         */
        public class_8710.class_9154<Wrapped> method_56479() {
            return this.channel.type();
        }
    }
}
