// Stand-in for Fabric API's EntityRendererRegistry (not the real library): the renderer factory of each entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntityRendererRegistry {
    private static final Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> FACTORIES = new LinkedHashMap<>();

    private EntityRendererRegistry() {}

    public static <E extends net.minecraft.class_1297> void register(net.minecraft.class_1299<? extends E> type, net.minecraft.class_5617<E> factory) {
        FACTORIES.put(type, factory);
    }

    /** Host side: the factories registered so far. */
    public static Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> factories() { return FACTORIES; }
}
