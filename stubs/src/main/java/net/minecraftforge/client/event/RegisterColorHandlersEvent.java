// Stand-in for Forge's RegisterColorHandlersEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event {

    public static class Item extends RegisterColorHandlersEvent {
        private final java.util.Map<net.minecraft.class_1792, net.minecraft.class_326> colors = new java.util.LinkedHashMap<>();

    public void register(net.minecraft.class_326 color, net.minecraft.class_1792... items) { for (net.minecraft.class_1792 item : items) colors.put(item, color); }
    }
}
