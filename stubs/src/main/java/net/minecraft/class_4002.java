// Stand-in for Minecraft's sprite set (intermediary class_4002): only what the mod uses.
package net.minecraft;

public interface class_4002 {
    class_1058 method_18138(int index, int max);
    class_1058 method_74304();
}
