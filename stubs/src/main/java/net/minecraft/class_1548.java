// Stand-in for Minecraft's creeper (intermediary class_1548): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1548 extends class_1588 {
    private int fuseSpeed = -1;

    public class_1548(class_1299<? extends class_1548> type, class_1937 level) { super(type, level); }

    public void method_7005(int speed) { fuseSpeed = speed; }
}
