// Stand-in for Forge's ServerStoppedEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.server.MinecraftServer server;

    public ServerStoppedEvent(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

}
