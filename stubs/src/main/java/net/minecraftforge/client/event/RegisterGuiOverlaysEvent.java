// Stand-in for Forge's RegisterGuiOverlaysEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<String, IGuiOverlay> aboveAll = new java.util.LinkedHashMap<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) { aboveAll.put(id, overlay); }
    public java.util.Map<String, IGuiOverlay> getAboveAll() { return aboveAll; }

    /** One HUD overlay, drawn each frame. */
    @FunctionalInterface
    public interface IGuiOverlay {
        void render(Object gui, net.minecraft.class_332 graphics, float partialTick, int screenWidth, int screenHeight);
    }
}
