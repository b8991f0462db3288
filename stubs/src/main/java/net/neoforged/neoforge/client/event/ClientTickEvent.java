// Stand-in for NeoForge's ClientTickEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {

    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
