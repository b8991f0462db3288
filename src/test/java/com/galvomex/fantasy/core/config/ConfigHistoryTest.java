/*
 * Runs the shipped migration histories CLIENT, SKILLS and BALANCE, and the legacy key carry-over,
 * against small documents. Each MapDocument starts stamped at format 1 and is migrated in place,
 * then read back by dotted path. The legacy migration instead takes a flat map and returns values
 * keyed by settings together with notes.
 */
package com.galvomex.fantasy.core.config;

import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.RidingHud;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigHistoryTest {

    @Test
    void clientFormatTwoPlacesHudPiecesWhereTheOffsetHadThem() {
        // Starting at format 1 makes every CLIENT step run.
        MapDocument doc = new MapDocument().with("configVersion", 1).with("hud.offsetX", 10).with("hud.offsetY", 2.5)
                .with("hud.showAbilities", false).with("hud.level.moved", true).with("hud.level.x", 1);
        ConfigHistory.CLIENT.migrate(doc);
        // Both offset keys are gone once the HUD pieces have been given places.
        assertNull(doc.at("hud.offsetX"));
        assertNull(doc.at("hud.offsetY"));
        // The expected x is tied to RidingHud.tilesRightOfCentre(), so it follows that layout
        // value.
        assertEquals(RidingHud.tilesRightOfCentre() + 86, doc.at("hud.abilities.x"));
        assertEquals(4, doc.at("hud.abilities.y"));
        assertEquals(HudAnchor.BOTTOM_CENTER.name(), doc.at("hud.abilities.anchor"));
        // a piece already moved keeps its place
        assertEquals(1, doc.at("hud.level.x"));
        // hud.stamina was never set, yet it comes out with a y of 27.
        assertEquals(27, doc.at("hud.stamina.y"));
        // showLevel was unset and comes out false while showAbilities was false. In the second
        // document an explicit true is kept.
        assertEquals(false, doc.at("hud.showLevel"));

        MapDocument still = new MapDocument().with("configVersion", 1).with("hud.offsetX", 0).with("hud.showLevel", true)
                .with("hud.showAbilities", false);
        ConfigHistory.CLIENT.migrate(still);
        // With a zero offset, no abilities section is written at all.
        assertNull(still.at("hud.abilities"));
        assertEquals(true, still.at("hud.showLevel"));
    }

    @Test
    void skillRenamesRunInOrder() {
        MapDocument doc = new MapDocument().with("configVersion", 1)
                .with("emerald_dragonfly.thrumming_wings", 0.5).with("griffin.gale_wings", 2.0);
        // Both renames run, taking the document from format 1 up to 3.
        var r = ConfigHistory.SKILLS.migrate(doc);
        assertEquals(3, r.to());
        assertEquals(0.5, doc.at("emerald_dragonfly.prism_wings"));
        assertEquals(2.0, doc.at("griffin.lofting_wings"));
        // The note carries the value that moved.
        assertTrue(r.notes().contains("griffin.gale_wings is now griffin.lofting_wings = 2.0."), r.notes().toString());
        // balance format 2 only notes a chance kept off its old default
        MapDocument balance = new MapDocument().with("configVersion", 1).with("spawning.chance", 3.0)
                .with("mounts.unicorn.spawnChance", 1);
        var notes = ConfigHistory.BALANCE.migrate(balance).notes();
        assertTrue(notes.contains("spawning.chance = 3.0 is kept: " + ConfigHistory.CHANCE_NOW), notes.toString());
        // Exactly two notes come out: the format heading and the kept chance.
        assertEquals(2, notes.size(), notes.toString());
    }

    @Test
    void legacyKeysCarryOverClampedWithNotes() {
        // server is only checked for being non-null.
        var server = FantasySettings.Server.class;
        var r = LegacyConfigMigration.migrate(Map.of(
                "Whistle.allowWhistle", false,
                "Whistle.soundVolume", 99.0,
                "Unicorn.glowingVisionRange", 1e9,
                "Unicorn.allowTwoSeater", false,
                "PolarBear.allowTwoSeater", "yes",
                "Unicorn.allowGlow", false,
                "Unicorn.allowFrostWalk", true,
                "PolarBear.spawnWeight", 3,
                "Unicorn.spawnWeight", 3,
                "Mount.allow360WhilePassenger", true));
        assertNotNull(server);
        assertEquals(false, r.values().get(FantasySettings.Server.WHISTLE_ALLOWED));
        // The values 99.0 and 1e9 are both clamped to their settings' maxima.
        assertEquals(FantasySettings.Server.WHISTLE_VOLUME.max(), r.values().get(FantasySettings.Server.WHISTLE_VOLUME));
        assertEquals(FantasySettings.Server.GLOWING_VISION_RANGE.max(), r.values().get(FantasySettings.Server.GLOWING_VISION_RANGE));
        var unicorn = FantasySettings.Server.mount(MountCatalog.UNICORN);
        // allowTwoSeater false becomes one rider. The polar bear's "yes" is not a boolean, so it
        // gives no entry.
        assertEquals(1, r.values().get(unicorn.maxRiders()));
        assertFalse(r.values().containsKey(FantasySettings.Server.mount(MountCatalog.POLAR_BEAR).maxRiders()));
        // allowGlow false disables fantasy:glow, while allowFrostWalk true disables nothing.
        assertEquals(List.of("fantasy:glow"), r.values().get(unicorn.disabledAbilities()));
        // Map.of has no fixed order, so this exact list means the migration orders its notes
        // itself.
        assertEquals(List.of(
                "Unicorn.spawnWeight is now set in the data pack file fantasy_spawn/unicorn.json and was not carried over.",
                "PolarBear.spawnWeight is now set in the data pack file fantasy_spawn/polar_bear.json and was not carried over.",
                "Mount.allow360WhilePassenger moved to the client config as riding.passengerFreeLook."), r.notes());
    }
}
