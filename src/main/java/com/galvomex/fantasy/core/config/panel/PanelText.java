package com.galvomex.fantasy.core.config.panel;

/**
 * The language keys of the settings panel, all under one prefix.
 */
public final class PanelText {

    /** The prefix every panel key shares. */
    public static final String PREFIX = "fantasy.world_settings.";

    private PanelText() {
    }

    /** The key of a row's text. */
    public static String setting(PanelRow row) {
        // A textKey of "speed" gives "fantasy.world_settings.setting.speed".
        return PREFIX + "setting." + row.textKey();
    }

    /** The key naming a panel category. */
    public static String category(PanelCategory category) {
        return PREFIX + "category." + category.key();
    }

    /** Any other panel key, by name. */
    public static String key(String name) {
        // The name goes straight after the prefix's trailing dot; no separator is added.
        return PREFIX + name;
    }
}
