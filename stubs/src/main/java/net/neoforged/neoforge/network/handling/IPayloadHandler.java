// Stand-in for NeoForge's IPayloadHandler (not the real loader): handles one arrived payload.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T extends net.minecraft.class_8710> {
    void handle(T payload, IPayloadContext context);
}
