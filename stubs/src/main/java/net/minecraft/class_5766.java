// Stand-in for Minecraft's amphibious path navigation (intermediary class_5766): only what the mod uses.
package net.minecraft;

public class class_5766 extends class_1408 {
    public class_5766(class_1308 mob, class_1937 level) { super(mob, level); }
}
