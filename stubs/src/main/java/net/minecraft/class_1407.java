// Stand-in for Minecraft's flying path navigation (intermediary class_1407): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1407 extends class_1408 {
    public class_1407(class_1308 mob, class_1937 level) { super(mob, level); }
}
