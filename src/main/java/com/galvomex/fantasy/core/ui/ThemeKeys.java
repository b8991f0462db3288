/*
 * Names what a theme may speak for fonts, text styles, colours, skins, skin states and sprites,
 * and checks skin keys against those names. isSkinKey accepts a plain skin name or a base.state
 * pair, and baseOf extracts the base from such a pair. ThemeDefaults fills every name in TEXT and
 * COLORS, and each of its skin keys passes isSkinKey.
 */
package com.galvomex.fantasy.core.ui;

import java.util.Set;

/**
 * The rendering vocabulary a theme file may speak.
 */
public final class ThemeKeys {

    private ThemeKeys() {}

    /**
     * All three font names are also in TEXT.
     */
    public static final Set<String> FONTS = Set.of("title", "heading", "body");

    public static final Set<String> TEXT = Set.of(
            "title", "heading", "body", "dim", "accent", "good", "bad", "picked", "rare", "value",
            "unit", "label", "list", "list_selected", "list_dim", "lore", "desc", "effect",
            "tab", "tab_selected", "button", "button_disabled", "key", "badge",
            "medal", "legend", "chip", "chip_accent", "chip_effect", "coat",
            "tooltip_title", "tooltip", "tooltip_dim", "tooltip_effect",
            "toast_title", "toast_alert", "toast",
            "hud", "hud_dim", "hud_title", "hud_good", "hud_north",
            "field", "field_hint", "pin");

    public static final Set<String> COLORS = Set.of(
            "link", "link_outline", "select", "pulse", "here",
            "locked_overlay", "open_overlay", "cooldown_overlay", "dim_overlay");

    public static final Set<String> SKINS = Set.of(
            "window", "divider", "tab", "toggle", "badge",
            "socket", "socket_overlay", "slot", "tile", "chip", "card", "medal",
            "xp_track", "xp_fill",
            "progress_track", "progress_fill",
            "road_track", "road_fill", "road_tier", "road_stem", "meter_track", "meter_fill",
            "key", "button", "field", "list",
            "row", "tree", "node", "node_keystone", "node_capstone", "node_overlay", "pip",
            "tooltip", "toast", "portrait", "portrait_backdrop", "portrait_ground",
            "coat_bar", "control", "scroll_track", "scroll_thumb",
            "hud_tile", "stamina_track", "stamina_fill",
            "side_tab", "page", "drop_cap");

    /**
     * A state never stands as a key on its own; it only counts after the first dot of a skin key.
     */
    public static final Set<String> STATES = Set.of(
            "hover", "selected", "disabled", "primary", "alt",
            "locked", "open", "available", "learned", "picked", "removing", "excluded",
            "keystone", "capstone", "up", "accent", "effect",
            "good", "bad", "lit", "dim", "big", "low", "ready", "unseen", "new", "focused",
            "small");

    public static final Set<String> SPRITES = Set.of("medal", "corner", "crest", "gem", "gem_empty");

    /** Whether {@code key} names a real skin slot, including a base.state pair. */
    public static boolean isSkinKey(String key) {
        // Splits at the first dot only, so node.learned passes as node plus learned, while a.b.c
        // fails because b.c is not a state. A bare state such as hover fails because it is not in
        // SKINS, and a null key throws from indexOf.
        int dot = key.indexOf('.');
        if (dot < 0) return SKINS.contains(key);
        return SKINS.contains(key.substring(0, dot)) && STATES.contains(key.substring(dot + 1));
    }

    /** The base of a base.state key, or null when the key has no state. */
    public static String baseOf(String key) {
        // Checks neither half: button.hover gives button, and a key that starts with a dot gives
        // an empty base.
        int dot = key.indexOf('.');
        return dot < 0 ? null : key.substring(0, dot);
    }
}
