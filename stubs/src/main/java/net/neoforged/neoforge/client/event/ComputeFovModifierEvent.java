// Stand-in for NeoForge's ComputeFovModifierEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class ComputeFovModifierEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.class_1657 player;
    private final float fovModifier;
    private float newFovModifier;

    public ComputeFovModifierEvent(net.minecraft.class_1657 player, float fovModifier, float newFovModifier) {
        this.player = player;
        this.fovModifier = fovModifier;
        this.newFovModifier = newFovModifier;
    }

    public net.minecraft.class_1657 getPlayer() { return player; }
    public float getFovModifier() { return fovModifier; }
    public float getNewFovModifier() { return newFovModifier; }
    public void setNewFovModifier(float newFovModifier) { this.newFovModifier = newFovModifier; }
}
