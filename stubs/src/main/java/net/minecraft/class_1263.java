// Stand-in for Minecraft's container (intermediary class_1263): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1263 {
    int method_5439();
    class_1799 method_5438(int slot);
    void method_5447(int slot, class_1799 stack);
    class_1799 method_5441(int slot);
    default void method_5431() {}
    default void method_5435(class_1657 player) {}
    default void method_5432(class_1657 player) {}
}
