package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.client.gui.ConfigHubScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Gives Mod Menu a factory for the config hub screen. */
public final class FabricModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor takes the parent screen that Mod Menu passes to the factory.
        return ConfigHubScreen::new;
    }
}
