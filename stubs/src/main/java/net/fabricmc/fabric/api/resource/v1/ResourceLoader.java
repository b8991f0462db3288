// Stand-in for Fabric API's ResourceLoader (not the real library): the reload listeners of each resource type, in order.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceLoader {
    private static final Map<net.minecraft.class_3264, ResourceLoader> LOADERS = new EnumMap<>(net.minecraft.class_3264.class);
    private final Map<net.minecraft.class_2960, net.minecraft.class_3302> reloaders = new LinkedHashMap<>();

    private ResourceLoader() {}

    public static ResourceLoader get(net.minecraft.class_3264 type) { return LOADERS.computeIfAbsent(type, t -> new ResourceLoader()); }

    public void registerReloader(net.minecraft.class_2960 id, net.minecraft.class_3302 reloader) {
        if (reloaders.putIfAbsent(id, reloader) != null) throw new IllegalArgumentException("Reloader " + id + " is already registered");
    }

    /** Host side: the reload listeners in registration order. */
    public Map<net.minecraft.class_2960, net.minecraft.class_3302> reloaders() { return reloaders; }
}
