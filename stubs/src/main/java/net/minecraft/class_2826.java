// Stand-in for Minecraft's chunk section (intermediary class_2826): only what the mod uses.
package net.minecraft;

import java.util.function.Predicate;

/** A 16x16x16 cube of a chunk, read through the level. */
public class class_2826 {
    private final class_1937 level;
    private final class_2338 origin;

    class_2826(class_1937 level, class_2338 origin) { this.level = level; this.origin = origin; }

    public class_2680 method_12254(int x, int y, int z) { return level.method_8320(origin.method_10069(x, y, z)); }
    public boolean method_19523(Predicate<class_2680> test) {
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) if (test.test(method_12254(x, y, z))) return true;
        return false;
    }
    public boolean method_38292() { return !method_19523(state -> !state.method_26215()); }
}
