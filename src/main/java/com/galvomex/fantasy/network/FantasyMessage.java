package com.galvomex.fantasy.network;

import java.io.IOException;

import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * Interface for a Forge network message container.
 * Prepare the message fields and the buffers for reading/writing of the fields.
 */
public interface FantasyMessage {

    /**
     * Logic that should be executed before handling the message.
     * Default implementation has no logic.
     *
     * @param ctx The message's network context.
     */
    default void beforeHandling(NetworkEvent.Context ctx) {
    }

    /**
     * Must read fields in the same order and types that writePacketData writes them, or every
     * later field is misread.
     */
    void readPacketData(PacketBuffer buf) throws IOException;

    /**
     * Counterpart of readPacketData; any change to the field layout here must be mirrored there.
     */
    void writePacketData(PacketBuffer buf) throws IOException;
}
