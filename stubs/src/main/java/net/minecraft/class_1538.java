// Stand-in for Minecraft's lightning bolt (intermediary class_1538): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1538 extends class_1297 {
    private boolean cosmetic;

    public class_1538(class_1299<? extends class_1538> type, class_1937 level) { super(type, level); }

    public void method_29498(boolean cosmetic) { this.cosmetic = cosmetic; }
}
