// Stand-in for Minecraft's entity model (intermediary class_583): only what the mod uses.
package net.minecraft;

public abstract class class_583<T> {
    protected final class_630 field_52932;

    protected class_583(class_630 root) { this.field_52932 = root; }

    /** Poses the parts for a state; the base resets nothing. */
    public void method_2819(T state) {}
}
