// Stand-in for Minecraft's marker entity (intermediary class_6335): only what the mod uses.
package net.minecraft;

public class class_6335 extends class_1297 {
    public class_6335(class_1299<?> type, class_1937 level) { super(type, level); }
}
