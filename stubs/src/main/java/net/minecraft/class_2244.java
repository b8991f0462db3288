// Stand-in for Minecraft's bed block (intermediary class_2244): only what the mod uses.
package net.minecraft;

public class class_2244 extends class_2248 {
    public class_2244(class_4970.class_2251 settings) { super(settings); }
}
