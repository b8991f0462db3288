/*
 * Builds the base theme that ThemeLibrary.build puts at the root of every resolved chain, beneath
 * Vanilla and any parsed theme. theme() assembles a Theme from three private builders, text(),
 * colors() and skins(). Each builder fills a new HashMap keyed by names from ThemeKeys, drawing on
 * the shared shade constants and the well/raised helpers. Nothing is cached: each call to theme()
 * builds fresh maps, so one build never shares a map with the next. The key strings here must stay
 * in step with the sets in ThemeKeys, which name the vocabulary a theme file may speak.
 */
package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The rendering vocabulary every theme inherits unless it overrides part of it: the fantasy
 * defaults.
 */
public final class ThemeDefaults {

    /**
     * Private because the class only holds static values and builders and is never instantiated.
     */
    private ThemeDefaults() {}

    /** The id of the defaults theme that every resolved chain starts from. */
    public static final Id ID = Id.fantasy("defaults");

    // ---- Shared shades ------------------------------------------------------------------------

    static final int PANEL        = 0xFFC6C6C6;
    /**
     * LIGHT and SHADE are the two colours that raised(), the window bevel and the side_tab bevel
     * all pass in that order; LIGHT also serves as plain white text throughout.
     */
    static final int LIGHT        = 0xFFFFFFFF;
    static final int SHADE        = 0xFF555555;
    /**
     * SLOT fills sockets, slots and chips through well(). SLOT_DARK is the second colour of most
     * sunken bevels here, while the divider uses SLOT in its place.
     */
    static final int SLOT         = 0xFF8B8B8B;
    static final int SLOT_DARK    = 0xFF373737;
    /**
     * BLACK outlines the cut borders, the node and pip borders, and the medal text.
     */
    static final int BLACK        = 0xFF000000;
    /** Dark grey: label text drawn without a shadow. */
    static final int LABEL        = 0xFF404040;
    /**
     * GOLD covers hud_title text, the pulse colour, badge and progress fills, and the lit or
     * learned borders and pips; GOLD_DARK only borders the badge.
     */
    static final int GOLD         = 0xFFF0C040;
    static final int GOLD_DARK    = 0xFF5E4300;

    /**
     * Only the text, colour and skin maps are filled; the description string, both Optionals and
     * the other two maps are left empty, so the defaults contribute nothing there.
     */
    public static Theme theme() {
        return new Theme(ID,
                "theme.fantasy.vanilla", "",
                Optional.empty(), Optional.empty(),
                Map.of(),
                text(), colors(), skins(), Map.of());
    }

    // ---- Text ---------------------------------------------------------------------------------

    private static Map<String, TextStyle> text() {
        // Fills exactly the 45 names in ThemeKeys.TEXT, no more and no fewer, so adding a name to
        // one side means adding it to the other.
        Map<String, TextStyle> t = new HashMap<>();
        t.put("title",        TextStyle.plain(LABEL));
        t.put("heading",      TextStyle.plain(LABEL));
        t.put("body",         TextStyle.plain(LABEL));
        t.put("dim",          TextStyle.plain(0xFF4F4F4F));
        t.put("accent",       TextStyle.plain(0xFF5E4300));
        t.put("good",         TextStyle.plain(0xFF155C20));
        t.put("bad",          TextStyle.plain(0xFF8C2020));
        t.put("picked",       TextStyle.plain(0xFF0B4F70));
        t.put("rare",         TextStyle.plain(0xFF1F4FA0));
        t.put("value",        TextStyle.plain(LABEL));
        t.put("unit",         TextStyle.plain(0xFF4F4F4F));
        t.put("label",        TextStyle.plain(0xFF4F4F4F));
        t.put("list",         TextStyle.shadowed(0xFFE0E0E0));
        t.put("list_selected", TextStyle.shadowed(LIGHT));
        t.put("list_dim",     TextStyle.shadowed(0xFF8A8A8A));
        t.put("lore",         TextStyle.plain(LABEL));
        t.put("desc",         TextStyle.plain(0xFF4A4A4A));
        t.put("effect",       TextStyle.plain(0xFF1F4E8C));
        t.put("tab",          TextStyle.plain(LABEL));
        t.put("tab_selected", TextStyle.shadowed(0xFFF0F0F0));
        t.put("button",       TextStyle.shadowed(LIGHT));
        t.put("button_disabled", TextStyle.plain(0xFFA0A0A0));
        t.put("key",          TextStyle.shadowed(LIGHT));
        t.put("badge",       TextStyle.plain(0xFF3A2A00));
        // medal is the only style built with outlined, taking BLACK as its second colour; every
        // other entry is plain or shadowed.
        t.put("medal",        TextStyle.outlined(0xFF80FF20, BLACK));
        t.put("legend",       TextStyle.shadowed(LIGHT));
        t.put("chip",         TextStyle.shadowed(LIGHT));
        t.put("chip_accent",  TextStyle.shadowed(0xFFFFFF55));
        t.put("chip_effect",  TextStyle.shadowed(0xFF8FD8FF));
        t.put("coat",         TextStyle.shadowed(0xFFF0F0F0));
        t.put("tooltip_title", TextStyle.shadowed(LIGHT));
        t.put("tooltip",      TextStyle.shadowed(0xFFAAAAAA));
        t.put("tooltip_dim",  TextStyle.shadowed(0xFF808080));
        t.put("tooltip_effect", TextStyle.shadowed(0xFF5555FF));
        t.put("toast_title",  TextStyle.plain(0xFFFFFF00));
        t.put("toast_alert",  TextStyle.plain(0xFFFF5555));
        t.put("toast",        TextStyle.plain(LIGHT));
        t.put("hud",          TextStyle.shadowed(LIGHT));
        t.put("hud_dim",      TextStyle.shadowed(0xFF8A8A8A));
        t.put("hud_title",    TextStyle.shadowed(GOLD));
        t.put("hud_good",     TextStyle.shadowed(0xFF7FD84A));
        t.put("hud_north",    TextStyle.shadowed(0xFFFF5555));
        t.put("field",        TextStyle.shadowed(0xFFE0E0E0));
        t.put("field_hint",   TextStyle.plain(0xFF707070));
        t.put("pin",          TextStyle.shadowed(LIGHT));
        return t;
    }

