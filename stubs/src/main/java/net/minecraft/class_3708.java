// Stand-in for Minecraft's barrel block (intermediary class_3708): only what the mod uses (an instanceof check).
package net.minecraft;

public class class_3708 extends class_2248 {
    public class_3708(class_4970.class_2251 properties) { super(properties); }
}
