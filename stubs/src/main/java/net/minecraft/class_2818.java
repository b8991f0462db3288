// Stand-in for Minecraft's level chunk (intermediary class_2818): only what the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A 16-wide column of a level, read through the level's own block storage. */
public class class_2818 {
    private final class_1937 level;
    private final int chunkX, chunkZ;

    public class_2818(class_1937 level, int chunkX, int chunkZ) { this.level = level; this.chunkX = chunkX; this.chunkZ = chunkZ; }

    public int method_31602(int y) { return (y >> 4) - (level.method_31607() >> 4); }
    /**
     * Each call builds new section views that read the level, while Minecraft's chunk hands back
     * the same sections it stores.
     */
    public class_2826[] method_12006() {
        class_2826[] sections = new class_2826[level.method_31605() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new class_2826(level, new class_2338(chunkX << 4, level.method_31607() + (i << 4), chunkZ << 4));
        return sections;
    }
    public Map<class_2338, class_2586> method_12214() {
        Map<class_2338, class_2586> found = new LinkedHashMap<>();
        for (int y = level.method_31607(); y < level.method_31607() + level.method_31605(); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    class_2338 pos = new class_2338((chunkX << 4) + x, y, (chunkZ << 4) + z);
                    class_2586 entity = level.method_8321(pos);
                    if (entity != null) found.put(pos, entity);
                }
        return found;
    }
}
