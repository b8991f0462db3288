// Stand-in for Minecraft's particle options (intermediary class_2394): only what the mod uses.
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295();
}
