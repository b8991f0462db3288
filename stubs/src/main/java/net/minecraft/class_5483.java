// Stand-in for Minecraft's mob spawn settings (intermediary class_5483): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** A biome's spawns: per category a weighted list of spawner data, and the creature spawn probability. */
public class class_5483 {
    private final Map<class_1311, Spawns> spawns = new EnumMap<>(class_1311.class);
    private float creatureProbability = 0.1F;

    public class_5483() {}

    public Spawns method_31004(class_1311 category) { return spawns.computeIfAbsent(category, c -> new Spawns()); }
    public float method_31002() { return creatureProbability; }

    /** The weighted spawner data of one category. */
    public static final class Spawns {
        private final List<class_6010<class_1964>> entries = new ArrayList<>();

        public List<class_6010<class_1964>> method_34994() { return entries; }
    }

    /** What spawns: the entity type and its group size bounds. */
    public record class_1964(class_1299<?> comp_3488, int comp_3489, int comp_3490) {
    }
}
