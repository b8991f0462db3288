// Stand-in for Minecraft's saved data (intermediary class_18): only what the mod uses.
package net.minecraft;

/** Saved data that remembers whether it changed since the last save. */
public abstract class class_18 {
    private boolean dirty;

    public void method_80() { dirty = true; }
    public void method_78(boolean dirty) { this.dirty = dirty; }
}
