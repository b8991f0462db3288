/*
 * Builds a three-format history with baseline().version(...) and checks how migrate reads the
 * configVersion stamp and picks an outcome. It also checks that migrate runs only the steps after
 * the stored format and records a note for each. Further tests show that version declarations are
 * validated as they are made, and that ConfigSchema places settings into sections.
 */
package com.galvomex.fantasy.core.config;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConfigMigrationsTest {

    /**
     * Format 3 ends with a custom step and a convert that both throw, to show that failures become
     * notes instead of stopping the run.
     */
    static final ConfigMigrations HISTORY = ConfigMigrations.baseline()
            .version(2, "moves", s -> s.rename("a.old", "a.new").remove("gone", "no longer used"))
            .version(3, "values", s -> s.convert("n", v -> ((Number) v).intValue() * 2)
                    .replaceDefault("speed", 1, 1.5)
                    .keep("chance", 1.0, "it means more now")
                    .custom("broke", d -> { throw new IllegalStateException("boom"); })
                    .convert("bad", v -> { throw new IllegalArgumentException("nope"); }));

    @Test
    void outcomesFollowTheStamp() {
        assertEquals(3, HISTORY.current());
        MapDocument fresh = new MapDocument();
        // An empty document counts as CREATED and is stamped with the current format.
        assertEquals(ConfigMigrations.Outcome.CREATED, HISTORY.migrate(fresh).outcome());
        assertEquals(3, fresh.at("configVersion"));
        assertTrue(HISTORY.isCurrent(fresh));
        var again = HISTORY.migrate(fresh);
        // A second run on the same document finds it CURRENT and changes nothing.
        assertEquals(ConfigMigrations.Outcome.CURRENT, again.outcome());
        assertFalse(again.changed());
        // 3.0 reads as 3
        assertTrue(HISTORY.isCurrent(new MapDocument().with("configVersion", 3.0)));

        // A stamp of 9 read as a long is NEWER. No step runs, so a.old stays, but the stamp is
        // rewritten to 3.
        MapDocument newer = new MapDocument().with("configVersion", 9L).with("a.old", 5);
        var r = HISTORY.migrate(newer);
        assertEquals(new ConfigMigrations.Result(ConfigMigrations.Outcome.NEWER, 9, 3, r.notes()), r);
        assertEquals(5, newer.at("a.old"));
        assertEquals(3, newer.at("configVersion"));

        // an unusable stamp is read as the baseline, with a note
        MapDocument odd = new MapDocument().with("configVersion", 2.5).with("a.old", 5);
        // The document is read as format 1, so the rename from format 2 runs.
        var up = HISTORY.migrate(odd);
        assertEquals(1, up.from());
        assertEquals("configVersion = 2.5 isn't a format version, so the file was read as format 1.", up.notes().get(0));
        assertEquals(5, odd.at("a.new"));
        MapDocument unstamped = new MapDocument().with("x", 1);
        assertEquals("It had no format version, so it was read as format 1.", HISTORY.migrate(unstamped).notes().get(0));
        // With NONE, an empty document counts as CURRENT rather than CREATED.
        assertEquals(ConfigMigrations.Outcome.CURRENT, ConfigMigrations.NONE.migrate(new MapDocument()).outcome());
    }

    @Test
    void stepsRunFromTheStoredFormatWithNotes() {
        // a.old and a.new are both set, to test the rename conflict.
        MapDocument doc = new MapDocument().with("configVersion", 1).with("a.old", 5).with("a.new", 7)
                .with("gone", true).with("n", 4).with("speed", 1.0).with("chance", 2.0).with("bad", "x");
        var r = HISTORY.migrate(doc);
        assertEquals(ConfigMigrations.Outcome.UPGRADED, r.outcome());
        // Each format adds a heading and then one note per step in declared order. 4 doubles to 8,
        // and 1.0 counts as the old default 1.
        assertEquals(List.of(
                "Format 2: moves",
                "a.old and a.new were both set: kept a.new = 7 and dropped 5.",
                "gone was removed: no longer used",
                "Format 3: values",
                "n = 4 is now 8.",
                "speed = 1.0 is now 1.5.",
                "chance = 2.0 is kept: it means more now",
                "broke failed (boom); the loader resets any value it left wrong.",
                "bad = \"x\" couldn't be carried over (nope), so bad is back to its default."), r.notes());
        assertNull(doc.at("a.old"));
        assertEquals(7, doc.at("a.new"));
        // The value that failed to convert is removed, so its default applies.
        assertNull(doc.at("bad"));
        assertEquals(3, doc.at("configVersion"));

        // from format 2 only format 3 runs; a value not at the old default stays
        MapDocument two = new MapDocument().with("configVersion", 2).with("a.old", 5).with("speed", 2);
        HISTORY.migrate(two);
        // Starting from 2 skips the rename. A speed of 2 is not the old default 1, so it stays.
        assertEquals(5, two.at("a.old"));
        assertEquals(2, two.at("speed"));
    }

    @Test
    void historyAndStepsAreCheckedWhenDeclared() {
        var base = ConfigMigrations.baseline();
        // Each rejected declaration breaks one rule: a version gap, a blank description, no steps,
        // versions added to NONE, a rename onto itself, a rename of the stamp, and a path with an
        // empty segment.
        assertThrows(IllegalArgumentException.class, () -> base.version(3, "gap", s -> s.remove("x", "y")));
        assertThrows(IllegalArgumentException.class, () -> base.version(2, " ", s -> s.remove("x", "y")));
        assertThrows(IllegalArgumentException.class, () -> base.version(2, "empty", s -> { }));
        assertThrows(IllegalStateException.class, () -> ConfigMigrations.NONE.version(2, "x", s -> s.remove("x", "y")));
        assertThrows(IllegalArgumentException.class, () -> base.version(2, "v", s -> s.rename("a", "a")));
        assertThrows(IllegalArgumentException.class, () -> base.version(2, "v", s -> s.rename("configVersion", "b")));
        assertThrows(IllegalArgumentException.class, () -> base.version(2, "v", s -> s.remove("a.", "b")));
        // formats() starts at format 2 and lists each step's kind in declared order.
        assertEquals(List.of("rename", "remove"), HISTORY.formats().get(0).steps().stream()
                .map(ConfigMigrations.StepInfo::kind).toList());
        assertEquals("convert", HISTORY.formats().get(1).steps().get(0).kind());
        // the schema puts the version setting first, and sections need their parents
        ConfigSchema schema = new ConfigSchema(HISTORY);
        // The version setting's default is the current format, 3.
        assertEquals(HISTORY.versionSetting(), schema.sections().get(0).settings().get(0));
        assertEquals(3, HISTORY.versionSetting().defaultValue());
        assertThrows(IllegalStateException.class, () -> schema.section(List.of("a", "b"), "no parent"));
        schema.section(List.of("a"), "A");
        schema.add(new Setting.Bool(List.of("a"), "on", "c", true));
        // A repeated key and an undeclared section are both refused.
        assertThrows(IllegalStateException.class, () -> schema.add(new Setting.Bool(List.of("a"), "on", "c", false)));
        assertThrows(IllegalStateException.class, () -> schema.add(new Setting.Bool(List.of("z"), "on", "c", false)));
        // The translation key is fantasy.config, then the section path, then the key.
        assertEquals("fantasy.config.a.on", schema.sections().get(1).settings().get(0).translationKey());
        // A default of 9 is outside the range 0..5.
        assertThrows(IllegalArgumentException.class, () -> new Setting.Int(List.of(), "k", "c", 9, 0, 5));
    }
}
