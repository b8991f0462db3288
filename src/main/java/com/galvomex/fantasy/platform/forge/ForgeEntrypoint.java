package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.platform.Services;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entry point for fantasymounts: builds the portable core, then registers the events.
 *
 * <p>Client-only wiring (screens, renderers, particles, key mappings, overlays) lives in
 * {@link ForgeClient}, which is referenced only behind a {@code dist.isClient()} guard so it is
 * never loaded on a dedicated server.
 */
@Mod("fantasymounts")
public final class ForgeEntrypoint {

    /**
     * Forge constructs this class once per game load.
     */
    public ForgeEntrypoint() {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();

        // Core init and platform attach run before any listener is registered. The cast assumes
        // the Forge platform service is the one loaded here.
        Fantasy.init();
        ((ForgePlatform) Services.PLATFORM).attach(context);

        ForgeEvents.register(context.getModEventBus());

        // ForgeClient is touched only inside this guard, so a dedicated server never loads its
        // client-only references.
        if (FMLEnvironment.dist.isClient()) {
            ForgeClient.register(context.getModEventBus(), ModLoadingContext.get().getActiveContainer());
        }
    }
}
