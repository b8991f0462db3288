// Stand-in for Minecraft's slime (intermediary class_1621): only what the mod uses (a mixin target). Not the real thing.
package net.minecraft;

public class class_1621 extends class_1308 {
    public class_1621(class_1299<? extends class_1621> type, class_1937 level) { super(type, level); }

    @Override protected void method_6043() { this.field_64356 = true; }
}
