package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class StartIT {
    private static final Pattern LOOK = Pattern.compile("\\[look\\] [A-Za-z ]*Unicorn at (\\S+ \\S+ \\S+), health (\\S+)/");

    /** What each look at a unicorn saw (group 1 where, group 2 health). */
    private static List<MatchResult> looks(String out) {
        return LOOK.matcher(out).results().toList();
    }

    /** What was printed from the last occurrence of this text on. */
    private static String after(String out, String text) {
        return out.substring(out.lastIndexOf(text));
    }

    @Test
    void j09TameAWildUnicornByRidingOutItsTemper() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn wild", "give diamond_carrot 4",
                "use-on", "use-on", "use-on", "use-on", "use-on", "tick 300", "key sneak down", "tick 1", "key sneak up", "look");
        assertTrue(out.matches("(?s).*riding [A-Za-z ]*Unicorn\\R.*"), out);
        assertTrue(after(out, "> look").contains("[Jade] Owner: You"), out);
        // A data pack's unicorn wants two apples from a rider in no armour: worn by /item replace, a chestplate is refused.
        String pack = "world/datapacks/bare/";
        out = Play.play("fabric", Play.gameDir(pack + "pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"bare\"}}",
                pack + "data/fantasy/fantasy_mount/unicorn.json", "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.3, \"jump_strength\": 0.8}, "
                        + "\"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, \"taming\": {\"method\": \"challenge\", "
                        + "\"challenge\": {\"item\": \"minecraft:apple\", \"count\": 2, \"require_no_armor\": true}}}"),
                "/item replace entity @s armor.chest with iron_chestplate", "/fantasy spawn unicorn wild", "give apple 2", "use-on",
                "/item replace entity @s armor.chest with air", "use-on");
        assertTrue(out.substring(0, out.indexOf("with air")).contains("[actionbar] It won't trust a rider in armor"), out);
        assertTrue(after(out, "with air").contains("[actionbar] 1 more to win its trust"), out);
    }

    @Test
    void j10FeedingAHurtMountHealsIt() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "attack", "attack", "look", "give golden_carrot 2", "use-on", "tick 1", "look");
        List<MatchResult> looks = looks(out);
        assertEquals(2, looks.size(), out);
        assertTrue(Double.parseDouble(looks.get(1).group(2)) > Double.parseDouble(looks.get(0).group(2)), out);
        // A bred foal eats for its growth: four diamond carrots fill its temper, the fifth only makes it grow.
        out = Play.fabric("/fantasy spawn unicorn", "give golden_carrot 2", "use-on", "/fantasy spawn unicorn", "use-on", "tick 80",
                "give diamond_carrot 5", "use-on", "use-on", "use-on", "use-on", "use-on", "inventory");
        assertFalse(after(out, "> inventory").contains("Diamond Carrot"), out);
    }

    @Test
    void j16WhistleRegistersCallsToHeelAndStaysAndKeepsItsMountAfterARestart() throws Exception {
        Path game = Files.createTempDirectory("fantasy-run");
        // Register, call it, walk off past the teleport reach: it comes to heel; then stay, walk off and back: it stayed.
        String out = Play.play("fabric", game, "/fantasy spawn unicorn", "/fantasy progression level 3", "give mount_whistle", "use-on", "use",
                "key back down", "tick 150", "key back up", "key escape", "key forward down", "tick 10", "key forward up", "look", "use",
                "key back down", "tick 100", "key back up", "key forward down", "tick 100", "key forward up", "look", "save");
        assertTrue(out.contains("[actionbar] Whistle registered to "), out);
        assertTrue(out.contains(" is following you\n"), out);
        assertTrue(out.contains(" will stay here\n"), out);
        List<MatchResult> looks = looks(out);
        assertEquals(2, looks.size(), out);
        assertEquals(looks.get(0).group(1), looks.get(1).group(1), out);
        // After a restart the mount keeps its level (J17) and the saved whistle still knows its mount: it calls it again.
        String again = Play.play("fabric", game, "tick 1", "look", "use");
        assertTrue(again.contains("[Jade] Level 3"), again);
        assertTrue(again.contains(" is following you\n"), again);
    }

    @Test
    void j20CharacterSheetShowsTheMountsLevel() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "/fantasy progression level 3", "key mount_profile", "tick 1", "screen");
        assertTrue(out.matches("(?s).*\\[screen\\] [A-Za-z ]*Unicorn's Profile \\(MountProfileScreen\\).*"), out);
        assertTrue(after(out, "> screen").contains("Level 3"), out);
    }

    @Test
    void j34EncyclopediaListsTheDiscoveredMount() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "/fantasy spawn polar_bear", "key encyclopedia", "tick 1", "screen",
                "click Polar Bear", "screen");
        String screen = out.substring(out.indexOf("> screen"), out.indexOf("> click Polar Bear"));
        assertTrue(screen.contains("(EncyclopediaScreen)"), out);
        assertTrue(screen.contains("2/3 found"), out);
        assertTrue(screen.contains("Found in\n  Forest\n"), out); // the biomes of its spawns/unicorn tag
        // The biomes that the spawns/polar_bear tag lists by id, by their names.
        assertTrue(after(out, "> screen").contains("Found in\n  Snowy Plains, Ice Spikes,\n  Frozen Ocean\n"), out);
        // The wheel over a page scrolls it to its end, where Overview's stat bars and Breeding's Looks read in words; a click
        // in Search focuses it, and typing filters the list.
        String pages = Play.fabric("/fantasy spawn unicorn", "key encyclopedia", "tick 1", "click Habitat", "scroll -50", "screen",
                "key right", "key right", "click Breeding", "scroll -50", "screen", "click Search", "type uni", "screen");
        assertTrue(pages.contains("\n  Stats\n") && pages.contains("\n  Speed\n  12.6 blocks/s\n"), pages);
        assertTrue(pages.contains("Spawns from October 25 to November 8"), pages);
        assertFalse(after(pages, "> screen").contains("???"), pages); // the undiscovered mounts don't match
    }

    @Test
    void j34TheSkillPlannerKeepsTabAndEnterFromTheButtonsBeneath() throws Exception {
        // The planner opened from the Abilities page (the last tab); Tab then Enter reach nothing under it.
        String out = Play.fabric("/fantasy spawn unicorn", "key encyclopedia", "tick 1", "key left", "click Growth", "scroll -50",
                "click Open skill tree", "key tab", "key enter");
        assertTrue(after(out, "> click Open skill tree").contains("[click] Open skill tree"), out);
        assertFalse(out.contains("(WorldSettingsScreen)"), out);
    }

    @Test
    void j36SetAsideAndResumeAQuestInTheFieldJournal() throws Exception {
        String out = Play.fabric("tick 1", "key quest_journal", "tick 1", "key escape", "click Set aside", "tick 1", "screen",
                "click Resume", "tick 1");
        assertTrue(after(out, "> screen").contains("[Resume]"), out);
        assertTrue(after(out, "> click Resume").contains("Meet a mount"), out);
        // A data pack's quest of five objectives: its letter, below the page's fold, is scrolled to and read again.
        Path dir = Play.gameDir("world/datapacks/long/data/test/fantasy_quest/long.json", """
                {"stages": [{"id": "find", "objectives": [{"id": "a", "type": "discover", "mount": "unicorn"},
                  {"id": "b", "type": "discover", "mount": "unicorn"}, {"id": "c", "type": "discover", "mount": "unicorn"},
                  {"id": "d", "type": "discover", "mount": "unicorn"}, {"id": "e", "type": "discover", "mount": "unicorn"}]}],
                 "dialogue": {"start": {"lines": 1}}}""");
        out = Play.play("fabric", dir, "/fantasy quest start @s test:long", "tick 1", "key quest_journal", "tick 1", "key escape",
                "click quest.test.long", "click Beginning", "click quest.test.long.summary", "scroll -5", "click Beginning");
        String below = out.substring(out.indexOf("> click Beginning"), out.lastIndexOf("> click Beginning"));
        assertFalse(below.contains("(QuestDialogueScreen)"), out);
        assertTrue(after(out, "> click Beginning").contains("[screen] Conversation (QuestDialogueScreen)"), out);
    }

    @Test
    void j49WorldSettingChangedInGameIsSavedWithTheWorld() throws Exception {
        Path game = Files.createTempDirectory("fantasy-run");
        String out = Play.play("fabric", game, "/fantasysettings", "tick 1", "click Advanced", "click +", "click Apply", "tick 1", "screen");
        assertTrue(out.contains("Player changed 1 world settings"), out);
        String again = Play.play("fabric", game, "/fantasysettings", "tick 1", "click Advanced", "screen");
        assertEquals(value(out), value(again), again);
        // A click in the search box focuses it; what is typed there filters the settings.
        String found = Play.fabric("/fantasysettings", "tick 1", "click Search", "type follow speed", "screen");
        assertTrue(found.contains("Follow speed") && !found.contains("Allow PvP"), found);
    }

    /** The value shown beside the first "+" of the world settings screen. */
    private static String value(String out) {
        Matcher m = Pattern.compile("\\R  \\+\\R  (\\S+)\\R").matcher(after(out, "> screen"));
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void j55OperateOnAMountByCommand() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "/fantasy progression level 5", "/fantasy debug seats");
        assertTrue(out.matches("(?s).*\\[chat\\] [A-Za-z ]*Unicorn is now level 5\\R.*"), out);
        assertTrue(out.contains("0 of 2 seats taken"), out);
    }

    @Test
    void neoforgeRunsJ01J16J49J55() throws Exception {
        fourJobs("neoforge");
    }

    @Test
    void forgeRunsJ01J16J49J55() throws Exception {
        fourJobs("forge");
    }

    /** Rides (J01), registers and calls the whistle (J16), applies a world setting (J49) and runs commands (J55). */
    private static void fourJobs(String loader) throws Exception {
        String out = Play.play(loader, Files.createTempDirectory("fantasy-run"), "/fantasy spawn unicorn", "use-on",
                "key forward down", "tick 20", "key forward up", "key sneak down", "tick 1", "key sneak up",
                "give mount_whistle", "use-on", "use",
                "/fantasysettings", "tick 1", "click Advanced", "click +", "click Apply", "key escape",
                "/fantasy progression level 5", "/fantasy debug seats");
        assertTrue(out.matches("(?s).*riding [A-Za-z ]*Unicorn\\R.*"), out);
        assertTrue(out.contains("[actionbar] Whistle registered to ") && out.contains(" is following you\n"), out);
        assertTrue(out.contains("Player changed 1 world settings"), out);
        assertTrue(out.contains("Unicorn is now level 5") && out.contains("0 of 2 seats taken"), out);
        assertFalse(out.contains("[error]"), out);
    }
}
