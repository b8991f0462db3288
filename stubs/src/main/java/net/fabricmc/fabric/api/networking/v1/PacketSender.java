// Stand-in for Fabric API's PacketSender (not the real library): sends payloads back over one connection.
package net.fabricmc.fabric.api.networking.v1;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(net.minecraft.class_8710 payload);
}
