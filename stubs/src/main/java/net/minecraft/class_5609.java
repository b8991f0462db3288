// Stand-in for Minecraft's mesh definition (intermediary class_5609): only what the mod uses.
package net.minecraft;

public class class_5609 {
    private final class_5610 root = new class_5610(class_5606.method_32108(), class_5603.field_27701);

    public class_5609() {}

    public class_5610 method_32111() { return root; }
}
