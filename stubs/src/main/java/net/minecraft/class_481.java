// Stand-in for Minecraft's creative inventory screen (intermediary class_481): only what the mod uses.
package net.minecraft;

public class class_481 extends class_465<class_1703> {
    public class_481(class_1703 menu, class_1661 inventory) { super(menu, inventory, class_2561.method_43473()); }

    @Override protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {}
    /** Draws the screen (the mod's MountEffectsInventoryMixin adds to its tail). */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) { super.method_25394(graphics, mouseX, mouseY, partialTick); }
}
