/*
 * Unit tests for the interface layer: ARGB colour parsing and blending, where HUD pieces are
 * anchored and placed, tooltip placement, theme parsing errors, and a theme library that resolves
 * parent chains. Each theme inherits from Vanilla, the root. The library takes parsed themes plus
 * a map of load errors and records a problem per theme whose chain is broken, with getOrVanilla
 * falling back to Vanilla for those.
 */
package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class UiTest {

    static Theme theme(String id, String json) {
        return Theme.parse(Id.fantasy(id), JsonParser.parseString(json));
    }

    static String fail(String id, String json) {
        return assertThrows(DefinitionException.class, () -> theme(id, json)).getMessage();
    }

    @Test
    void coloursParseFormatAndBlend() {
        // Six hex digits get opaque alpha, and format leaves alpha out only when it is opaque.
        assertEquals(0xFF112233, Argb.parse("#112233"));
        assertThrows(IllegalArgumentException.class, () -> Argb.parse("#+12233"));
        assertEquals("#112233", Argb.format(0xFF112233));
        assertEquals("#00112233", Argb.format(0x00112233));
        // channels clamp at 255 and keep alpha; alpha blends without sign trouble
        assertEquals(0x80FF7800, Argb.shade(0x80C85000, 1.5));
        // At 0.5, alpha 0x80 and 0xFF blend to 0xC0 although 0xFF... as an int is negative; each
        // colour channel lands halfway, at 0x80, 0x40 and 0x20.
        assertEquals(0xC0804020, Argb.mix(0x80000000, 0xFFFF8040, 0.5));
    }

    @Test
    void anchorsKeepPiecesOnScreenAndRoundTrip() {
        // near the right edge: anchored there, and it stays that far in when the screen grows
        PiecePlace p = PiecePlace.at(380, 10, 20, 10, 400, 300);
        assertEquals(HudAnchor.TOP_RIGHT, p.anchor());
        assertEquals(580, p.left(20, 600));
        // within the middle band counts as centred, even well off centre
        PiecePlace mid = PiecePlace.at(250, 290, 20, 10, 400, 300);
        assertEquals(HudAnchor.BOTTOM_CENTER, mid.anchor());
        // a stored offset past the room still leaves the piece inside
        assertEquals(0, new PiecePlace(true, HudAnchor.TOP_RIGHT, 900, 0).left(20, 400));
        // beside a tracker: above it for bottom anchors, or beside it when that would leave the screen
        assertArrayEquals(new int[]{374, 251}, HudAnchor.BOTTOM_RIGHT.beside(new int[]{360, 270, 30, 20}, 0, 0, 16, 3, 2, 400, 300));
        assertArrayEquals(new int[]{341, 9}, HudAnchor.BOTTOM_RIGHT.beside(new int[]{360, 5, 30, 20}, 0, 0, 16, 3, 2, 400, 300));
        // With no tracker, the piece is placed from the anchor and margins alone.
        assertArrayEquals(new int[]{2, 2}, HudAnchor.CENTER.beside(null, 0, 0, 16, 3, 2, 10, 10));
        // tips flip to the cursor's left, and go above a control when there is no room below
        assertEquals(new TipPlacement.Point(338, 88), TipPlacement.byMouse(400, 100, 50, 20, 400, 300));
        assertEquals(new TipPlacement.Point(10, 17), TipPlacement.byControl(10, 50, 40, 20, 30, 30, 400, 100));
        assertEquals(new TipPlacement.Point(370, 73), TipPlacement.byControl(390, 50, 8, 20, 28, 20, 400, 100));
    }

    @Test
    void themesParseAndNameTheirFaults() {
        // A theme that names no parent gets Vanilla as its parent.
        assertEquals(Theme.VANILLA, theme("dark", "{\"name\":\"Dark\"}").parent().orElseThrow());
        // A schema newer than the reader is refused, and both numbers go into the message.
        assertEquals("fantasy:dark: schema: this theme needs a newer Fantasy Mounts (schema 2, this version reads 1)",
                fail("dark", "{\"schema\":2,\"name\":\"x\"}"));
        assertEquals("fantasy:vanilla: parent: Vanilla is the root of every theme and can't have a parent",
                fail("vanilla", "{\"name\":\"x\",\"parent\":\"dark\"}"));
        assertTrue(fail("dark", "{\"name\":\"x\",\"colors\":{\"nope\":\"#000000\"}}").startsWith("fantasy:dark: colors.nope: unknown colors key"));
        assertTrue(fail("dark", "{\"name\":\"x\",\"skins\":{\"tab.learned.x\":{\"fill\":\"#000000\"}}}")
                .startsWith("fantasy:dark: skins.tab.learned.x: not a skin this version paints"));
        assertEquals("fantasy:dark: skins.tab: a layer needs exactly one of fill, border, bevel or texture",
                fail("dark", "{\"name\":\"x\",\"skins\":{\"tab\":{}}}"));
    }

    @Test
    void libraryResolvesChainsAndReportsBrokenOnes() {
        Map<Id, Theme> files = new LinkedHashMap<>();
        files.put(Id.fantasy("dark"), theme("dark", "{\"name\":\"Dark\",\"colors\":{\"select\":\"#112233\"},"
                + "\"skins\":{\"tab\":{\"fill\":\"#000000\"}}}"));
        files.put(Id.fantasy("darker"), theme("darker", "{\"name\":\"Darker\",\"parent\":\"dark\"}"));
        files.put(Id.fantasy("a"), theme("a", "{\"name\":\"A\",\"parent\":\"b\"}"));
        files.put(Id.fantasy("b"), theme("b", "{\"name\":\"B\",\"parent\":\"a\"}"));
        files.put(Id.fantasy("child"), theme("child", "{\"name\":\"C\",\"parent\":\"broken\"}"));
        // The second map holds themes that failed to load, keyed by id with their error text.
        ThemeLibrary lib = ThemeLibrary.build(files, Map.of(Id.fantasy("broken"), "bad json"));
        ResolvedTheme darker = lib.get(Id.fantasy("darker")).orElseThrow();
        // The chain runs from the theme itself through each parent up to Vanilla.
        assertEquals(List.of(Id.fantasy("darker"), Id.fantasy("dark"), Theme.VANILLA), darker.chain());
        // The colour is inherited from dark, since darker sets none.
        assertEquals(0xFF112233, darker.color("select"));
        // the default tab.hover is dropped once tab itself is overridden: hover falls back to the new tab
        assertSame(darker.skin("tab"), darker.skin("tab.hover"));
        // Vanilla itself keeps a separate tab.hover skin.
        assertNotSame(lib.getOrVanilla(Theme.VANILLA).skin("tab"), lib.getOrVanilla(Theme.VANILLA).skin("tab.hover"));
        assertEquals("its parents go round in a loop: fantasy:a -> fantasy:b -> fantasy:a", lib.problems().get(Id.fantasy("a")));
        assertEquals("its parent fantasy:broken failed to load", lib.problems().get(Id.fantasy("child")));
        // A theme in a parent loop does not resolve, so getOrVanilla falls back to Vanilla.
        assertEquals(Theme.VANILLA, lib.getOrVanilla(Id.fantasy("a")).id());
        ThemeLibrary noVanilla = ThemeLibrary.build(Map.of(), Map.of(Theme.VANILLA, "bad json"));
        // Even a failed Vanilla load is reported, noting that the built-in copy is used.
        assertEquals("bad json (the built-in Vanilla is used instead)", noVanilla.problems().get(Theme.VANILLA));
    }
}
