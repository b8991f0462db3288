// Stand-in for Forge's ForgeRegistry (not the real loader): only the old-id aliases of one registry, which the game's
// registry then reads on lookup.
package net.minecraftforge.registries;

public class ForgeRegistry<V> {
    private final net.minecraft.class_5321<? extends net.minecraft.class_2378<V>> key;

    public ForgeRegistry(net.minecraft.class_5321<? extends net.minecraft.class_2378<V>> key) { this.key = key; }

    public void addAlias(net.minecraft.class_2960 from, net.minecraft.class_2960 to) { ((net.minecraft.class_2370<?>) net.minecraft.class_7923.byKey(key)).addAlias(from, to); }

}
