// Stand-in for Minecraft's natural spawner (intermediary class_1948): only what the mod uses (mixin targets). Not the real thing.
package net.minecraft;

import java.util.List;

public final class class_1948 {
    private class_1948() {}

    /** The per-chunk creature pass: while the biome's creature chance hits, a group of one weighted creature tries to land
     *  around a column of the chunk, each mob through its type's spawn rules, its own checks and its spawn setup. */
    public static void method_8661(class_5425 level, class_6880<class_1959> biome, class_1923 chunkPos, class_5819 random) {
        class_5483 spawns = biome.comp_349().method_30966();
        List<class_6010<class_5483.class_1964>> pool = spawns.method_31004(class_1311.field_6294).method_34994();
        int total = pool.stream().mapToInt(class_6010::comp_2543).sum();
        while (total > 0 && random.method_43057() < spawns.method_31002()) {
            int pick = random.method_43048(total);
            class_5483.class_1964 data = pool.get(0).comp_2542();
            for (class_6010<class_5483.class_1964> entry : pool) if ((pick -= entry.comp_2543()) < 0) { data = entry.comp_2542(); break; }
            int count = data.comp_3489() + random.method_43048(1 + data.comp_3490() - data.comp_3489());
            int x = chunkPos.method_8326() + random.method_43048(16), z = chunkPos.method_8328() + random.method_43048(16);
            class_1315 group = null;
            for (int i = 0; i < count; i++, x += random.method_43048(5) - random.method_43048(5), z += random.method_43048(5) - random.method_43048(5)) {
                class_2338 pos = method_8658(level, data.comp_3488(), x, z);
                if (!class_1317.method_20638(data.comp_3488(), level, class_3730.field_16472, pos, random)
                        || !(data.comp_3488().method_5883(level.method_8410(), class_3730.field_16472) instanceof class_1308 mob)) continue;
                mob.method_5814(x + 0.5, pos.method_10264(), z + 0.5);
                if (!mob.method_5979(level, class_3730.field_16472) || !mob.method_5957(level)) continue;
                group = mob.method_5943(level, level.method_8404(pos), class_3730.field_16472, group);
                level.method_30771(mob);
            }
        }
    }
    /** The spot a mob of the type would spawn in the column: on top of the column's highest block. */
    private static class_2338 method_8658(class_4538 level, class_1299<?> type, int x, int z) {
        return new class_2338(x, level instanceof class_1937 l ? l.method_8624(class_2902.class_2903.field_13203, x, z) : 0, z);
    }
}
