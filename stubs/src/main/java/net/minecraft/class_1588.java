// Stand-in for Minecraft's monster (intermediary class_1588): only what the mod uses. Not the real thing.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 level) { super(type, level); }

    /** Whether the spot is dark enough for monsters: sky light at most a random 0 to 31, no block light, and the light
     *  level (with the night's darkening) at most a random 0 to 7. */
    public static boolean method_20679(class_5425 level, class_2338 pos, class_5819 random) {
        if (level.method_8314(class_1944.field_9284, pos) > random.method_43048(32)) return false;
        if (level.method_8314(class_1944.field_9282, pos) > 0) return false;
        return level.method_8410().method_22339(pos) <= random.method_43048(8);
    }
}
