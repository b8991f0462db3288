package com.galvomex.fantasy.core.config.panel;

import java.util.Locale;

/** Where a setting shows in the panel. */
public enum PanelCategory {
    RIDING, ABILITIES, LEVELLING, STATS, SKILLS, TAMING, SPAWNING, WILD, WHISTLE,
    LOOKS, QUESTS, BIOMES, MOUNTS;

    /** The lower-case name, for keys. */
    public String key() {
        // Locale.ROOT keeps the key the same under any default locale, e.g. "looks".
        return name().toLowerCase(Locale.ROOT);
    }
}
