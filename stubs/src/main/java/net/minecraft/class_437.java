// Stand-in for Minecraft's screen (intermediary class_437): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A screen's title, size and widgets; draws nothing. The stand-in start lists and clicks the widgets. */
public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** Opens (or resizes) the screen: sets the client and size, then builds the widgets. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_41843() { children.clear(); focused = null; method_25426(); }
    protected void method_25426() {}
    public void method_25393() {}
    public void method_25432() {}
    public void method_25419() { field_22787.method_1507(null); }
    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }
    public class_2561 method_25440() { return field_22785; }
    public class_2561 method_25435() { return method_25440(); }
    public boolean method_64507() { return false; }

    protected <T extends class_339> T method_37063(T widget) { children.add(widget); return widget; }
    protected void method_37066(class_339 widget) { children.remove(widget); if (focused == widget) method_25395(null); }
    public void method_25395(class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }
    public class_339 method_25399() { return focused; }
    protected void method_48265(class_339 widget) { method_25395(widget); }

    /** Draws the screen: its background (the widgets draw nothing in the stand-in). */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) { method_25420(graphics, mouseX, mouseY, partialTick); }
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean method_25402(class_11909 event, boolean doubleClick) {
        for (class_339 child : children) {
            if (child.method_25402(event, doubleClick)) { method_25395(child); return true; }
        }
        return false;
    }
    public boolean method_25403(class_11909 event, double dx, double dy) { return false; }
    public boolean method_25406(class_11909 event) { return false; }
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == 256 && method_25422()) { method_25419(); return true; }
        if (focused != null && focused.method_25404(event)) return true;
        if (event.comp_4795() != 258) return false;
        // Tab moves the focus to the next widget that can take it (shift-tab to the one before).
        List<class_339> can = children.stream().filter(w -> w.field_22764 && w.field_22763).toList();
        if (can.isEmpty()) return false;
        int step = (event.modifiers() & 1) != 0 ? -1 : 1;
        method_25395(can.get(Math.floorMod(can.indexOf(focused) + (focused == null && step < 0 ? 0 : step), can.size())));
        return true;
    }
    public boolean method_16803(class_11908 event) { return false; }
    /** A typed character goes to the focused widget. */
    public boolean method_25400(class_11905 event) { return focused != null && focused.method_25400(event); }
    public boolean method_25401(double x, double y, double scrollX, double scrollY) { return false; }

    /** Host side: the screen's title and widgets, for the stand-in start to list and click. */
    public class_2561 title() { return field_22785; }
    public List<class_339> children() { return children; }
}
