// Stand-in for Minecraft's fireball (intermediary class_1677): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1677 extends class_1676 {
    public class_1677(class_1937 level, class_1309 owner, class_243 velocity) {
        super(null, level);
        method_7432(owner);
        method_18799(velocity);
        if (owner != null) method_5814(owner.method_23317(), owner.method_23318(), owner.method_23321());
    }
}
