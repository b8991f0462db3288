package com.galvomex.fantasy.compat;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_2338;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

/** Spawn checks for world-generation and natural placement. */
public final class NaturalSpawns {
    private NaturalSpawns() {}

    /** The spawn reason for a world-generation or a natural placement. */
    public static class_3730 reason(boolean generating) {
        // Every check and finalizeSpawn derive the reason from the same flag, so a spawn is never
        // checked under one reason and finalized under another.
        return generating ? class_3730.field_16472 : class_3730.field_16459;
    }

    /** The mob's own spawn rules plus its obstruction check. */
    public static boolean positionOk(class_1308 mob, class_5425 level, boolean generating) {
        // Both checks must pass. The obstruction check runs only after the spawn rules pass.
        return mob.method_5979(level, reason(generating)) && mob.method_5957(level);
    }

    /** The type's registered spawn placement rules at {@code pos}. */
    public static boolean spawnRulesOk(class_1299<?> type, class_5425 level, class_2338 pos, class_5819 random, boolean generating) {
        return class_1317.method_20638(type, level, reason(generating), pos, random);
    }

    /** Run the mob's one-shot spawn setup and return the next group data. */
    public static class_1315 finalizeSpawn(
            class_1308 mob,
            class_5425 level,
            class_1266 difficulty,
            boolean generating,
            class_1315 data) {
        return mob.method_5943(level, difficulty, reason(generating), data);
    }
}
