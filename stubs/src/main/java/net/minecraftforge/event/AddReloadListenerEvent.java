// Stand-in for Forge's AddReloadListenerEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<net.minecraft.class_3302> listeners = new java.util.ArrayList<>();

    public void addListener(net.minecraft.class_3302 listener) { listeners.add(listener); }
    public java.util.List<net.minecraft.class_3302> getListeners() { return listeners; }
}
