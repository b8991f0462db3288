// Stand-in for Minecraft's ageable mob (intermediary class_1296): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    private int age;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 level) { super(type, level); }

    public class_1296 method_5613(class_3218 level, class_1296 partner) { return null; }
    public int method_5618() { return age; }
    public void method_5614(int age) { this.age = age; }
    public void method_5615(int ticks) { age = age < 0 ? Math.min(0, age + ticks) : age; }
    @Override public boolean method_6109() { return age < 0; }
}
