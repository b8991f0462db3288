/*
 * Runs scripted Fabric sessions through Play and checks mount behaviour in the world, using tagged
 * transcript lines such as [look], [actionbar], [block] and [hud]. Some tests write server configs
 * and data packs with Play.gameDir before the run. j27 runs one game directory twice: the first
 * run has no biome tag file, and the tag is written before the second run. Longer step lists are
 * built as ArrayLists and passed as arrays, with shared steps from LandIT.LURE spliced in.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class WorldIT {
    @Test
    void j25ShinyAndSeasonalLooksShowInTheName() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "/fantasy shiny", "/fantasy look halloween", "look",
                "/fantasy look none", "/fantasy shiny false", "look");
        // The name carries both prefixes while the shiny flag and Halloween look are set.
        assertTrue(out.contains("[look] Shiny Halloween Unicorn at"), out);
        // "[look] Unicorn at" cannot match the prefixed line, so only the look taken after both
        // are cleared satisfies it.
        assertTrue(out.contains("[look] Unicorn at"), out);
    }

    @Test
    void j26AWildMountGrazesAndTheHabitIsNoted() throws Exception {
        // 1200 ticks is one minute of game time at 20 ticks a second.
        String out = Play.fabric("/fantasy spawn unicorn wild", "tick 1200");
        assertTrue(out.contains("[actionbar] New field note on the Unicorn: Grazing"), out);
    }

    @Test
    void j27AUnicornSpawnsNaturallyWhereItsBiomeTagAllows() throws Exception {
        // A spawn chance of 1000.0 makes spawns fire quickly. The pack's spawn spec points at the
        // spawns/unicorn tag and is limited to daytime.
        Path game = Play.gameDir("world/serverconfig/fantasy-balance.toml", "[spawning]\nchance = 1000.0\n",
                "world/serverconfig/fantasy-server.toml", "[encyclopedia]\ndiscoveryRange = 24\n",
                "world/datapacks/plains/data/fantasy/fantasy_spawn/unicorn.json", "{\"biomes\": \"#fantasy:spawns/unicorn\", \"weight\": 5, \"conditions\": {\"time\": \"day\"}}");
        Path tag = game.resolve("world/datapacks/plains/data/fantasy/tags/worldgen/biome/spawns/unicorn.json");
        // Only the directory is created here, so the first run sees the pack but no tag file.
        Files.createDirectories(tag.getParent());
        // With no tag file, no unicorn is discovered within 420 ticks.
        assertFalse(Play.play("fabric", game, "tick 420").contains("New encyclopedia entry: Unicorn"));
        // The tag lists plains and also an id from a mod that is not loaded.
        Files.writeString(tag, "{\"values\": [\"minecraft:plains\", \"othermod:fairy_meadow\"]}");
        Files.writeString(tag.resolveSibling("phoenix.json"), "{\"values\": [\"minecraft:desert\"]}");
        // The biomes property makes x >= 100 forest and x < -100 badlands, so the teleports to 200
        // and -200 land in each.
        String out = Play.play("fabric", game, List.of("standin.biomes=minecraft:forest@x>=100,minecraft:badlands@x<-100"),
                "/time set midnight", "tick 420", "/time set noon", "tick 420", "/tp @s 200 64 0.5", "biome", "/tp @s -200 64 0.5", "biome");
        // Noon is time 6000, so index 0 holds the midnight part and index 1 everything after noon
        // was set.
        String[] nightAndDay = out.split("Set the time to 6000"); // the pack's unicorns come by day only
        assertFalse(nightAndDay[0].contains("New encyclopedia entry: Unicorn"), out);
        assertTrue(nightAndDay[1].contains("[actionbar] New encyclopedia entry: Unicorn"), out);
        // the pack's tags join the mod's own: forests and badlands still spawn theirs
        assertTrue(out.contains("[biome] minecraft:forest: spawns [fantasy:unicorn]"), out);
        // Badlands still spawn the phoenix even though the pack's phoenix tag lists only desert.
        assertTrue(out.contains("[biome] minecraft:badlands: spawns [fantasy:phoenix]"), out);
        // A pack's unicorns of the dark come to a scent lure at midnight, never at noon (when the only dark spots are inside
        // the ground, where none may stand): the lure is first untouched, then eaten.
        Path dark = Play.gameDir("world/serverconfig/fantasy-server.toml", "[lure]\nminDelaySeconds = 5\nmaxDelaySeconds = 5\n",
                "world/datapacks/dark/data/fantasy/fantasy_spawn/unicorn.json", "{\"biomes\": \"#fantasy:spawns/unicorn\", \"conditions\": {\"dark\": true}}");
        // Natural spawning is turned off so that only the lure can draw unicorns; the run starts
        // at noon.
        List<String> lines = new ArrayList<>(List.of("/gamerule doMobSpawning false", "/time set noon"));
        lines.addAll(LandIT.LURE);
        // The block at 0 64 3 is read after each 300-tick wait, first at noon and then at
        // midnight.
        lines.addAll(List.of("tick 300", "block 0 64 3", "/time set midnight", "tick 300", "block 0 64 3"));
        // The biome property makes everything from x = -100 up forest, which covers the lure's
        // spot.
        out = Play.play("fabric", dark, List.of("standin.biomes=minecraft:forest@x>=-100"), lines.toArray(String[]::new));
        // The first read must show the lure at fullness 3. A later read must show it gone to air
        // or down to fullness 1 or 2.
        assertTrue(out.matches("(?s).*\\[block] 0, 64, 3: fantasy:scent_lure\\[fullness=3.*\\[block] 0, 64, 3: (minecraft:air|fantasy:scent_lure\\[fullness=[12]).*"), out);
    }

    @Test
    void j30GoldenCarrotStewOutlinesAGlowingMount() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "look", "give golden_carrot_stew", "use", "tick 1", "look", "inventory");
        // The first look line must end in 30.0; the name pattern allows colons as well as letters
        // and spaces.
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z: ]*Unicorn at [^\\n]*30\\.0\\R.*"), out);
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z: ]*Unicorn at [^\\n]*, outlined\\R.*"), out);
        // [^\[]* keeps the match inside the inventory dump, stopping before the next tag, where a
        // held bowl must be listed.
        assertTrue(out.matches("(?s).*\\[inventory][^\\[]*: 1 x [^\\n]*bowl \\(held\\).*"), out); // the stew leaves its bowl
    }

    @Test
    void j31SimpleItemsDescribeThemselvesAndTheTonicIsATonic() throws Exception {
        String out = Play.fabric("give diamond_carrot", "give blossom_berries", "/fantasy spawn unicorn",
                "give renewal_tonic", "use-on");
        assertTrue(out.contains("[tooltip] A treat some mounts love."), out);
        assertTrue(out.contains("[tooltip] Sweet berries that grow in forests."), out);
        assertTrue(out.contains("[tooltip] Resets a mount's skills."), out);
        // The unicorn was just spawned, so the tonic finds no skills to reset.
        assertTrue(out.contains("[actionbar] This mount has no skills to reset"), out);
    }

    @Test
    void j32AMountBroughtBackIsSickAndItsRiderSeesIt() throws Exception {
        // Downing is off, and the spirit appears at the owner with 180 seconds of sickness.
        Path game = Play.gameDir("world/serverconfig/fantasy-server.toml",
                "[revival.downed]\nenabled = false\n[revival.spirit]\nappearsAt = \"OWNER\"\nsicknessSeconds = 180\n");
        List<String> lines = new ArrayList<>(List.of("/fantasy spawn unicorn", "give mount_whistle", "use-on"));
        // Forty attacks in a row are meant to kill the registered mount outright.
        lines.addAll(Collections.nCopies(40, "attack"));
        lines.addAll(List.of("tick 20", "use-on", "give carrot", "use-on", "tick 5"));
        String out = Play.play("fabric", game, lines.toArray(String[]::new));
        assertTrue(out.contains(" has come back!\n"), out);
        // 180 seconds shows as 3:00. \b stops a longer figure such as 13:00 from matching, and the
        // HUD line must come after the riding line.
        assertTrue(out.matches("(?s).*riding [A-Za-z: ]*Unicorn\\R.*\\[hud] [^\\n]*\\b3:00\\b.*"), out);
    }

    @Test
    void j32AnotherPlayersAbilitiesReachTheRiddenMount() throws Exception {
        // Bob's unicorn webs (R), marks (V), dazzles all about it (Z) and stomps (jump); he turns to the player's
        // unicorn, four blocks off, and its effects show under the player's mount HUD.
        String unicorn = "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, \"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", "
                + "\"visuals\": {}, \"movement\": {\"ground\": {\"charged_jump\": false}}, \"abilities\": [{\"id\": \"web_shot\", \"key\": \"ability_1\"}, "
                + "{\"id\": \"mark_prey\", \"key\": \"ability_2\"}, {\"id\": \"dazzle\", \"key\": \"ability_3\", \"targets\": \"all\"}, {\"id\": \"stomp\", \"key\": \"jump\"}]}";
        String out = Play.play("fabric", Play.gameDir("world/datapacks/test/data/fantasy/fantasy_mount/unicorn.json", unicorn,
                        "world/serverconfig/fantasy-server.toml", "[abilities]\nallowPvP = true\nwebShotPvP = true\n"),
                "/tp @s 4.5 64 0.5", "/fantasy spawn unicorn", "give stick", "use-on", "join Bob", "/op Bob", "as Bob /fantasy spawn unicorn",
                "as Bob give stick", "as Bob use-on", "tick 2", "as Bob turn -90 25", "tick 2", "as Bob key ability_1", "tick 5", "as Bob key ability_2",
                "tick 5", "as Bob key ability_3", "tick 5", "as Bob key jump down", "tick 2", "as Bob key jump up", "tick 30");
        // All HUD draw lines are joined into one string so that each sprite can be looked for in a
        // single place.
        String hud = out.lines().filter(line -> line.startsWith("[hud] drawn: ")).reduce("", String::concat);
        // stunned is the effect expected from the stomp on jump.
        for (String effect : new String[] {"webbed", "marked", "dazzled", "stunned"}) assertTrue(hud.contains("sprite fantasy:mob_effect/" + effect), out);
    }

    @Test
    void j33LookShowsMountInfoInJadeAndWthit() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "look");
        // The same three lines have to appear under both tags.
        for (String mod : new String[] {"Jade", "WTHIT"}) {
            assertTrue(out.contains("[" + mod + "] Owner: You"), out);
            assertTrue(out.contains("[" + mod + "] Level 1"), out);
            assertTrue(out.contains("[" + mod + "] Speed: "), out);
        }
        assertFalse(out.contains("[error]"), out);
    }
}
