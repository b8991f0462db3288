// Stand-in for NeoForge's RegisterClientCommandsEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent extends net.neoforged.bus.api.Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher;

    public RegisterClientCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> getDispatcher() { return dispatcher; }
}
