// Stand-in for NeoForge's RegisterCommandsEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher;

    public RegisterCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> getDispatcher() { return dispatcher; }
}
