// Stand-in for one of Minecraft's block kinds (intermediary class_4864): only what the mod uses (an instanceof check).
package net.minecraft;

public class class_4864 extends class_2248 {
    public class_4864(class_4970.class_2251 properties) { super(properties); }
}
