// Stand-in for Minecraft's inventory screen (intermediary class_490): only what the mod uses.
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1703 menu, class_1661 inventory) { super(menu, inventory, class_2561.method_43471("container.crafting")); }

    @Override protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {}
    /** Draws the screen (the mod's MountEffectsInventoryMixin adds to its tail). */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) { super.method_25394(graphics, mouseX, mouseY, partialTick); }

    /** Draws an entity in a box following the mouse; the stand-in draws nothing (mixins wrap its head and return). */
    public static void method_2486(class_332 graphics, int x0, int y0, int x1, int y1, int scale, float yOffset,
            float mouseX, float mouseY, class_1309 entity) {}
}
