package com.galvomex.fantasy.network;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * General message handler that takes care of all repetitive parts of message setup,
 * namely the work enqueuing and the encoder and decoder functions. People are then left to only
 * think about the actual logic that needs to be executed when receiving the packet.
 */
public abstract class FantasyMessageHandler<MSG extends FantasyMessage> implements BiConsumer<MSG, Supplier<NetworkEvent.Context>> {


    @Override
    public void accept(MSG msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued on the context's work queue rather than run inline, so beforeHandling and
        // handleMessage run there and not in the network callback.
        ctx.get().enqueueWork(() -> {
            msg.beforeHandling(ctx.get());
            handleMessage(msg, ctx.get());
        });
        // Marked as handled straight away, before the queued work has run.
        ctx.get().setPacketHandled(true);

    }

    /**
     * Contains the logic to handle processing of the message.
     *
     * @param msg The message itself.
     * @param ctx The message's network context.
     */
    protected abstract void handleMessage(MSG msg, NetworkEvent.Context ctx);

    /**
     * Builds the channel encoder. A failed write is only printed; the packet still goes out with
     * whatever was written before the failure.
     */
    protected BiConsumer<MSG, PacketBuffer> encoder() {
        return (message, packetBuffer) -> {
            try {
                message.writePacketData(packetBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Builds the channel decoder. Each packet is read into a fresh instance, and a failed read
     * yields null instead of a message.
     */
    protected Function<PacketBuffer, MSG> decoder() {
        return (packetBuffer) -> {
            MSG message = createMessage();
            try {
                message.readPacketData(packetBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return message;
        };
    }

    /**
     * Called once per decoded packet, so it should return a new instance each time rather than a
     * shared one.
     */
    protected abstract MSG createMessage();


}
