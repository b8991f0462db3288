// Stand-in for Fabric API's BiomeModifications (not the real library): records the spawns and features added to biomes (no world generation).
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public final class BiomeModifications {
    private static final List<Spawn> SPAWNS = new ArrayList<>();
    private static final List<Feature> FEATURES = new ArrayList<>();

    private BiomeModifications() {}

    public static void addFeature(Predicate<BiomeSelectionContext> selector, net.minecraft.class_2893.class_2895 step,
                                  net.minecraft.class_5321<net.minecraft.class_6796> placedFeature) {
        // Only appends to a list; in Fabric API the same call registers a modification that is
        // applied to the matching biomes when a world loads.
        FEATURES.add(new Feature(selector, step, placedFeature));
    }

    public static void addSpawn(Predicate<BiomeSelectionContext> selector, net.minecraft.class_1311 spawnGroup,
                                net.minecraft.class_1299<?> entityType, int weight, int minGroupSize, int maxGroupSize) {
        SPAWNS.add(new Spawn(selector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
    }

    /** Host side: what was added. */
    public static List<Spawn> spawns() { return Collections.unmodifiableList(SPAWNS); }
    public static List<Feature> features() { return Collections.unmodifiableList(FEATURES); }

    public record Spawn(Predicate<BiomeSelectionContext> selector, net.minecraft.class_1311 spawnGroup,
                        net.minecraft.class_1299<?> entityType, int weight, int minGroupSize, int maxGroupSize) {}

    public record Feature(Predicate<BiomeSelectionContext> selector, net.minecraft.class_2893.class_2895 step,
                          net.minecraft.class_5321<net.minecraft.class_6796> placedFeature) {}
}
