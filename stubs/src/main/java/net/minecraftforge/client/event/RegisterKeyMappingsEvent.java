// Stand-in for Forge's RegisterKeyMappingsEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<net.minecraft.class_304> mappings = new java.util.ArrayList<>();

    public void register(net.minecraft.class_304 mapping) { mappings.add(mapping); }
}
