// Stand-in for Minecraft's render layer parent (intermediary class_3883): only what the mod uses.
package net.minecraft;

public interface class_3883<S extends class_10017, M> {
    /** The parent's model (a renderer returns the model it draws with). */
    default M method_4038() { return null; }
}
