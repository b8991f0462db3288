package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.release.Releases;

import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2960;
import net.minecraft.class_8605;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Checks during the configuration phase that a connecting client runs
 *  this mod with the same network protocol, and refuses clients whose
 *  release stamp ${@link Releases#refusalOfClient} rejects.
 *
 *  - a client that cannot receive the protocol payload is disconnected
 *    with a message naming the required mod and version.
 *  - a client answering with another protocol is disconnected with a
 *    message naming both protocols. */
final class FabricHandshake {

    private FabricHandshake() {}

    /* upper bounds for the strings read from the wire */
    private static final int MAX_PROTOCOL_LENGTH = 32;
    private static final int MAX_STAMP_LENGTH = 256;

    /** event phase ordered before the default phase. */
    private static final class_2960 EARLY =
        Fantasy.id("protocol");

    /**
     * Payload types are registered before the receivers and the task that use them.
     */
    static void register() {
        // The protocol payload goes both ways: the server sends its own and the client answers
        // with its own.
        PayloadTypeRegistry.configurationS2C()
            .register(ProtocolPayload.TYPE, ProtocolPayload.CODEC);
        PayloadTypeRegistry.configurationC2S()
            .register(ProtocolPayload.TYPE, ProtocolPayload.CODEC);
        // Release stamps are only received here, so this type is registered client-to-server only.
        PayloadTypeRegistry.configurationC2S()
            .register(ReleasePayload.TYPE, ReleasePayload.CODEC);

        // EARLY runs before default-phase listeners, so a client is checked before later configure
        // listeners run.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(EARLY, (handler, server) -> {
            // a client without the channel could never answer the task: name what's missing
            if (!ServerConfigurationNetworking.canSend(handler, ProtocolPayload.TYPE)) {
                // No task is added, so configuration never waits on an answer that cannot come.
                handler.method_52396(missing());
                return;
            }
            // Configuration stays open until the protocol receiver completes this task by
            // ProtocolTask.TYPE.
            handler.addTask(new ProtocolTask());
        });

        ServerConfigurationNetworking.registerGlobalReceiver(ReleasePayload.TYPE, (payload, context) -> {
            // Only a refusal acts; no task waits on the release payload, so an accepted stamp
            // needs no reply.
            Optional<class_2561> refusal = refusal(payload.stamp());
            if (refusal.isPresent()) context.networkHandler().method_52396(refusal.get());
        });

        ServerConfigurationNetworking.registerGlobalReceiver(ProtocolPayload.TYPE, (payload, context) -> {
            // Exact string match against "38"; any other answer, including "038", is a mismatch.
            if (ProtocolPayload.ours().protocol().equals(payload.protocol())) {
                context.networkHandler().completeTask(ProtocolTask.TYPE);
                return;
            }
            // The task is never completed; the disconnect ends configuration.
            context.networkHandler().method_52396(mismatch(payload.protocol()));
        });
    }

    /** the reason to refuse a client with the given release stamp, if
     *  any; a refusal is logged. */
    private static Optional<class_2561> refusal(String stamp) {
        Optional<class_2561> refusal = Releases.refusalOfClient(stamp);
        refusal.ifPresent(text -> Fantasy.LOGGER.info("Refusing a client with other mounts: {}", text.getString()));
        return refusal;
    }

    /** the refusal for a client that cannot receive the protocol payload. */
    private static class_2561 missing() {
        return class_2561.method_43470(modName() + " " + modVersion() + " is required to join this server.");
    }

    /** the refusal for a client with another protocol, naming both. */
    private static class_2561 mismatch(String theirs) {
        // The "38" here must equal ProtocolPayload.ours(). The client's text keeps only word
        // characters, '.', '+' and '-', so "3 8!" shows as "3?8?".
        return class_2561.method_43470(modName() + " doesn't match this server's: it runs "
            + modVersion() + " (network protocol 38), you have network protocol "
            + theirs.replaceAll("[^\\w.+-]", "?") + ". Install the server's version to join.");
    }

    private static String modName() {
        // Falls back to the mod id when no container is found.
        return FabricLoader.getInstance().getModContainer("fantasymounts")
            .map(mod -> mod.getMetadata().getName()).orElse("fantasymounts");
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("fantasymounts")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    record ProtocolPayload(String protocol) implements class_8710 {
        static final class_8710.class_9154<ProtocolPayload> TYPE =
            new class_8710.class_9154<>(Fantasy.id("protocol"));
        /**
         * Decoding fails for protocol strings longer than MAX_PROTOCOL_LENGTH.
         */
        static final class_9139<class_2540, ProtocolPayload> CODEC =
            class_9135.method_56364(MAX_PROTOCOL_LENGTH)
                .method_56432(ProtocolPayload::new, ProtocolPayload::protocol).method_56430();

        static ProtocolPayload ours() {
            // The protocol both sides must send; keep it in step with the text in mismatch().
            return new ProtocolPayload("38");
        }

        public class_8710.class_9154<ProtocolPayload> method_56479() {
            return TYPE;
        }
    }

    record ReleasePayload(String stamp) implements class_8710 {
        static final class_8710.class_9154<ReleasePayload> TYPE =
            new class_8710.class_9154<>(Fantasy.id("release"));
        static final class_9139<class_2540, ReleasePayload> CODEC =
            class_9135.method_56364(MAX_STAMP_LENGTH)
                .method_56432(ReleasePayload::new, ReleasePayload::stamp).method_56430();

        static ReleasePayload ours() {
            return new ReleasePayload(Releases.stamp().encode());
        }

        public class_8710.class_9154<ReleasePayload> method_56479() {
            return TYPE;
        }
    }

    private static final class ProtocolTask implements class_8605 {
        /**
         * completeTask looks the task up by this type, so the receiver must use this same
         * constant.
         */
        static final class_8605.class_8606 TYPE = new class_8605.class_8606(Fantasy.id("protocol").toString());

        /**
         * Sent once when the task starts; the client's answer arrives through the protocol
         * receiver.
         */
        public void method_52376(Consumer<class_2596<?>> sender) {
            sender.accept(ServerConfigurationNetworking.createS2CPacket(ProtocolPayload.ours()));
        }

        public class_8605.class_8606 method_52375() {
            return TYPE;
        }
    }
}
