// Stand-in for Minecraft's traceable entity (intermediary class_8046): only what the mod uses.
package net.minecraft;

public interface class_8046 {
    class_1297 method_24921();
}
