// Stand-in for NeoForge's RegisterKeyMappingsEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
    private final java.util.List<net.minecraft.class_304.class_11900> categories = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.class_304> mappings = new java.util.ArrayList<>();

    public void registerCategory(net.minecraft.class_304.class_11900 category) { categories.add(category); }
    public void register(net.minecraft.class_304 mapping) { mappings.add(mapping); }
}
