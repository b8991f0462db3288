// Stand-in for Minecraft's natural spawner (intermediary class_1948): only what the mod uses (mixin targets). Not the real thing.
package net.minecraft;

public final class class_1948 {
    private class_1948() {}

    /** The per-chunk creature pass (no world generation here, so nothing spawns by itself). */
    public static void method_8661(class_5425 level, class_6880<class_1959> biome, class_1923 chunkPos, class_5819 random) {}
    /** The spot a mob of the type would spawn in the column: the stand-in keeps no height map, so y is the bottom. */
    private static class_2338 method_8658(class_4538 level, class_1299<?> type, int x, int z) { return new class_2338(x, 0, z); }
}
