// Stand-in for Minecraft's arrow (intermediary class_1667): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1667 extends class_1665 {
    private final class_1799 stack;

    public class_1667(class_1937 level, class_1309 owner, class_1799 stack, class_1799 weapon) {
        super(null, level, owner);
        this.stack = stack;
        if (owner != null) method_5814(owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321());
    }
}
