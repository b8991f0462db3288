// Stand-in for Forge's TickEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public enum Phase { START, END }

    public static class ServerTickEvent extends TickEvent {
        public final Phase phase;
        private final net.minecraft.server.MinecraftServer server;

        public ServerTickEvent(Phase phase, net.minecraft.server.MinecraftServer server) { this.phase = phase; this.server = server; }

        public net.minecraft.server.MinecraftServer getServer() { return server; }
    }

    public static class ClientTickEvent extends TickEvent {
        public final Phase phase;

        public ClientTickEvent(Phase phase) { this.phase = phase; }
    }
}