    // ---- Colors -------------------------------------------------------------------------------

    private static Map<String, Integer> colors() {
        // Fills exactly the nine names in ThemeKeys.COLORS. Unlike text and skins, these values
        // are bare ints rather than style or skin objects.
        Map<String, Integer> c = new HashMap<>();
        c.put("link",         0xFF6A6A6A);
        c.put("link_outline", 0x00000000);
        c.put("select",       LIGHT);
        c.put("pulse",        GOLD);
        c.put("here",         LABEL);
        c.put("locked_overlay",   0x99202020);
        c.put("open_overlay",     0x55202020);
        c.put("cooldown_overlay", 0xA0000000);
        c.put("dim_overlay",      0xA0101010);
        return c;
    }

    // ---- Skins --------------------------------------------------------------------------------

    /** Sunken well: socket, slot, chip. */
    static Skin well(int fill) {
        // well and raised share one fill-plus-bevel shape and differ only in the bevel factory and
        // its second colour: SLOT_DARK for a well, SHADE for a raised face, with LIGHT first in
        // both.
        return Skin.of(Skin.Fill.of(fill), Skin.Bevel.sunken(LIGHT, SLOT_DARK));
    }

    /** Raised face: a control you press. */
    static Skin raised(int fill) {
        return Skin.of(Skin.Fill.of(fill), Skin.Bevel.raised(LIGHT, SHADE));
    }

