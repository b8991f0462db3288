// Stand-in for Minecraft's level accessor (intermediary class_1936): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1936 extends class_4538 {
    default boolean method_8608() { return false; }
    default class_2874 method_8597() { return class_2874.OVERWORLD_LIKE; }
    default boolean method_8652(class_2338 pos, class_2680 state, int flags) { return false; }
    default class_6880<class_1959> method_23753(class_2338 pos) { return null; }
    default int method_8314(class_1944 layer, class_2338 pos) { return 0; }
}
