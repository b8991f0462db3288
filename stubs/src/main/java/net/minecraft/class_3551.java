// Stand-in for Minecraft's data fixers (intermediary class_3551): only what the mod uses.
package net.minecraft;

import com.mojang.datafixers.DataFixer;

public final class class_3551 {
    private class_3551() {}

    /** The game's data fixer; the stand-in knows no fixing rules, so data passes through as it is. */
    private static final DataFixer FIXER = new DataFixer() {
        @Override public <T> com.mojang.serialization.Dynamic<T> update(com.mojang.datafixers.DSL.TypeReference type,
                com.mojang.serialization.Dynamic<T> input, int version, int newVersion) { return input; }
    };

    public static DataFixer method_15450() { return FIXER; }
}
