// Stand-in for Minecraft's container screen (intermediary class_465): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected final class_2561 field_29347;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected int field_25267 = 8, field_25268 = 6, field_25269 = 8, field_25270;
    protected class_1735 field_2787;

    public class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = menu;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25270 = field_2779 - 94;
    }

    public T method_17577() { return field_2797; }
    /** Host side: the slot's place on the screen, the screen's left and top plus the slot's own (the stand-in start lists it). */
    public int[] place(class_1735 slot) { return new int[] {field_2776 + slot.field_7873, field_2800 + slot.field_7872}; }

    @Override protected void method_25426() {
        this.field_2776 = (field_22789 - field_2792) / 2;
        this.field_2800 = (field_22790 - field_2779) / 2;
    }
    @Override public void method_25393() { method_37432(); }
    protected void method_37432() {}
    @Override public boolean method_25421() { return false; }
    @Override public boolean method_64507() { return true; }
    protected boolean method_2381(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + field_2792 || mouseY >= top + field_2779;
    }
    protected abstract void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY);
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {}
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {}
    /**
     * Only the item's name; the game gives its full tooltip lines.
     */
    protected List<class_2561> method_51454(class_1799 stack) { return new ArrayList<>(List.of(stack.method_7964())); }
    /**
     * Only background then labels; the game also draws widgets, slots and the tooltip here.
     */
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_2389(graphics, partialTick, mouseX, mouseY);
        method_2388(graphics, mouseX, mouseY);
    }
}
