package com.galvomex.fantasy.core.config;

import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.integration.IntegrationCatalog;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.core.ui.HudAnchor;
import com.galvomex.fantasy.core.ui.RidingHud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mod's own config history: the formats of each config file. New formats are appended to a
 * file's migrations; the current format is always the last one plus one.
 */
public final class ConfigHistory {

    /** The server config's formats. */
    public static final ConfigMigrations SERVER = ConfigMigrations.baseline();

    /** The balance config's formats. */
    public static final ConfigMigrations BALANCE = ConfigMigrations.baseline()
            .version(2,
                    "Spawning has a chance (how likely a mount is to spawn) and a rate (how many come each time)",
                    ConfigHistory::keepSpawnChances);

    /**
     * Only a spawn chance kept at a value other than 1.0 gets this note.
     */
    static final String CHANCE_NOW =
            "it is now how likely mounts are to spawn (up to 1000, always); "
            + "how many come each time is the new spawn rate, which starts at 1.0.";

    /** Old skill id to new skill id, in the order their renames are applied. */
    static final Map<String, String> VARIETY_RENAMES = orderedMap(
            "swamp_bellow", "longer_necks", "terror_of_the_bog", "festering_fangs",
            "booming_roar", "crushing_hug", "primal_roar", "grizzly_embrace",
            "voice_of_the_deep", "longer_coils", "foaming", "clattering_claws",
            "riptide_froth", "tide_wall", "humming_hollow", "rooted_crystal",
            "deep_freeze", "enduring_ice", "loud_mouth", "bright_plumage",
            "mobbing", "polished_mirror", "loud_rattle", "quick_quills");

    /** The skills config's formats, built against an empty rename table. */
    public static final ConfigMigrations SKILLS = skills(SaveMigrations.EMPTY);

    /**
     * The skills config's formats, with format 3 also renaming every skill that the given table
     * renames as {@link #VARIETY_RENAMES} does.
     */
    public static ConfigMigrations skills(SaveMigrations shipped) {
        // Formats must be numbered 2, then 3, in this order, since version() rejects any gap;
        // format 3's table renames depend on the table passed in.
        return ConfigMigrations.baseline()
                .version(2,
                        "The Emerald Dragonfly's Thrumming Wings is now Prism Wings",
                        steps -> steps
                                .rename("emerald_dragonfly.thrumming_wings",
                                        "emerald_dragonfly.prism_wings"))
                .version(3,
                        "Skills that strengthened a replaced ability are renamed with it",
                        steps -> {
                            // The fixed renames are recorded before the table's, so they run first
                            // within format 3.
                            steps.rename("griffin.gale_wings", "griffin.lofting_wings")
                                 .rename("frost_sabrecat.blizzard_heart", "frost_sabrecat.cold_patience")
                                 .rename("frost_sabrecat.eternal_winter", "frost_sabrecat.winters_quarry");
                            renameAsTheTable(steps, shipped, VARIETY_RENAMES);
                        });
    }

    /** The client config's formats. */
    public static final ConfigMigrations CLIENT = ConfigMigrations.baseline()
            .version(2, "Each piece of the mount HUD has its own place and switch", steps -> steps
                    // The offsets are carried over before their keys are removed.
                    .custom("Moved each piece of the mount HUD (hud.abilities, hud.level, hud.stamina) "
                            + "where hud.offsetX and hud.offsetY had put it, if they had moved it.",
                            ConfigHistory::placeHudPieces)
                    .remove("hud.offsetX",
                            "each piece of the mount HUD has its own place under hud.<piece> (the HUD editor moves them).")
                    .remove("hud.offsetY",
                            "each piece of the mount HUD has its own place under hud.<piece> (the HUD editor moves them).")
                    .custom("Kept the mount's level hidden (hud.showLevel) if hud.showAbilities, "
                            + "which hid it with the ability tiles, was off.", ConfigHistory::splitLevelSwitch));

    private ConfigHistory() {}

