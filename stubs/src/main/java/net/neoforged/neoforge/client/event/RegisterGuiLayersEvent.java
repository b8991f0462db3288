// Stand-in for NeoForge's RegisterGuiLayersEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event {
    private final java.util.Map<net.minecraft.class_2960, Layer> aboveAll = new java.util.LinkedHashMap<>();

    public void registerAboveAll(net.minecraft.class_2960 id, Layer layer) { aboveAll.put(id, layer); }
    public java.util.Map<net.minecraft.class_2960, Layer> getAboveAll() { return aboveAll; }

    /** One HUD layer, drawn each frame. */
    @FunctionalInterface
    public interface Layer {
        void render(net.minecraft.class_332 graphics, net.minecraft.class_9779 deltaTracker);
    }
}
