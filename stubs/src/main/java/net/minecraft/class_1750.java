// Stand-in for Minecraft's block place context (intermediary class_1750): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1750 extends class_1838 {
    public class_1750(class_1838 context) { super(context); }
}
