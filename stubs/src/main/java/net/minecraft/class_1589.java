// Stand-in for Minecraft's mob with its own jump (intermediary class_1589): only what the mod uses (a mixin target). Not the real thing.
package net.minecraft;

public class class_1589 extends class_1308 {
    public class_1589(class_1299<? extends class_1589> type, class_1937 level) { super(type, level); }

    @Override protected void method_6043() { this.field_64356 = true; }
}
