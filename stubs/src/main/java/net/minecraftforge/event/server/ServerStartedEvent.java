// Stand-in for Forge's ServerStartedEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.server.MinecraftServer server;

    public ServerStartedEvent(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    public net.minecraft.server.MinecraftServer getServer() { return server; }
}
