// Stand-in for Minecraft's pathfinder mob (intermediary class_1314): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    protected class_1314(class_1299<? extends class_1314> type, class_1937 level) { super(type, level); }

    public float method_6144(class_2338 pos, class_4538 level) { return 0.0F; }
}