    /**
     * Adds a rename step for every mount skill that the table renames the same way as
     * {@code renames}; other entries record nothing.
     */
    private static void renameAsTheTable(ConfigMigrations.Steps steps, SaveMigrations table,
                                         Map<String, String> renames) {
        // Sorted by mount, then by the renames' own order, so the steps come out the same every time.
        List<String> order = List.copyOf(renames.keySet());
        List<SkillRename> found = new ArrayList<>();
        // A table entry whose new id is empty or differs from the renames' target for the same old
        // id adds no step.
        table.mountEntries().forEach((mount, kinds) -> kinds.getOrDefault(SaveMigrations.Kind.SKILL, Map.of())
                .forEach((old, now) -> {
                    if (now.isPresent() && now.get().equals(renames.get(old))) found.add(new SkillRename(mount.path(), old, now.get()));
                }));
        // Every found old id is a key of renames, so indexOf never returns -1 here.
        found.sort(Comparator.comparing(SkillRename::mount)
                .thenComparingInt(r -> order.indexOf(r.old())));
        found.forEach(r -> steps.rename(r.mount() + "." + r.old(), r.mount() + "." + r.now()));
    }

    /** One skill rename found in the table. */
    private record SkillRename(String mount, String old, String now) {}

    /**
     * Pairs alternate old id and new id; an odd count throws at class initialisation. A repeated
     * old id keeps its first position but takes the later new id.
     */
    private static Map<String, String> orderedMap(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(map);
    }

    /**
     * The catalogs are read once, when ConfigHistory builds BALANCE, so only mounts and
     * integrations listed at that moment get a keep step.
     */
    private static void keepSpawnChances(ConfigMigrations.Steps steps) {
        steps.keep("spawning.chance", 1.0, CHANCE_NOW);
        for (MountType type : MountCatalog.all()) {
            steps.keep("mounts." + type.name() + ".spawnChance", 1.0, CHANCE_NOW);
        }
        for (BiomeIntegration biome : IntegrationCatalog.all()) {
            steps.keep("integrations." + biome.id() + ".spawnChance", 1.0, CHANCE_NOW);
        }
    }

    /** Gives each HUD piece its own place where the old shared offset had put it. */
    static void placeHudPieces(ConfigDocument document) {
        // A missing or non-numeric offset counts as 0.
        int right = whole(document.get(List.of("hud", "offsetX")));
        int up = whole(document.get(List.of("hud", "offsetY")));
        // No moved flag is written, so every piece stays at its default place.
        if (right == 0 && up == 0) return; // never moved: keep the default places
        // Each piece's old position relative to the bottom centre, shifted by the offset.
        int tilesUp = 1 + up;
        // With offsetX = 10, abilities sits at tilesRightOfCentre() + 86 and level at
        // tilesRightOfCentre() + 20.
        place(document, "abilities",
                RidingHud.tilesRightOfCentre() + 22 + 54 + right, tilesUp);
        place(document, "level", RidingHud.tilesRightOfCentre() + 10 + right, tilesUp);
        place(document, "stamina", right, 24 + up);
    }

    /**
     * Coordinates are clamped to -4000..4000, so x = 5000 is stored as 4000.
     */
    private static void place(ConfigDocument document, String piece, int x, int y) {
        // A piece that was already moved keeps its own place.
        if (document.contains(List.of("hud", piece, "moved"))) return;
        document.set(List.of("hud", piece, "moved"), true);
        document.set(List.of("hud", piece, "anchor"), HudAnchor.BOTTOM_CENTER.name());
        document.set(List.of("hud", piece, "x"), Math.max(-4000, Math.min(4000, x)));
        document.set(List.of("hud", piece, "y"), Math.max(-4000, Math.min(4000, y)));
    }

    /** Keeps the level hidden when the old abilities switch, which also hid it, was off. */
    static void splitLevelSwitch(ConfigDocument document) {
        // Only an explicit false counts: a missing or non-boolean showAbilities changes nothing,
        // and an existing showLevel is never overwritten.
        if (Boolean.FALSE.equals(document.get(List.of("hud", "showAbilities")))
                && !document.contains(List.of("hud", "showLevel"))) {
            document.set(List.of("hud", "showLevel"), false);
        }
    }

    /** A stored number rounded to an int; anything else counts as zero. */
    private static int whole(Object value) {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        return value instanceof Number number ? (int) Math.round(number.doubleValue()) : 0;
    }
}
