/*
 * Checks at connection time that client and server agree on a release. During configuration the
 * server sends its encoded Releases stamp, and the client asks Releases.refusalByServer whether to
 * refuse it, disconnecting with whatever that returns. The channel is optional and the server only
 * sends when the client has it, so a client without the channel connects unchecked.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.release.Releases;

import net.minecraft.class_2540;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.class_8710;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;

final class NeoForgeHandshake {
    private NeoForgeHandshake() {}

    static void register(IEventBus modBus) {
        // The client disconnects itself if it refuses the server's release stamp.
        modBus.addListener(RegisterPayloadHandlersEvent.class, event ->
                event.registrar(RELEASE_CHANNEL_VERSION)
                        .executesOn(HandlerThread.MAIN)
                        .optional()
                        .configurationToClient(ReleasePayload.TYPE, ReleasePayload.CODEC, (payload, context) ->
                                Releases.refusalByServer(payload.stamp()).ifPresent(context::disconnect)));
        // Runs for each connecting client during configuration. hasChannel keeps the send from
        // reaching a client that never registered the optional channel.
        modBus.addListener(RegisterConfigurationTasksEvent.class, event -> {
            var listener = event.getListener();
            if (listener.hasChannel(ReleasePayload.TYPE)) {
                listener.send(new ReleasePayload(Releases.stamp().encode()));
            }
        });
    }

    /**
     * Version string the payload registrar is created with.
     */
    private static final String RELEASE_CHANNEL_VERSION = "1";
    private static final int MAX_STAMP_LENGTH = 256;

    /**
     * Carries the server's release stamp to the connecting client during configuration.
     */
    record ReleasePayload(String stamp) implements class_8710 {
        static final class_9154<ReleasePayload> TYPE = new class_9154(Fantasy.id("release"));
        /** UTF-8 string wire format, capped at {@link #MAX_STAMP_LENGTH}. */
        static final class_9139<class_2540, ReleasePayload> CODEC =
                class_9135.method_56364(MAX_STAMP_LENGTH).method_56432(ReleasePayload::new, ReleasePayload::stamp).method_56430();

        /**
         * Returns the shared TYPE, which ties every instance to the id that the registrar paired
         * with CODEC and the client handler.
         */
        @Override
        public class_8710.class_9154<ReleasePayload> method_56479() {
            return TYPE;
        }
    }
}
