// Stand-in for NeoForge's ServerTickEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {

    public static class Pre extends ServerTickEvent {
        private final net.minecraft.server.MinecraftServer server;

        public Pre(net.minecraft.server.MinecraftServer server) {
            this.server = server;
        }

    }

    public static class Post extends ServerTickEvent {
        private final net.minecraft.server.MinecraftServer server;

        public Post(net.minecraft.server.MinecraftServer server) {
            this.server = server;
        }

        public net.minecraft.server.MinecraftServer getServer() { return server; }
    }
}
