package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.registry.ModItems;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.class_1935;
import net.minecraft.class_1959;
import net.minecraft.class_2893;
import net.minecraft.class_3962;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Adds the blossom berry patch to the biomes in the {@code fantasy:grows_blossom_berries} tag, and makes blossom
 * berries compostable.
 */
final class FabricFeatures {

    /**
     * Holds only static registration and is never instantiated.
     */
    private FabricFeatures() {}

    /**
     * Must run during mod init, before biomes are built, for the feature to reach them.
     */
    static void register() {
        // The tag is looked up in the biome registry. Biomes are listed by data packs, not here.
        class_6862<class_1959> biomes = class_6862.method_40092(class_7924.field_41236,
                Lookup.identifier("fantasy", "grows_blossom_berries"));
        // Refers to the placed feature only by key, so data must define
        // fantasy:blossom_berry_patch under that id.
        BiomeModifications.addFeature(BiomeSelectors.tag(biomes), class_2893.class_2895.field_13178,
                class_5321.method_29179(class_7924.field_41245, Lookup.identifier("fantasy", "blossom_berry_patch")));

        // Compost chance for blossom berries
        class_3962.field_17566.put((class_1935) ModItems.BLOSSOM_BERRIES.get(), 0.3f);
    }
}
