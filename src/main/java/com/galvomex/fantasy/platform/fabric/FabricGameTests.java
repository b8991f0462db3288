package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.data.MountData;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * The game tests on Fabric, for development builds; the release jar leaves this class out. Once a server
 * has started, every catalogue mount must have a definition loaded from the data packs.
 */
final class FabricGameTests {

    private FabricGameTests() {}

    static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            int missing = 0;
            for (MountType type : MountCatalog.all()) {
                if (MountData.get(false).mount(type.id()).isEmpty()) {
                    Fantasy.LOGGER.error("[gametest] FAIL: no definition loaded for {}", type.id());
                    missing++;
                }
            }
            Fantasy.LOGGER.info("[gametest] {}: {} of {} mounts defined", missing == 0 ? "PASS" : "FAIL",
                    MountCatalog.all().size() - missing, MountCatalog.all().size());
        });
    }
}
