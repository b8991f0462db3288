// Stand-in for Minecraft's particle provider (intermediary class_707): only what the mod uses.
package net.minecraft;

@FunctionalInterface
public interface class_707<T extends class_2394> {
    class_703 method_3090(T type, class_638 level, double x, double y, double z, double xd, double yd, double zd, class_5819 random);
}
