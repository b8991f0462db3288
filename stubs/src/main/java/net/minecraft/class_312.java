// Stand-in for Minecraft's mouse handler (intermediary class_312): only what the mod uses.
package net.minecraft;

import org.joml.Vector2i;

/** The cursor position and the press/scroll entry points the mod's MouseHandlerMixin hooks. */
public class class_312 {
    private double x, y;
    private double field_1792;
    private final class_9928 scroll = new class_9928();
    private int scrolledX, scrolledY;

    public double method_1603() { return x; }
    public double method_1604() { return y; }
    /** Host side: the cursor moves to that point of the window (the stand-in start's clicks, a screen opened). */
    public void moveTo(double x, double y) { this.x = x; this.y = y; }

    /**
     * A mouse button went down or up (action 1 or 0): the loader's mouse-button event first (NeoForge, Forge; cancelled,
     * nothing more), then with a screen open the press or release goes to the screen at the cursor.
     */
    public void method_1601(long window, class_11910 button, int action) {
        this.field_1792 = System.nanoTime() / 1.0E9;
        if (standin.patch.Patches.current.mouseButton(button.comp_4801(), action, button.comp_4797())) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1755 == null) return;
        class_1041 w = client.method_22683();
        class_11909 click = new class_11909(x * w.method_4486() / w.method_4480(), y * w.method_4502() / w.method_4507(), button);
        if (action == 1) client.field_1755.method_25402(click, false);
        else client.field_1755.method_25406(click);
    }

    /**
     * The wheel turned: with a screen open it scrolls the screen at the cursor; else the loader's scroll event first
     * (NeoForge, Forge; cancelled, nothing more), then whole notches are counted.
     */
    public void method_1598(long window, double dx, double dy) {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 != null) {
            class_1041 w = client.method_22683();
            client.field_1755.method_25401(x * w.method_4486() / w.method_4480(), y * w.method_4502() / w.method_4507(), dx, dy);
            return;
        }
        if (standin.patch.Patches.current.mouseScrolled(dx, dy)) return;
        Vector2i notches = scroll.method_61971(dx, dy);
        scrolledX += notches.x;
        scrolledY += notches.y;
    }
}
