package com.galvomex.fantasy.compat;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_5321;

/** World access: heights, time, spawns. */
public final class Levels {
    private static final int HOLD_RADIUS = 2;

    private Levels() {}

    public static int minY(class_1937 level) {
        return level.method_31607();
    }

    /** The level's respawn position. */
    public static class_2338 spawnPos(class_3218 level) {
        return level.method_74854().method_74897();
    }

    /** The ground under a position, falling back to the ground at spawn, or the spawn itself. */
    public static class_2338 groundOrSpawn(class_3218 level, class_2338 pos) {
        int minY = minY(level);
        class_2338 column = level.method_8598(class_2902.class_2903.field_13197, pos);
        // A column whose top is at or below minY is treated as having no ground.
        if (column.method_10264() > minY) return column;
        // One dimension key uses the fixed field_25144 position instead of spawnPos.
        class_2338 spawn = level.method_27983() == class_1937.field_25181 ? class_3218.field_25144 : spawnPos(level);
        class_2338 top = level.method_8598(class_2902.class_2903.field_13197, spawn);
        // When the spawn column has no ground either, the spawn position itself is returned
        // unchanged.
        return top.method_10264() > minY ? top : spawn;
    }

    /** Milliseconds per tick at the level's tick rate. */
    public static double millisPerTick(class_1937 level) {
        return level.method_54719().method_54749();
    }

    public static boolean isNight(class_1937 level) {
        return level.method_23886();
    }

    public static long dayTime(class_1937 level) {
        return level.method_8532();
    }

    /** Moon phase 0..7, full moon at 0. */
    public static int moonPhase(class_1937 level) {
        // Example: day time 50000 is day 2, so phase 2. Negative times wrap with floorMod: -1 is
        // day -1, so phase 7.
        return (int) Math.floorMod(Math.floorDiv(dayTime(level), 24000L), 8L);
    }

    /** A registry key's namespaced id, e.g. {@code minecraft:overworld}. */
    public static class_2960 keyId(class_5321<?> key) {
        return key.method_29177();
    }

    /** Adds a chunk ticket with radius {@link #HOLD_RADIUS} around this chunk. */
    public static void holdChunk(class_3218 level, class_1923 pos) {
        level.method_14178().method_66009(class_3230.field_54211, pos, HOLD_RADIUS);
    }

    /** True when the chunk's entities are loaded. */
    public static boolean entitiesLoaded(class_3218 level, class_1923 pos) {
        return level.method_37116(pos.method_8324());
    }

    // Caches the id text of the last dimension asked for.
    private static volatile DimensionText lastDimension;

    /** The level's dimension id as text. */
    public static String dimensionId(class_1937 level) {
        class_5321<class_1937> key = level.method_27983();
        // The cached record is read once into a local so that key and text come from the same
        // snapshot, even if another thread replaces it. Keys are compared by identity, so a
        // distinct but equal key only costs a rebuild.
        DimensionText last = lastDimension;
        if (last == null || last.key() != key) {
            last = new DimensionText(key, keyId(key).toString());
            lastDimension = last;
        }
        return last.text();
    }

    private record DimensionText(class_5321<class_1937> key, String text) {}
}
