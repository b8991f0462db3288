// Stand-in for Forge's ClientPlayerNetworkEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {

    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
