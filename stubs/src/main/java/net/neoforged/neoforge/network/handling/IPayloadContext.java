// Stand-in for NeoForge's IPayloadContext (not the real loader): the connection a payload arrived on.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    net.minecraft.class_1657 player();

    void disconnect(net.minecraft.class_2561 reason);
}
