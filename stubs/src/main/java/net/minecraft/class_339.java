// Stand-in for Minecraft's abstract widget (intermediary class_339): only what the mod uses.
package net.minecraft;

/** A widget's place, size, message and flags; draws nothing. */
public abstract class class_339 {
    private int x, y, width, height;
    private class_2561 message;
    private boolean focused, hovered;
    private float alpha = 1.0F;
    public boolean field_22764 = true;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public void method_25358(int width) { this.width = width; }
    public class_2561 method_25369() { return message; }
    public boolean method_25370() { return focused; }
    public boolean method_49606() { return hovered; }
    public void method_25350(float alpha) { this.alpha = alpha; }
    public void method_25365(boolean focused) { this.focused = focused; }
    public boolean method_25405(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }
    /** A click inside an active widget is its own (the screen then focuses it). */
    public boolean method_25402(class_11909 event, boolean doubleClick) { return field_22763 && method_25405(event.comp_4798(), event.comp_4799()); }
    public boolean method_25404(class_11908 event) { return false; }
    public boolean method_25400(class_11905 event) { return false; }
}
