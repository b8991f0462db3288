// Stand-in for NeoForge's ServerAboutToStartEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.server.MinecraftServer server;

    public ServerAboutToStartEvent(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

}
