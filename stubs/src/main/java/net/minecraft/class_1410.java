// Stand-in for Minecraft's wall-climbing navigation (intermediary class_1410): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1410 extends class_1409 {
    public class_1410(class_1308 mob, class_1937 level) { super(mob, level); }
}
