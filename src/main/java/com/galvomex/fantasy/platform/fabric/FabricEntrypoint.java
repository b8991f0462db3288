package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.lure.LureBrewing;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.platform.entity.LoaderMount;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric entrypoint.
 */
public final class FabricEntrypoint implements ModInitializer {

    @Override
    public void onInitialize() {
        // The loader-neutral platform work
        Fantasy.init();
        LureBrewing.registerMixes();

        FabricHandshake.register();
        FabricEvents.register();
        FabricSpawns.register();
        FabricFeatures.register();
        // Adds the mount load and unload hooks on the server, and on the client when running
        // there.
        LoaderMount.install();

        // The gametest class may be absent, so it is only registered when present
        if (Fantasy.hasClass("com.galvomex.fantasy.platform.fabric.FabricGameTests")) {
            // Reached only after the class is confirmed present, so the reference never fails to
            // load.
            FabricGameTests.register();
        }
    }

    static FabricPlatform platform() {
        // Throws if the platform service isn't the Fabric one.
        return (FabricPlatform) Services.PLATFORM;
    }
}
