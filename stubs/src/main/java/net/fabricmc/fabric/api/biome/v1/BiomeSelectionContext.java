// Stand-in for Fabric API's BiomeSelectionContext (not the real library): the biome a modification is asked about.
package net.fabricmc.fabric.api.biome.v1;

public interface BiomeSelectionContext {
    boolean hasTag(net.minecraft.class_6862<net.minecraft.class_1959> tag);
}
