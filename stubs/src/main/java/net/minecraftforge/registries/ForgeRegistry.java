// Stand-in for Forge's ForgeRegistry (not the real loader): only the old-id aliases of one registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

public class ForgeRegistry<V> {
    private final Map<net.minecraft.class_2960, net.minecraft.class_2960> aliases = new LinkedHashMap<>();

    public ForgeRegistry(net.minecraft.class_5321<? extends net.minecraft.class_2378<V>> key) { }

    public void addAlias(net.minecraft.class_2960 from, net.minecraft.class_2960 to) { aliases.put(from, to); }

}
