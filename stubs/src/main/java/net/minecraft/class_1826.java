// Stand-in for Minecraft's spawn egg item (intermediary class_1826): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1826 extends class_1792 {
    public class_1826(class_1793 settings) { super(settings); }
}
