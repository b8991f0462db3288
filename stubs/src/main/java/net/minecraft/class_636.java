// Stand-in for Minecraft's client game mode (intermediary class_636): only what the mod uses.
package net.minecraft;

public class class_636 {
    /**
     * Whether opening the inventory shows the ridden vehicle's inventory instead: the client's player rides a mob, which
     * in the stand-in has its own inventory screen (class_1308.method_6722); the mod's InventoryKeyMixin decides first.
     */
    public boolean method_2895() { class_746 player = class_310.method_1551().field_1724; return player != null && player.method_5854() instanceof class_1308; }
    /** Presses a menu button (container id, button id); the stand-in start sends it to the server's open menu. */
    public void method_2900(int containerId, int buttonId) { if (buttonSink != null) buttonSink.accept(containerId, buttonId); }
    public java.util.function.BiConsumer<Integer, Integer> buttonSink;
}
