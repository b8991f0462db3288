// Stand-in for Minecraft's abstract arrow (intermediary class_1665): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1665 extends class_1676 {
    /** Who may pick the arrow up. */
    public enum class_1666 { field_7593, field_7592 }

    public class_1666 field_7572 = class_1666.field_7593;
    private double damage = 2.0;

    protected class_1665(class_1299<? extends class_1665> type, class_1937 level) { super(type, level); }
    protected class_1665(class_1299<? extends class_1665> type, class_1937 level, class_1309 owner) { super(type, level); method_7432(owner); }

    public void method_7438(double damage) { this.damage = damage; }
}
