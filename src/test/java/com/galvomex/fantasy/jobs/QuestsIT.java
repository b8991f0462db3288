/*
 * Integration tests that script a game session as a list of commands (ticks, key presses, clicks,
 * chat commands, item gifts) and then check the printed text transcript of that session. Every
 * test runs on the Fabric loader. Some tests first build a game directory from path-and-content
 * pairs, such as data-pack quest JSON or a TOML config, and a few read a config file back from
 * that directory afterwards. Many checks cut the transcript at an echoed "> command" line, so that
 * they can test what happened before or after one step.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class QuestsIT {
    /** The last line of the output that starts with the prefix. */
    private static String last(String out, String prefix) {
        // reduce((a, b) -> b) keeps the final matching line; with no match the result is "", on
        // which contains is false and startsWith fails.
        return out.lines().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    @Test
    void j35ReceiveTheIntroductionLetterAndAMountsQuest() throws Exception {
        // Both ticks give the introduction quest time to arrive, screen prints the open screen and
        // escape closes it; using a wild unicorn then counts as discovering it, which brings the
        // unicorn's quest.
        String out = Play.fabric("tick 120", "tick 100", "screen", "key escape",
                "/fantasy spawn unicorn wild", "use-on", "tick 2");
        assertTrue(out.contains("[actionbar] New quest: Welcome, Rider"), out);
        assertTrue(out.contains("[screen] Conversation (QuestDialogueScreen)"), out);
        assertTrue(out.contains("go and find one."), out);
        assertTrue(out.contains("[actionbar] New quest: A Wild Unicorn"), out);
        assertTrue(out.contains("Press J to read it.") && out.contains("press O to read it"), out); // the bound keys' names
        assertFalse(out.contains("[error]"), out);
    }

    @Test
    void j35ALetterGoneOnReloadLeavesTheNextOneAtItsFirstLine() throws Exception {
        // Two quests' three-line letters; while the first is on its second line, a reload takes its dialogue away.
        String a = "world/datapacks/t/data/test/fantasy_quest/a.json", quest = "{\"stages\": [{\"id\": \"see\", \"objectives\": "
                + "[{\"id\": \"see\", \"type\": \"discover\", \"mount\": \"any\"}]}]";
        // gameDir takes alternating path and content arguments: quests a and b share one discover
        // stage, and each gets a three-line start dialogue.
        Path dir = Play.gameDir(a, quest + ", \"dialogue\": {\"start\": {\"lines\": 3}}}",
                "world/datapacks/t/data/test/fantasy_quest/b.json", quest + ", \"dialogue\": {\"start\": {\"lines\": 3}}}");
        // The Runnable overwrites a.json with quest + "}", the same quest closed without any
        // dialogue, so the later /reload loads quest a with its letter gone.
        String out = Play.play("fabric", dir, List.of(), () -> {
            // Runnable.run cannot throw a checked exception, so the IOException is rethrown
            // unchecked.
            try {
                Files.writeString(dir.resolve(a), quest + "}");
            } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        }, "/fantasy quest start @s test:a", "/fantasy quest start @s test:b", "tick 2", "key quest_journal", "tick 1",
                "key enter", "key enter", "tick 60", "key enter", "tick 60", "screen", "/reload", "screen", "tick 60", "screen");
        assertTrue(out.substring(out.indexOf("> screen")).contains("quest.test.a.dialogue.start.1"), out);
        // The last "> screen" comes after the reload and 60 more ticks.
        String after = out.substring(out.lastIndexOf("> screen"));
        assertTrue(after.contains("quest.test.b.dialogue.start.0") && !after.contains("quest.test.a."), out);
    }

    @Test
    void j37CycleTheQuestTracker() throws Exception {
        // The two presses move the tracker from its full view to minimized and then to hidden.
        String out = Play.fabric("tick 1", "key quest_tracker", "tick 1", "key quest_tracker", "tick 1");
        assertTrue(out.contains("Meet a mount | 1/1 | Find any mount"), out);
        assertTrue(out.contains("[actionbar] Quest tracker minimized"), out);
        assertTrue(out.contains("[actionbar] Quest tracker hidden"), out);
        // After hiding, the final HUD line no longer lists the objective.
        assertFalse(last(out, "[hud]").contains("Find any mount"), out);
    }

    @Test
    void j38DiscoveringAMountCompletesTheObjective() throws Exception {
        // Using the wild unicorn completes the introduction quest fantasy:welcome, and the list
        // then reports it as done.
        String out = Play.fabric("tick 1", "/fantasy spawn unicorn wild", "use-on", "tick 2", "/fantasy quest list @s");
        // The quest's subtitle line and the Quest Complete title line must be printed one right
        // after the other.
        assertTrue(out.contains("[subtitle] Welcome, Rider\n[title] Quest Complete"), out);
        assertTrue(out.contains("fantasy:welcome done"), out);
    }

    @Test
    void j38RescueACaptiveOnceItsTwoGuardsAreKilled() throws Exception {
        // A data pack's rescue: a captive held by two pigs, which are killed beside the player. After their death time
        // they are gone, and the captive is the nearest to free.
        Path dir = Play.gameDir("world/datapacks/rescue/data/test/fantasy_quest_speaker/captive.json", "{}",
                "world/datapacks/rescue/data/test/fantasy_quest/rescue.json", """
                {"stages": [{"id": "free", "objectives": [{"id": "captive", "type": "rescue", "npc": "test:captive", "where": {"min_y": 200},
                  "guards": [{"entity": "minecraft:pig", "count": 2}]}]}],
                 "dialogue": {"captive": {"speaker": "test:captive", "lines": 1}}}""");
        // The test site command places the captive and guards high up (min_y 200); the pigs are
        // then teleported to the player and killed, and after 20 ticks use-on reaches the captive.
        String out = Play.play("fabric", dir, "/fantasy quest start @s test:rescue", "/fantasy quest test site @s test:rescue 1 captive",
                "tick 70", "/tp @e[type=minecraft:pig] @s", "/kill @e[type=minecraft:pig]", "tick 20", "use-on", "tick 1", "/fantasy quest list @s");
        assertTrue(out.contains("[use-on] quest_speaker.test.captive"), out);
        assertTrue(out.contains("test:rescue done"), out);
    }

    @Test
    void j39TalkToAQuestNpcAndHandIn() throws Exception {
        // A quest a data pack authors: bring bread to a smith, who stands wherever the quest places him.
        Path dir = Play.gameDir("world/datapacks/errands/data/test/fantasy_quest_speaker/smith.json", "{}",
                "world/datapacks/errands/data/test/fantasy_quest/errand.json", """
                {"stages": [{"id": "bring", "objectives": [{"id": "bread", "type": "deliver", "items": ["minecraft:bread"],
                  "npc": "test:smith", "where": {"min_y": 200}}]}],
                 "dialogue": {"bread": {"speaker": "test:smith", "lines": 1}}}""");
        // The talk minimized leaves the smith's icon, 30 pixels square at 5 47 below the quest tracker (top left); with chat
        // open a click on it (Fabric's mouse handler hook) brings the talk back.
        String out = Play.play("fabric", dir, "/fantasy quest start @s test:errand",
                "/fantasy quest test site @s test:errand 1 bread", "tick 70", "use-on", "give bread", "use-on", "tick 1",
                "click Minimize", "key chat", "click 20 62", "/fantasy quest list @s");
        // The first use-on, with empty hands, only reports what the smith still waits for; the
        // bread is handed in by the second use-on.
        assertTrue(out.contains("[actionbar] quest_speaker.test.smith is still waiting for: "), out);
        assertTrue(out.contains("[screen] Conversation (QuestDialogueScreen)"), out);
        // Between the echoed click and the screen line, [^>]* allows no other command echo, so the
        // click at 20 62 alone reopened the conversation.
        assertTrue(out.matches("(?s).*> click 20 62\\R\\[click\\] at 20 62\\R[^>]*\\[screen\\] Conversation \\(QuestDialogueScreen\\)\\R.*"), out);
        assertTrue(out.contains("test:errand done"), out);
    }

    @Test
    void j40CollectQuestRewards() throws Exception {
        // The introduction pays vanilla experience; a data pack's quest pays mount XP straight to the ridden mount, and
        // emeralds, which nothing named before.
        Path dir = Play.gameDir("world/datapacks/gifts/data/test/fantasy_quest/gift.json", """
                {"stages": [{"id": "see", "objectives": [{"id": "see", "type": "discover", "mount": "any"}]}],
                 "rewards": [{"type": "mount_xp", "amount": 300, "delivery": "direct"},
                             {"type": "item", "item": "minecraft:emerald", "count": 2}]}""");
        // After the unicorn is spawned and used, the gift quest is started and completed at once;
        // inventory prints the items held.
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn", "give carrot", "use-on",
                "/fantasy quest start @s test:gift", "/fantasy quest complete @s test:gift", "tick 2", "inventory",
                "key quest_journal", "tick 1", "key escape", "screen");
        // The character class allows any name before Unicorn, such as a generated one.
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn gained 300 XP\\R.*"), out);
        assertTrue(out.contains("Rewards received\n  10 experience points"), out);
        // Vanilla needs 7 points for level 1, so 10 points leave 3 of the 9 that level 2 needs.
        assertTrue(out.contains("[experience] level 1 (3/9), 10 points"), out);
        assertTrue(out.contains(": 2 x item.minecraft.emerald"), out);
    }

    @Test
    void j41EarnAMountBeforeRidingIt() throws Exception {
        // This config switches on earnMounts, so a mount's quest must be finished before the mount
        // can be ridden.
        Path dir = Play.gameDir("world/serverconfig/fantasy-server.toml", "[quests.earnMounts]\nenabled = true\n");
        // Resetting fantasy:unicorn makes the first ride attempt come before the quest is earned;
        // after start and complete, the second use-on should board it.
        String out = Play.play("fabric", dir, "/fantasy spawn unicorn", "tick 1", "/fantasy quest reset @s fantasy:unicorn",
                "give carrot", "use-on", "tick 1", "key sneak down", "tick 1", "key sneak up",
                "/fantasy quest start @s fantasy:unicorn", "/fantasy quest complete @s fantasy:unicorn", "use-on", "tick 1", "key forward down", "tick 20");
        // The transcript is split at the echoed quest start: refused holds everything before it,
        // earned holds the rest.
        String refused = out.substring(0, out.indexOf("> /fantasy quest start")), earned = out.substring(refused.length());
        assertTrue(refused.matches("(?s).*\\[actionbar] Finish A Wild Unicorn to ride this [A-Za-z ]*Unicorn\\R.*"), out);
        assertFalse(earned.contains("Finish A Wild Unicorn"), out);
        // now it drives: forward moves it
        String driven = last(earned, "[player]");
        // The last player line must show the rider and must not appear before the forward key, so
        // holding forward changed the position.
        assertTrue(driven.matches(".* riding [A-Za-z ]*Unicorn") && !earned.substring(0, earned.indexOf("> key forward")).contains(driven), out);
    }

    @Test
    void j42AdministerQuestsFromTheCatalogAndByCommand() throws Exception {
        // A data pack's quest rewards one of the game's own items, by its id.
        Path dir = Play.gameDir("world/datapacks/fish/data/test/fantasy_quest/fish.json", """
                {"stages": [{"id": "see", "objectives": [{"id": "see", "type": "discover", "mount": "any"}]}],
                 "rewards": [{"type": "item", "item": "minecraft:cod", "count": 3}]}""");
        // The catalog screen's clicks start the phoenix quest; the later commands finish its
        // stage, forget it, then run the fish quest to collect its reward.
        String out = Play.play("fabric", dir, "/fantasy quest catalog", "tick 1", "click A Wild Phoenix", "click Start", "key escape",
                "/fantasy quest list @s", "/fantasy quest finish @s fantasy:phoenix", "/fantasy quest reset @s fantasy:phoenix",
                "/fantasy quest start @s test:fish", "/fantasy quest complete @s test:fish", "inventory");
        assertTrue(out.contains("[screen] Quest Catalog (QuestCatalogScreen)"), out);
        assertTrue(out.contains("[chat] Started fantasy:phoenix for 1 of 1 player(s)"), out);
        assertTrue(out.contains("fantasy:phoenix stage 1 [0]"), out);
        assertTrue(out.contains("[chat] Finished the stage of fantasy:phoenix for 1 of 1 player(s)"), out);
        // Reset removes the quest's record, here one quest for one player.
        assertTrue(out.contains("[chat] Forgot fantasy:phoenix for 1 player(s): 1 quest(s) removed"), out);
        assertTrue(out.contains(": 3 x item.minecraft.cod"), out);
    }

    @Test
    void j43ReadTheRidingHud() throws Exception {
        // The mount is boarded before its progression level is set to 7.
        String out = Play.fabric("/fantasy spawn unicorn", "give carrot", "use-on", "tick 2",
                "/fantasy progression level 7", "tick 1");
        // The riding HUD line opens with the mount's level.
        assertTrue(last(out, "[hud]").startsWith("[hud] 7 | "), out);
    }

    @Test
    void j44HideTheTrackerInTheHudEditor() throws Exception {
        // A fresh empty directory, so any config file found there afterwards was written during
        // this run.
        Path dir = Files.createTempDirectory("fantasy-run");
        String out = Play.play("fabric", dir, "tick 2", "key edit_hud", "tick 1", "click Quest tracker", "click Hide", "click Done", "tick 1");
        assertTrue(out.contains("[screen] HUD Editor (HudEditorScreen)"), out);
        // The editor's Hide and Done store the tracker's visibility in the client config.
        assertTrue(Files.readString(dir.resolve("config/fantasy-client.toml")).contains("tracker = false"), out);
    }

    @Test
    void j45PickAnInterfaceTheme() throws Exception {
        Path dir = Files.createTempDirectory("fantasy-run");
        String out = Play.play("fabric", dir, "config", "click Theme", "click Wildwood"
, "click Done");
        assertTrue(out.contains("[screen] Themes (ThemeScreen)"), out);
        // The chosen theme is stored by its namespaced id.
        assertTrue(Files.readString(dir.resolve("config/fantasy-client.toml")).contains("theme = \"fantasy:wildwood\""), out);
    }
}
