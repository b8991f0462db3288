package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.Services;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The NeoForge entrypoint: initializes the mod, attaches the NeoForge platform to the mod bus
 * and registers the server-side listeners ({@link NeoForgeEvents}).
 */
@Mod("fantasymounts")
public final class NeoForgeEntrypoint {
    public NeoForgeEntrypoint(IEventBus modBus, ModContainer container) {
        // Shared init runs before the platform is attached and events are registered. The cast
        // below throws ClassCastException unless Services.PLATFORM is a NeoForgePlatform.
        Fantasy.init();
        ((NeoForgePlatform) Services.PLATFORM).attach(modBus, container);
        // Runs after attach, so the platform is bound to this mod bus before the server-side
        // listeners are added.
        NeoForgeEvents.register(modBus);
        // Game tests are registered only when their class is on the classpath.
        if (Fantasy.hasClass("com.galvomex.fantasy.platform.neoforge.NeoForgeGameTests")) {
            NeoForgeGameTests.register(modBus);
        }
    }
}
