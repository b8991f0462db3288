// Stand-in for Minecraft's projectile (intermediary class_1676): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1676 extends class_1297 {
    private class_1297 owner;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 level) { super(type, level); }

    public void method_7432(class_1297 owner) { this.owner = owner; }
    public class_1297 method_24921() { return owner; }
    /**
     * Minecraft may hit an owner it has left; this stub never does.
     */
    protected boolean method_26958(class_1297 target) { return target.method_5863() && target != owner; }
    protected void method_7488(class_239 hit) {
        if (hit instanceof class_3966 entityHit) method_7454(entityHit);
        else if (hit instanceof class_3965 blockHit) method_24920(blockHit);
    }
    protected void method_7454(class_3966 result) {}
    protected void method_24920(class_3965 result) {}
}
