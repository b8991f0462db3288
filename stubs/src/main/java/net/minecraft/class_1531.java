// Stand-in for Minecraft's armor stand (intermediary class_1531): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1531 extends class_1309 {
    private boolean marker;

    public class_1531(class_1299<? extends class_1531> type, class_1937 level) { super(type, level); }

    public boolean method_6912() { return marker; }
}
