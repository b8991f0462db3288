// Stand-in for Minecraft's title screen (intermediary class_442): only what the mod uses.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }
}
