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
    /** On the server a living ageable mob's age moves toward 0 by one each tick: a baby grows up, a parent's rest runs out. */
    @Override public void method_6007() {
        if (age != 0 && method_5805() && !method_73183().method_8608()) age += age < 0 ? 1 : -1;
        super.method_6007();
    }
    /** An ageable mob's spawn starts a group when none is given (the game's ageable group data). */
    @Override public class_1315 method_5943(class_5425 level, class_1266 difficulty, class_3730 reason, class_1315 data) {
        return super.method_5943(level, difficulty, reason, data != null ? data : new class_4697());
    }

    /** The group data of ageable mobs spawned together. */
    public static class class_4697 implements class_1315 {}
}
