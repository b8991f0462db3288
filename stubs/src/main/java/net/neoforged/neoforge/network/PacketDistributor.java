// Stand-in for NeoForge's PacketDistributor (not the real loader): sends payloads from the server to players.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

public final class PacketDistributor {
    /** Host side: carries a payload to a player's client; set by the stand-in connection. */
    public static BiConsumer<net.minecraft.class_3222, net.minecraft.class_8710> wire = (player, payload) -> {};

    private PacketDistributor() {}

    public static void sendToPlayer(net.minecraft.class_3222 player, net.minecraft.class_8710 payload) { wire.accept(player, payload); }
}
