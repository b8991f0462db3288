// Stand-in for Forge's RegisterClientReloadListenersEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<net.minecraft.class_3302> listeners = new java.util.ArrayList<>();

    public void registerReloadListener(net.minecraft.class_3302 listener) { listeners.add(listener); }
    public java.util.List<net.minecraft.class_3302> getListeners() { return listeners; }
}
