package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.data.MountData;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The game tests on NeoForge, for development builds; the release jar leaves this class out. Once a server
 * has started, every catalogue mount must have a definition loaded from the data packs.
 */
final class NeoForgeGameTests {

    private NeoForgeGameTests() {}

    /** Server events are on the game bus; the mod bus is taken for tests that need registration events. */
    static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> {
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
