// Stand-in for Minecraft's client game mode (intermediary class_636): only what the mod uses.
package net.minecraft;

public class class_636 {
    /** Whether opening the inventory shows the ridden vehicle's inventory instead (the mod's InventoryKeyMixin decides). */
    public boolean method_2895() { return false; }
    /** Presses a menu button (container id, button id); the stand-in start may route it to the server. */
    public void method_2900(int containerId, int buttonId) { if (buttonSink != null) buttonSink.accept(containerId, buttonId); }
    public java.util.function.BiConsumer<Integer, Integer> buttonSink;
}
