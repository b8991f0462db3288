// Stand-in for Minecraft's ServerConfigurationPacketListener (with NeoForge's extension methods): only what the mod calls.
package net.minecraft.network.protocol.configuration;

import net.minecraft.class_8710;

public interface ServerConfigurationPacketListener {
    /** Whether the connected client registered the payload's channel. */
    boolean hasChannel(class_8710.class_9154<?> type);

    /** Sends a payload to the client during configuration. */
    void send(class_8710 payload);
}
