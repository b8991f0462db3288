// Stand-in for Minecraft's monster (intermediary class_1588): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 level) { super(type, level); }

    /** Whether the spot is dark enough for monsters: no sky or block light. */
    public static boolean method_20679(class_5425 level, class_2338 pos, class_5819 random) {
        return level.method_8314(class_1944.field_9284, pos) == 0 && level.method_8314(class_1944.field_9282, pos) == 0;
    }
}
