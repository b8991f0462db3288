/*
 * Adds a reload listener for a resource type under an id by passing both to Fabric's
 * ResourceLoader for that type.
 */
package com.galvomex.fantasy.platform.fabric;

/** Registers reload listeners through Fabric's resource loader. */
final class FabricReloadListeners {

    private FabricReloadListeners() {}

    static void register(net.minecraft.class_3264 type, net.minecraft.class_2960 id, net.minecraft.class_3302 listener) {
        net.fabricmc.fabric.api.resource.v1.ResourceLoader.get(type).registerReloader(id, listener);
    }
}
