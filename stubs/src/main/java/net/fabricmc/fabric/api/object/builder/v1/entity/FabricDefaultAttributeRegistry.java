// Stand-in for Fabric API's FabricDefaultAttributeRegistry (not the real library): the default attributes of each living entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FabricDefaultAttributeRegistry {
    private static final Map<net.minecraft.class_1299<? extends net.minecraft.class_1309>, net.minecraft.class_5132> ATTRIBUTES = new LinkedHashMap<>();

    private FabricDefaultAttributeRegistry() {}

    public static void register(net.minecraft.class_1299<? extends net.minecraft.class_1309> type, net.minecraft.class_5132 container) {
        ATTRIBUTES.put(type, container);
        net.minecraft.class_1309.DEFAULT_ATTRIBUTES.put(type, container); // the game's default attributes, as Fabric API adds them
    }

    /** Host side: the attributes registered for a type, or null. */
    public static net.minecraft.class_5132 get(net.minecraft.class_1299<?> type) { return ATTRIBUTES.get(type); }
}
