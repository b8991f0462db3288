// Stand-in for Minecraft's bonemealable block (intermediary class_2256): only what the mod uses.
package net.minecraft;

public interface class_2256 {
    /** Whether bonemeal may grow the block here. */
    boolean method_9651(class_4538 level, class_2338 pos, class_2680 state);
    /** Grows the block once. */
    void method_9652(class_3218 level, class_5819 random, class_2338 pos, class_2680 state);
}
