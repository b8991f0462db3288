/*
 * Reads a flat map of old dotted keys and builds a map from current settings to values, plus notes
 * for old keys that can no longer be carried over. Each copy adds an entry only when the old value
 * has the expected Java type. A missing or mistyped key is skipped without a note, and the setting
 * keeps its default. Numbers are clamped into the target setting's range.
 */
package com.galvomex.fantasy.core.config;

import com.galvomex.fantasy.core.catalog.MountCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries values over from the old config layout, so that moving a key does not just fall
 * back to its default. Keys that cannot be carried over are reported as notes.
 */
public final class LegacyConfigMigration {

    private LegacyConfigMigration() {}

    public record Result(Map<Setting<?>, Object> values, List<String> notes) {}

    /** {@code old} maps the old dotted keys to their values. */
    public static Result migrate(Map<String, Object> old) {
        var values = new LinkedHashMap<Setting<?>, Object>();
        var notes = new ArrayList<String>();

        // Old keys are matched exactly as written, including case.
        copyBool(old, "Whistle.allowWhistle", FantasySettings.Server.WHISTLE_ALLOWED, values);
        copyBool(old, "Whistle.immuneWhileFollowing", FantasySettings.Server.WHISTLE_IMMUNE, values);
        copyDouble(old, "Whistle.soundVolume", FantasySettings.Server.WHISTLE_VOLUME, values);
        copyDouble(old, "Whistle.maxDistance", FantasySettings.Server.WHISTLE_DISTANCE, values);

        copyInt(old, "Unicorn.glowingVisionRange", FantasySettings.Server.GLOWING_VISION_RANGE, values);

        mount(old, "Unicorn", FantasySettings.Server.mount(MountCatalog.UNICORN), values, notes);
        mount(old, "PolarBear", FantasySettings.Server.mount(MountCatalog.POLAR_BEAR), values, notes);

        var abilities = new ArrayList<String>();
        // Only an explicit false switches an ability off. When neither flag is false, no entry is
        // added at all, so disabledAbilities is not overwritten with an empty list.
        if (Boolean.FALSE.equals(old.get("Unicorn.allowFrostWalk"))) abilities.add("fantasy:frost_walk");
        if (Boolean.FALSE.equals(old.get("Unicorn.allowGlow"))) abilities.add("fantasy:glow");
        if (!abilities.isEmpty()) {
            values.put(FantasySettings.Server.mount(MountCatalog.UNICORN).disabledAbilities(), List.copyOf(abilities));
        }

        // Spawn keys are only reported, never copied. Each of the four keys present for either
        // mount adds its own note, up to eight in all.
        for (String moved : List.of("spawnWeight", "spawnMinCount", "spawnMaxCount", "customSpawnChance")) {
            for (String name : List.of("Unicorn", "PolarBear")) {
                if (old.containsKey(name + "." + moved)) {
                    notes.add(name + "." + moved + " is now set in the data pack file fantasy_spawn/"
                            + (name.equals("Unicorn") ? "unicorn" : "polar_bear") + ".json and was not carried over.");
                }
            }
        }
        // These notes depend only on whether the key is present, not on its value.
        if (old.containsKey("Unicorn.brightness")) {
            notes.add("Unicorn.brightness was removed: the unicorn's glow is now its glow ability (switch it off with disabledAbilities).");
        }
        if (old.containsKey("Mount.allow360WhilePassenger")) {
            notes.add("Mount.allow360WhilePassenger moved to the client config as riding.passengerFreeLook.");
        }
        return new Result(values, notes);
    }

    private static void mount(Map<String, Object> old, String name, FantasySettings.MountSettings mount,
                              Map<Setting<?>, Object> values, List<String> notes) {
        copyBool(old, name + ".allowWildSpawns", mount.wildSpawns(), values);
        copyBool(old, name + ".allowBreeding", mount.allowBreeding(), values);
        var twoSeat = old.get(name + ".allowTwoSeater");
        if (twoSeat instanceof Boolean allowed) {
            // true gives maxRiders 0 and false gives 1; a value that is not a Boolean is skipped.
            values.put(mount.maxRiders(), allowed ? 0 : 1);
        }
    }

    private static void copyBool(Map<String, Object> old, String path, Setting.Bool setting,
                                 Map<Setting<?>, Object> values) {
        // instanceof is also false for null, so an absent key adds nothing.
        if (old.get(path) instanceof Boolean value) values.put(setting, value);
    }

    private static void copyInt(Map<String, Object> old, String path, Setting.Int setting,
                                Map<Setting<?>, Object> values) {
        if (old.get(path) instanceof Number value) {
            // With a range of 0..64, an old 100 becomes 64 and -5 becomes 0. intValue drops the
            // fraction first, so 7.9 becomes 7.
            values.put(setting, Math.max(setting.min(), Math.min(setting.max(), value.intValue())));
        }
    }

    private static void copyDouble(Map<String, Object> old, String path, Setting.Decimal setting,
                                   Map<Setting<?>, Object> values) {
        if (old.get(path) instanceof Number value) {
            // A value of 1.5 in a range of 0.0..1.0 becomes 1.0. A NaN passes both Math calls
            // unchanged and is stored as NaN.
            values.put(setting, Math.max(setting.min(), Math.min(setting.max(), value.doubleValue())));
        }
    }
}
