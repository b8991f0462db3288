// Stand-in for NeoForge's ClientPacketDistributor (not the real loader): sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

public final class ClientPacketDistributor {
    /** Host side: carries a payload to the server; set by the stand-in connection. */
    public static Consumer<net.minecraft.class_8710> wire = payload -> {};

    private ClientPacketDistributor() {}

    public static void sendToServer(net.minecraft.class_8710 payload) { wire.accept(payload); }
}
