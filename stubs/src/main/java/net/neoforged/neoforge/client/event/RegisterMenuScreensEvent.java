// Stand-in for NeoForge's RegisterMenuScreensEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent extends net.neoforged.bus.api.Event {
    private final java.util.Map<net.minecraft.class_3917<?>, net.minecraft.class_3929.class_3930<?, ?>> screens = new java.util.LinkedHashMap<>();

    public <M extends net.minecraft.class_1703> void register(net.minecraft.class_3917<? extends M> menuType, net.minecraft.class_3929.class_3930<M, ?> constructor) { screens.put(menuType, constructor); }
    public java.util.Map<net.minecraft.class_3917<?>, net.minecraft.class_3929.class_3930<?, ?>> getScreens() { return screens; }
}
