// Stand-in for Minecraft's experience orb (intermediary class_1303): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1303 extends class_1297 {
    public class_1303(class_1299<? extends class_1303> type, class_1937 level) { super(type, level); }
}