    private static Map<String, Skin> skins() {
        // Every key put here is either a name in ThemeKeys.SKINS or a base.state pair that
        // ThemeKeys.isSkinKey accepts. For example, node_keystone.learned splits at its first dot
        // into node_keystone and learned, and both are listed. Each state entry spells out a whole
        // skin: tab.hover repeats raised() with only the fill lighter.
        Map<String, Skin> s = new HashMap<>();
        // window and side_tab use the cut forms of fill and border. window builds its bevel
        // through the Bevel constructor with two extra numbers and a flag, instead of the sunken
        // or raised factories.
        s.put("window", Skin.of(Skin.Fill.cut(PANEL), Skin.Border.cut(BLACK),
                new Skin.Bevel(LIGHT, SHADE, 2, 1, false)));
        s.put("divider", Skin.of(Skin.Bevel.sunken(LIGHT, SLOT)));
        s.put("tab", raised(0xFFC6C6C6));
        s.put("tab.hover", raised(0xFFD6D6D6));
        // Selecting a tab or toggle swaps its raised face for a well filled with the same value as
        // SLOT.
        s.put("tab.selected", well(0xFF8B8B8B));
        s.put("toggle", raised(0xFFC6C6C6));
        s.put("toggle.hover", raised(0xFFD6D6D6));
        s.put("toggle.selected", well(0xFF8B8B8B));
        s.put("badge", Skin.of(Skin.Fill.of(GOLD), Skin.Border.of(GOLD_DARK)));
        s.put("badge.new", Skin.of(Skin.Fill.of(0xFFFFFF55), Skin.Border.of(0xFF3A3A00)));
        // socket, slot and chip all use well(SLOT); socket.lit keeps that fill and bevel and adds
        // a border of GOLD and LIGHT.
        s.put("socket", well(SLOT));
        s.put("socket.lit", Skin.of(Skin.Fill.of(SLOT), Skin.Bevel.sunken(LIGHT, SLOT_DARK),
                Skin.Border.of(GOLD, LIGHT)));
        s.put("slot", well(SLOT));
        // tile and card start as Skin.NONE and gain only a fill in their hover entries.
        s.put("tile", Skin.NONE);
        s.put("tile.hover", Skin.of(Skin.Fill.of(0x40FFFFFF)));
        s.put("chip", well(SLOT));
        s.put("card", Skin.NONE);
        s.put("card.hover", Skin.of(Skin.Fill.of(0x40FFFFFF)));
        s.put("medal", Skin.of(Skin.Fill.cut(0xFF1E1E1E), Skin.Border.cut(BLACK)));
        // xp_track, progress_track, road_track and stamina_track are built identically, so the
        // bars differ only in their fill entries.
        s.put("xp_track", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF1B2633)));
        s.put("xp_fill", Skin.of(Skin.Fill.of(0xFF7FD84A), Skin.Bevel.raised(0xFFC8F59E, 0)));
        s.put("progress_track", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF1B2633)));
        s.put("progress_fill", Skin.of(Skin.Fill.of(GOLD)));
        s.put("road_track", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF1B2633)));
        s.put("road_fill", Skin.of(Skin.Fill.of(0xFF7FD84A)));
        s.put("road_tier", Skin.of(Skin.Fill.of(0xFF4A6A80)));
        s.put("road_tier.lit", Skin.of(Skin.Fill.of(0xFF6FD3FF)));
        s.put("road_stem", Skin.of(Skin.Fill.of(SLOT)));
        s.put("road_stem.lit", Skin.of(Skin.Fill.of(LABEL)));
        s.put("meter_track", Skin.of(Skin.Fill.of(BLACK)));
        s.put("meter_fill", Skin.of(Skin.Fill.of(0xFFA0A0A0)));
        s.put("meter_fill.up", Skin.of(Skin.Fill.of(0xFF55C040)));
        s.put("key", Skin.of(Skin.Fill.of(0xFF2E2E2E), Skin.Border.of(BLACK)));
        s.put("button", Skin.of(Skin.Fill.of(0xFF6F6F6F), Skin.Border.of(BLACK),
                new Skin.Bevel(0xFFAAAAAA, 0xFF565656, 1, 1, false)));
        s.put("button.hover", Skin.of(Skin.Fill.of(0xFF7E88BF), Skin.Border.of(LIGHT),
                new Skin.Bevel(0xFFBCC6FF, 0xFF59639C, 1, 1, false)));
        s.put("button.disabled", Skin.of(Skin.Fill.of(0xFF2C2C2C), Skin.Border.of(BLACK)));
        s.put("field", Skin.of(Skin.Fill.of(BLACK), Skin.Border.of(0xFFA0A0A0)));
        s.put("field.focused", Skin.of(Skin.Fill.of(BLACK), Skin.Border.of(LIGHT)));
        s.put("list", Skin.of(Skin.Fill.of(0xFF151515), Skin.Bevel.sunken(LIGHT, SLOT_DARK)));
        s.put("row", Skin.NONE);
        s.put("row.alt", Skin.of(Skin.Fill.of(0x0FFFFFFF)));
        s.put("row.hover", Skin.of(Skin.Fill.of(0x22FFFFFF)));
        s.put("row.selected", Skin.of(Skin.Fill.of(0x33000000), Skin.Border.of(LIGHT)));
        s.put("tree", Skin.of(Skin.Fill.of(0xFF202020), Skin.Bevel.sunken(LIGHT, SLOT_DARK)));
        // The node entries share one layout of border, fill and raised bevel and differ in
        // colours. learned, picked and removing use Fill.tint with 1.0 or 0.55 in place of a fixed
        // colour, and only removing changes the first border colour.
        s.put("node", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF3C3C3C), Skin.Bevel.raised(0xFF555555, 0xFF262626)));
        s.put("node.open", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF9A9A9A), Skin.Bevel.raised(0xFFC8C8C8, 0xFF555555)));
        s.put("node.available", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFFDDD0A0), Skin.Bevel.raised(LIGHT, 0xFF555555)));
        s.put("node.learned", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.tint(1.0), Skin.Bevel.raised(0xA0FFFFFF, 0x99000000)));
        s.put("node.picked", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.tint(0.55), Skin.Bevel.raised(0x60FFFFFF, 0x99000000)));
        s.put("node.removing", Skin.of(Skin.Border.of(0xFFFF7A6E, LIGHT), Skin.Fill.tint(0.55), Skin.Bevel.raised(0x60FFFFFF, 0x99000000)));
        s.put("node.excluded", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF5A2E2E), Skin.Bevel.raised(0xFF7A4A4A, 0xFF2E1414)));
        // Keystone and capstone are built identically and stack two borders before the fill. Their
        // learned forms switch the second border to GOLD and take the fill and bevel of
        // node.learned.
        s.put("node_keystone", Skin.of(Skin.Border.of(BLACK, -2), Skin.Border.of(0xFF8A6A20, LIGHT), Skin.Fill.of(0xFF3C3C3C), Skin.Bevel.raised(0xFF555555, 0xFF262626)));
        s.put("node_keystone.learned", Skin.of(Skin.Border.of(BLACK, -2), Skin.Border.of(GOLD, LIGHT), Skin.Fill.tint(1.0), Skin.Bevel.raised(0xA0FFFFFF, 0x99000000)));
        s.put("node_capstone", Skin.of(Skin.Border.of(BLACK, -2), Skin.Border.of(0xFF8A6A20, LIGHT), Skin.Fill.of(0xFF3C3C3C), Skin.Bevel.raised(0xFF555555, 0xFF262626)));
        s.put("node_capstone.learned", Skin.of(Skin.Border.of(BLACK, -2), Skin.Border.of(GOLD, LIGHT), Skin.Fill.tint(1.0), Skin.Bevel.raised(0xA0FFFFFF, 0x99000000)));
        // node_overlay and socket_overlay are both a bare tint at 1.0 and differ only in the
        // second argument, 3 against 1.
        s.put("node_overlay", Skin.of(Skin.Fill.tint(1.0, 3)));
        s.put("socket_overlay", Skin.of(Skin.Fill.tint(1.0, 1)));
        s.put("pip", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF2A2A2A)));
        s.put("pip.learned", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(GOLD)));
        s.put("pip.picked", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF6FD3FF)));
        s.put("pip.removing", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFFFF7A6E)));
        s.put("tooltip", Skin.of(Skin.Fill.cut(0xF0100010), Skin.Border.of(0xFF5000FF, 1)));
        s.put("toast", Skin.of(Skin.Fill.cut(0xFF212121), Skin.Border.cut(BLACK), Skin.Border.of(0xFF555555, 1)));
        // toast.bad keeps toast's layout of cut fill, cut BLACK border and a second border of
        // width argument 1, and changes only the fill and outer border colours.
        s.put("toast.bad", Skin.of(Skin.Fill.cut(0xFF2A1616), Skin.Border.cut(BLACK), Skin.Border.of(0xFFC03A3A, 1)));
        s.put("portrait", Skin.of(Skin.Bevel.sunken(LIGHT, SLOT_DARK)));
        s.put("portrait_backdrop", Skin.of(Skin.Fill.of(BLACK)));
        s.put("portrait_ground", Skin.NONE);
        s.put("coat_bar", Skin.of(Skin.Fill.of(0x90000000)));
        s.put("control", Skin.of(Skin.Fill.of(0x90000000)));
        s.put("control.hover", Skin.of(Skin.Fill.of(0xC0505050), Skin.Border.of(0xC0FFFFFF)));
        s.put("control.selected", Skin.of(Skin.Fill.of(0xC0705010), Skin.Border.of(GOLD)));
        s.put("scroll_track", Skin.of(Skin.Fill.of(0xFF2A2A2A)));
        // scroll_thumb is built exactly like the unselected tab and toggle.
        s.put("scroll_thumb", raised(0xFFC6C6C6));
        s.put("hud_tile", Skin.of(Skin.Fill.of(0xB0101010), Skin.Border.of(0xFF5A5A5A)));
        s.put("hud_tile.ready", Skin.of(Skin.Fill.of(0xB0101010), Skin.Border.of(0xFFE8E8E8)));
        s.put("stamina_track", Skin.of(Skin.Border.of(BLACK, LIGHT), Skin.Fill.of(0xFF1B2633)));
        s.put("stamina_fill", Skin.of(Skin.Fill.of(0xFF5FB8F0), Skin.Bevel.raised(0xFFB6E2FF, 0)));
        // stamina_fill.low keeps the layout of stamina_fill, a fill plus a raised bevel with 0 as
        // its second colour, and swaps in other colours for both.
        s.put("stamina_fill.low", Skin.of(Skin.Fill.of(0xFFF2A93B), Skin.Bevel.raised(0xFFFFD58A, 0)));
        s.put("side_tab", Skin.of(Skin.Fill.cut(PANEL), Skin.Border.cut(BLACK),
                Skin.Bevel.raised(LIGHT, SHADE)));
        s.put("page", Skin.NONE);
        s.put("drop_cap", Skin.NONE);
        return s;
    }

}
