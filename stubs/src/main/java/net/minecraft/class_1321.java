// Stand-in for Minecraft's tamable animal (intermediary class_1321): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1321 extends class_1429 implements class_6025 {
    private boolean tamed;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 level) { super(type, level); }

    public boolean method_6181() { return tamed; }
    @Override public class_10583<class_1309> method_66287() { return null; }
    @Override public class_1309 method_35057() { return null; }
}
