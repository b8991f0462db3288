// Stand-in for Minecraft's particle type (intermediary class_2396): only what the mod uses.
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
    private final boolean alwaysShow;

    protected class_2396(boolean alwaysShow) { this.alwaysShow = alwaysShow; }

}
