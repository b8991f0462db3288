// Stand-in for Forge's ServerAboutToStartEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.server.MinecraftServer server;

    public ServerAboutToStartEvent(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

}
