// Stand-in for Minecraft's humanoid model (intermediary class_572): only what the mod uses.
package net.minecraft;

public class class_572<T> extends class_583<T> {
    public class_572(class_630 root) { super(root); }
}
