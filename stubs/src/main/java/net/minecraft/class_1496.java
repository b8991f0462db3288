// Stand-in for Minecraft's abstract horse (intermediary class_1496): only what the mod uses (a mixin target). Not the real thing.
package net.minecraft;

public abstract class class_1496 extends class_1429 {
    protected class_1496(class_1299<? extends class_1496> type, class_1937 level) { super(type, level); }

    /** A ridden jump: marks the motion as changed. */
    protected void method_45343(float strength, class_243 input) { this.field_64356 = true; }
}
