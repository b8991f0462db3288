// Stand-in for NeoForge's AddClientReloadListenersEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent extends net.neoforged.bus.api.Event {
    private final java.util.Map<net.minecraft.class_2960, net.minecraft.class_3302> listeners = new java.util.LinkedHashMap<>();

    public void addListener(net.minecraft.class_2960 id, net.minecraft.class_3302 listener) { listeners.put(id, listener); }
    public java.util.Map<net.minecraft.class_2960, net.minecraft.class_3302> getListeners() { return listeners; }
}
