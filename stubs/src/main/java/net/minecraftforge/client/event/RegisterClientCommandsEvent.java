// Stand-in for Forge's RegisterClientCommandsEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent extends net.minecraftforge.eventbus.api.Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher;

    public RegisterClientCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> getDispatcher() { return dispatcher; }
}
