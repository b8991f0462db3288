// Stand-in for Fabric API's BiomeSelectors (not the real library): picks biomes for a modification.
package net.fabricmc.fabric.api.biome.v1;

import java.util.function.Predicate;

public final class BiomeSelectors {
    private BiomeSelectors() {}

    public static Predicate<BiomeSelectionContext> tag(net.minecraft.class_6862<net.minecraft.class_1959> tag) {
        return context -> context.hasTag(tag);
    }
}
