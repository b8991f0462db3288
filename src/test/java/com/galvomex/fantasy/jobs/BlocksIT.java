package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Blocks, block use, the hands and the inventory: armour through the mount screen, the whistle's tooltip and its dye washed
 *  off, a memory and a rebirth egg taken from the inventory and one left lying on a hopper, Blossom Berries from planting to
 *  the composter, a mount's wall. */
class BlocksIT {
    /** The lines, with "N x LINE" played as LINE N times. */
    private static String[] lines(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String[] times = line.split(" x ", 2);
            if (times.length == 2 && times[0].matches("\\d+")) out.addAll(Collections.nCopies(Integer.parseInt(times[0]), times[1]));
            else out.add(line);
        }
        return out.toArray(String[]::new);
    }

    @Test
    void j12FitBodyArmourThroughTheMountScreenAndItSoftensBlows() throws Exception {
        // The armour is held in the hotbar's last slot, the menu's slot 150; shift-clicking it fits it. Ten blows of 1 take
        // 10 health; worn, its 5 armour points take 18% off each. The eye over the worn armour's slot (its top right corner,
        // 8 in and 1 above the slot's place) hides it, and clicked again shows it.
        Path dir = Play.gameDir();
        String out = Play.play("fabric", dir, lines("/fantasy spawn unicorn", "10 x attack", "look", "give iron_horse_armor", "use-on", "screen",
                "slot 150 shift", "screen", "click 127 100", "tick 1", "key escape", "10 x attack", "look"));
        String before = out.substring(out.indexOf("> screen"), out.indexOf("> slot"));
        assertTrue(before.contains("slot 1 [horse_armor]: empty") && before.contains("slot 150: 1 x item.minecraft.iron_horse_armor"), out);
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("slot 1 [horse_armor]: 1 x item.minecraft.iron_horse_armor (at 117 99)"), out);
        assertTrue(out.contains("health 20.0/30.0") && out.substring(out.lastIndexOf("> look")).contains("health 11.8/30.0"), out);
        assertTrue(Files.readString(dir.resolve("world/entities.json")).contains("\"ArmorHidden\": 1"), out);
        out = Play.play("fabric", dir, "key sneak down", "use-on", "click 127 100", "tick 1");
        assertTrue(Files.readString(dir.resolve("world/entities.json")).contains("\"ArmorHidden\": 0"), out);
    }

    @Test
    void j16TheWhistlesTooltipSaysWhereTheMountIsAndAWaterCauldronWashesItsDyeOff() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give mount_whistle", "use-on", "key back down", "tick 40", "key back up",
                "tick 2", "give red_dye", "craft mount_whistle red_dye", "/setblock 0 70 0 water_cauldron[level=3]", "use-on-block 0 70 0",
                "block 0 70 0", "tooltip");
        assertTrue(out.substring(out.indexOf("> craft"), out.indexOf("> /setblock")).contains("[tooltip] Dyed\n"), out);
        assertTrue(out.contains("[block] 0, 70, 0: minecraft:water_cauldron[level=2]\n"), out);
        String tooltip = out.substring(out.lastIndexOf("> tooltip"));
        assertTrue(tooltip.matches("(?s).*\\[tooltip] Calls [A-Za-z ]*Unicorn\\R\\[tooltip] \\S+ 1\\d blocks away, South\\R.*"), out);
        assertFalse(tooltip.contains("Dyed"), out);
    }

    @Test
    void j22AMemoryFromTheInventoryBringsTheMountBack() throws Exception {
        String out = Play.play("fabric", Play.gameDir("world/serverconfig/fantasy-server.toml",
                "[revival.downed]\nseconds = 10\n[revival.spirit]\nappearsAt = \"OWNER\"\n"), lines("/fantasy spawn unicorn", "30 x attack",
                "tick 260", "key escape", "inventory", "key hotbar.2", "tick 1", "use", "key escape", "use-on"));
        assertTrue(out.matches("(?s).*> inventory\\R\\[inventory] holding slot 8\\R.*  slot 1: 1 x Companion Memory \\([A-Za-z ]*Unicorn\\)\\R.*"), out);

        assertTrue(out.matches("(?s).*\\[screen] Let [A-Za-z ]*Unicorn go\\? \\(LetGoScreen\\).*"), out);
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn has come back!\\R.*"), out);
    }

    @Test
    void j24ThePhoenixEggHatchesOnABlockAndAHatchlingKilledAgainIsGone() throws Exception {
        String out = Play.fabric(lines("/fantasy spawn phoenix", "30 x attack", "tick 5", "inventory", "key hotbar.2", "tick 1",
                "use-on-block 3 63 3", "tick 1", "look", "inventory", "/kill @n[type=fantasy:phoenix]", "tick 21", "look"));
        assertTrue(out.contains("  slot 1: 1 x Phoenix Egg\n"), out);
        assertTrue(out.contains("[use-on-block] minecraft:grass_block at 3, 63, 3: CONSUME"), out);
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z ]*Phoenix at 3.5 64.0 3.5.*"), out);
        assertFalse(out.substring(out.lastIndexOf("> inventory")).contains("Phoenix Egg"), out);
        // Killed again while its rebirth cools down, the hatchling dies for good: gone after its death time.
        assertTrue(out.substring(out.lastIndexOf("> look")).contains("[look] no mount within reach"), out);
    }

    @Test
    void j24APhoenixEggLyingOnAHopperStaysThere() throws Exception {
        // Killed over 32 blocks from its owner, the phoenix lays its egg where it stood, on a hopper, and drops its saddle.
        String out = Play.fabric("/setblock 40 63 0 hopper", "/fantasy spawn phoenix", "/tp @n[type=fantasy:phoenix] 40.5 64 0.5",
                "/kill @n[type=fantasy:phoenix]", "tick 20", "block 40 63 0", "/tp @s 40.5 64 1.5", "tick 45", "inventory");
        assertTrue(out.contains("[block] 40, 63, 0: minecraft:hopper with block entity minecraft:hopper\n  slot 0: 1 x item.minecraft.saddle\n> "), out);
        assertTrue(out.substring(out.lastIndexOf("> inventory")).contains(": 1 x Phoenix Egg"), out); // still there for its owner
    }

    @Test
    void j29PlantRipenPickEatAndCompostBlossomBerries() throws Exception {
        String out = Play.fabric("give blossom_berries 3", "use-on-block 1 63 0", "block 1 64 0", "tick 100000", "key escape", "block 1 64 0",
                "give stick", "use-on-block 1 64 0", "tick 20", "block 1 64 0", "key hotbar.1", "tick 1", "inventory", "use", "inventory",
                "/setblock 2 64 0 composter", "use-on-block 2 64 0", "block 2 64 0",
                "/setblock 1 64 0 fantasy:blossom_berry_bush[age=3]", "break 1 64 0", "tick 20", "inventory");
        assertTrue(out.contains("[block] 1, 64, 0: fantasy:blossom_berry_bush[age=0]"), out);
        assertTrue(out.contains("[block] 1, 64, 0: fantasy:blossom_berry_bush[age=3]"), out);
        // Two planted berries are left; picking the ripe bush drops 2 or 3 more, which the player picks up; it is back at age 1.
        assertTrue(out.contains("[block] 1, 64, 0: fantasy:blossom_berry_bush[age=1]"), out);
        assertTrue(out.matches("(?s).*> inventory\\R\\[inventory] holding slot 0\\R  slot 0: ([45]) x Blossom Berries \\(held\\).*"), out);
        int picked = Integer.parseInt(out.replaceAll("(?s).*?> inventory\\R\\[inventory] holding slot 0\\R  slot 0: ([45]) x.*", "$1"));
        assertTrue(out.contains("> use\n") && out.contains("  slot 0: " + (picked - 1) + " x Blossom Berries (held)"), out);
        assertTrue(out.contains("[block] 2, 64, 0: minecraft:composter[level=1]"), out);
        // Breaking a ripe bush drops 2 or 3 berries, as its loot table says.
        String broken = out.substring(out.lastIndexOf("> inventory"));
        assertTrue(broken.contains("  slot 0: " + picked + " x Blossom Berries") || broken.contains("  slot 0: " + (picked + 1) + " x Blossom Berries"), out);
    }

    @Test
    void j29OnNeoForgeTheComposterReadsTheCompostablesDataMap() throws Exception {
        String out = Play.play("neoforge", Play.gameDir(), "/setblock 2 64 0 composter", "give blossom_berries", "use-on-block 2 64 0",
                "block 2 64 0");
        assertTrue(out.contains("[block] 2, 64, 0: minecraft:composter[level=1]"), out);
    }

    /** A unicorn whose first ability raises a crystal wall ahead of it. */
    private static final String WALL_UNICORN = "{\"stats\": {\"max_health\": 30, \"movement_speed\": 0.25, \"jump_strength\": 0.5},"
            + " \"seats\": \"fantasy:unicorn\", \"variants\": \"fantasy:unicorn\", \"visuals\": {}, \"abilities\": [{\"id\": \"barrier\", \"key\": \"ability_1\"}]}";

    private static String wall(String serverSettings) throws Exception {
        return Play.play("fabric", Play.gameDir("world/datapacks/wall/data/fantasy/fantasy_mount/unicorn.json", WALL_UNICORN,
                "world/serverconfig/fantasy-server.toml", serverSettings),
                "/fantasy spawn unicorn", "use-on", "tick 2", "key ability_1", "tick 2", "block 0 64 0", "block 0 66 0", "tick 120", "block 0 64 0");
    }

    @Test
    void j58AMountsWallStandsWhereItIsPlacedAndFades() throws Exception {
        String out = wall("");
        assertTrue(out.contains("[block] 0, 64, 0: fantasy:crystal_wall") && out.contains("[block] 0, 66, 0: fantasy:crystal_wall"), out);
        assertTrue(out.substring(out.lastIndexOf("> block")).contains("[block] 0, 64, 0: minecraft:air"), out);
    }

    @Test
    void j58NoWallWhereTheServerRefusesTemporaryBlocks() throws Exception {
        String out = wall("[abilities]\ntemporaryBlocks = \"NEVER\"\n");
        assertTrue(out.contains("[block] 0, 64, 0: minecraft:air") && !out.contains("crystal_wall"), out);
    }
}
