/*
 * Tests of mounts in the world, each launching the game on one or more loaders from a fresh folder
 * seeded with config, data-pack or save files, then driving it with console lines and matching the
 * printed output. Some launches pass properties that lay out biomes or a claimed area. The trail
 * quest folder and the shared scripts FROST_WALK and LURE are built once and reused by several
 * tests.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class LandIT {
    @Test
    void j04ALedVillagerBoardsTheMountAndIsSetDown() throws Exception {
        String out = Play.fabric("/summon minecraft:villager ~ ~ ~-2", "/fantasy spawn unicorn", "give lead", "use-on",
                "key forward down", "tick 10", "key forward up", "use-on", "tick 1", "look",
                "key sneak down", "tick 1", "use-on", "key sneak up", "tick 1", "look");
        // The regex requires this order: first one of two seats taken by the led villager, then
        // none after the sneaking use.
        assertTrue(out.matches("(?s).*\\[Jade] Riders: 1 / 2\\R.*\\[Jade] Riders: 0 / 2\\R.*"), out);
    }

    @Test
    void j16ACalledMountWalksToHeel() throws Exception {
        // The whistle is used on the unicorn, then used in the air to call it; the player backs
        // off for 60 ticks and the mount then has 100 ticks to catch up.
        String out = Play.fabric("/fantasy spawn unicorn", "give mount_whistle", "use-on", "use",
                "key back down", "tick 60", "key back up", "tick 100", "look");
        assertTrue(out.matches("(?s).*\\[actionbar] [A-Za-z ]*Unicorn is following you\\R.*"), out);
        // From the player at z -11.5, a mount at z -9.9 to -8.0 is between 1.6 and 3.5 blocks
        // behind, close enough to count as at heel.
        assertTrue(out.matches("(?s).*\\[player] at 0\\.5 64\\.0 -11\\.5\\R.*\\[look] [A-Za-z: ]*Unicorn at 0\\.5 64\\.0 -[89]\\.\\d,.*"), out);
    }

    @Test
    void j27MountsSpawnNaturallyOnNeoForgeAndForge() throws Exception {
        // Each pair is a loader and the folder under world from which that loader reads these
        // config files.
        for (String[] loader : new String[][] {{"neoforge", "syncedconfig"}, {"forge", "serverconfig"}}) {
            // A very high spawn chance and a 24-block discovery range let a unicorn that spawns in
            // the forest reach the encyclopedia within 420 ticks.
            Path game = Play.gameDir("world/" + loader[1] + "/fantasy-balance.toml", "[spawning]\nchance = 1000.0\n",
                    "world/" + loader[1] + "/fantasy-server.toml", "[encyclopedia]\ndiscoveryRange = 24\n");
            String out = Play.play(loader[0], game, List.of("standin.biomes=minecraft:forest@x>=-100"), "tick 420");
            // The loader's name leads the message so a failure says which loader broke.
            assertTrue(out.contains("[actionbar] New encyclopedia entry: Unicorn"), loader[0] + ": " + out);
        }
    }

    @Test
    void j29TheBerryPatchIsAddedToForestsOnEachLoader() throws Exception {
        for (String loader : new String[] {"fabric", "neoforge", "forge"}) {
            // The forest covers z at or above 0; backing off for 10 ticks takes the player to
            // negative z, so the second biome report is from outside the forest.
            String out = Play.play(loader, Play.gameDir(), List.of("standin.biomes=minecraft:forest@z>=0"), "biome", "key back down", "tick 10", "key back up", "biome");
            assertTrue(out.contains("[biome] minecraft:forest: spawns [fantasy:unicorn], features [fantasy:blossom_berry_patch]"), loader + ": " + out);
            assertTrue(out.contains("[biome] minecraft:plains: spawns [], features []"), loader + ": " + out);
        }
    }

    @Test
    void j54AnOldWhistleBecomesAMountWhistleOnNeoForgeAndForge() throws Exception {
        for (String loader : new String[] {"neoforge", "forge"}) {
            // The saved inventory holds the old golden_whistle id in slot 0; after the save the
            // rewritten file must name mount_whistle instead.
            Path game = Play.gameDir("world/player.json",
                    "{\"PosX\": 0.5, \"PosY\": 64.0, \"PosZ\": 0.5, \"Inventory\": {\"0\": {\"id\": \"fantasy:golden_whistle\", \"count\": 1}}}");
            Play.play(loader, game, "save");
            assertTrue(Files.readString(game.resolve("world/player.json")).contains("\"fantasy:mount_whistle\""), loader);
        }
    }

    /** A game folder whose data pack holds a quest that sends the player to snowy plains, to hunt pigs and to ride. */
    private static Path trail() throws Exception {
        // The quest starts when the player joins, and its single stage has three objectives: visit
        // snowy plains, kill two pigs and ride a unicorn.
        return Play.gameDir("world/datapacks/trail/pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"trail\"}}",
                "world/datapacks/trail/data/fantasy/fantasy_quest/trail.json", """
                {"trigger": {"type": "join"}, "stages": [{"id": "trail", "objectives": [
                  {"id": "snow", "type": "visit", "where": {"biomes": ["minecraft:snowy_plains"]}},
                  {"id": "hunt", "type": "kill", "entities": ["minecraft:pig"], "count": 2},
                  {"id": "ride", "type": "ride", "mount": "fantasy:unicorn"}]}]}""");
    }

    /**
     * Snowy plains for x at or above 32, so the quest's visit target lies east of a player
     * starting near x 0.5.
     */
    private static final List<String> SNOW_TO_THE_EAST = List.of("standin.biomes=minecraft:snowy_plains@x>=32");

    @Test
    void j37TheTrackerLeadsToTheBiomeTheQuestNames() throws Exception {
        String out = Play.play("fabric", trail(), SNOW_TO_THE_EAST, "tick 100");
        // 45 blocks NE fits the point the go test reaches, 32 64 -32: from 0.5, 0.5 that is 31.5
        // east and 32.5 north, about 45.3 blocks.
        assertTrue(out.matches("(?s).*\\[hud] [^\\n]*In Snowy Plains \\| Snowy Pl[^\\n]*\\| 45 blocks NE.*"), out);
    }

    @Test
    void j42QuestTestsSummonTameAndGo() throws Exception {
        // Each test subcommand names the quest, stage 1 and one objective: summon spawns the
        // hunt's two pigs, tamed gives an owned unicorn for the ride, and go moves the player into
        // the visit biome.
        String out = Play.play("fabric", trail(), SNOW_TO_THE_EAST, "/fantasy quest test summon @s fantasy:trail 1 hunt",
                "/fantasy quest test tamed @s fantasy:trail 1 ride", "look", "/fantasy quest test go @s fantasy:trail 1 snow", "biome");
        assertTrue(out.contains("[chat] Player: Summoned 2 around you: minecraft:pig"), out);
        assertTrue(out.contains("[chat] Player: A fantasy:unicorn of your own beside you"), out);
        assertTrue(out.contains("[Jade] Owner: You"), out);
        assertTrue(out.contains("[chat] Player: Took you to minecraft:snowy_plains in minecraft:overworld at 32 64 -32"), out);
        assertTrue(out.contains("[biome] minecraft:snowy_plains"), out);
    }

    /** Rides a polar bear (frost walk) north over a pool, then looks at the pool's surface inside and past z 8. */
    private static final String[] FROST_WALK = {"/fill -3 63 5 3 63 12 minecraft:water", "/fantasy spawn polar_bear", "use-on", "tick 1", "turn 0 0",
            "use-on", "key forward down", "tick 30", "key forward up", "block 0 63 7", "block 0 63 11"};

    @Test
    void j58TemporaryBlocksAreRefusedInAClaimAndWithoutMobGriefing() throws Exception {
        // The claim spans z 5 to 8, so the pool at z 7 stays water while z 11, past it, freezes
        // into a block with age=0.
        for (String loader : new String[] {"fabric", "neoforge"}) {
            String out = Play.play(loader, Play.gameDir(), List.of("standin.claim=-3,5,3,8"), FROST_WALK);
            assertTrue(out.contains("[block] 0, 63, 7: minecraft:water"), loader + ": " + out);
            assertTrue(out.matches("(?s).*\\[block] 0, 63, 11: [^\\n]*age=0.*"), loader + ": " + out);
        }
        // Forge runs with no claim but with mobGriefing set off before the walk, so even z 11 must
        // stay water.
        List<String> lines = new java.util.ArrayList<>(List.of("/gamerule mobGriefing false"));
        lines.addAll(List.of(FROST_WALK));
        String out = Play.play("forge", Play.gameDir(), lines.toArray(String[]::new));
        assertTrue(out.contains("[block] 0, 63, 11: minecraft:water"), out);
    }

    /** Brews a pheromone, crafts a scent lure with carrots and sets it down at 0 64 3. */
    static final List<String> LURE = List.of("give potion minecraft:awkward", "brew honeycomb", "brew glow_ink_sac",
            "brew amethyst_shard", "give carrot", "craft potion carrot", "use-on-block 0 63 3 up");

    @Test
    void j28ABrewedPheromoneInACraftedLureDrawsAWildMountThatEats() throws Exception {
        // Equal minimum and maximum delays of 5 seconds fix when the lure calls a mount, so 300
        // ticks leave time for it to arrive and eat.
        Path game = Play.gameDir("world/serverconfig/fantasy-server.toml", "[lure]\nminDelaySeconds = 5\nmaxDelaySeconds = 5\n");
        List<String> lines = new java.util.ArrayList<>(LURE);
        lines.addAll(List.of("block 0 64 3", "tick 300", "block 0 64 3", "look"));
        String out = Play.play("fabric", game, List.of("standin.biomes=minecraft:forest@x>=-100"), lines.toArray(String[]::new));
        assertTrue(out.contains("[brew] item.minecraft.potion of fantasy:sweet_musk"), out);
        assertTrue(out.contains("[brew] item.minecraft.potion of fantasy:pheromone"), out);
        assertTrue(out.contains("[craft] 1 x Scent Lure (in hand)"), out);
        // The lure is set down at fullness 3 and must read 1 or 2 after the wait, showing the
        // drawn mount ate from it.
        assertTrue(out.matches("(?s).*\\[block] 0, 64, 3: fantasy:scent_lure\\[fullness=3.*\\[block] 0, 64, 3: fantasy:scent_lure\\[fullness=[12].*"), out);
        // It was brought 16 to 32 blocks away; the look reaches 10.
        assertTrue(out.matches("(?s).*\\[look] [A-Za-z: ]*Unicorn at .*\\[Jade] Wild.*"), out);
    }

    @Test
    void j56ABrokenFileAfterReloadKeepsTheLastGoodVersion() throws Exception {
        // A quest that is valid when the server starts and broken before the reload.
        String file = "world/datapacks/more/data/fantasy/fantasy_quest/second_welcome.json";
        String bear = "world/datapacks/more/data/fantasy/fantasy_mount/polar_bear.json";
        String bearJson = "{\"stats\": {\"max_health\": 50, \"movement_speed\": 0.25, \"jump_strength\": 0.5}, "
                + "\"seats\": \"fantasy:polar_bear\", \"variants\": \"fantasy:polar_bear\", \"visuals\": {}}";
        // The bear file sets max_health 50, so a spawned bear showing 50 health proves this
        // definition is in use.
        Path game = Play.gameDir("world/datapacks/more/pack.mcmeta", "{\"pack\": {\"pack_format\": 48, \"description\": \"more\"}}", file,
                "{\"trigger\": {\"type\": \"join\"}, \"stages\": [{\"id\": \"meet\", \"objectives\": [{\"id\": \"see\", \"type\": \"discover\", \"mount\": \"any\"}]}]}",
                bear, bearJson);
        // The files break once the server has started (the bear's is cut short), then the player reloads the data packs.
        String out = Play.play("fabric", game, List.of(), () -> {
            try {
                // Runs once the server has started and before /reload: the quest's stages becomes
                // a string, and the bear file keeps only its first 40 characters, which is not
                // valid JSON.
                Files.writeString(game.resolve(file), "{\"trigger\": {\"type\": \"join\"}, \"stages\": \"none\"}");
                Files.writeString(game.resolve(bear), bearJson.substring(0, 40));
            } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        }, "/reload", "/fantasy spawn polar_bear", "look");
        // Each error must appear after the /reload echo, so it comes from the reload and not from
        // the start.
        assertTrue(out.matches("(?s).*> /reload.*Skipping fantasy:polar_bear from file/more: not valid JSON.*"), out);
        assertTrue(out.matches("(?s).*> /reload.*Mount data error in fantasy:second_welcome: stages.*"), out);
        // Two errors, one for each broken file.
        assertTrue(out.matches("(?s).*> /reload.*\\[server] Loaded 3 mount definitions, [^\\n]*5 quests, 1 quest speakers \\(2 errors\\).*"), out);
        // The bear spawned after the reload still has the 50 health of the valid file, so its last
        // good definition stayed in force.
        assertTrue(out.matches("(?s).*Polar Bear at [^\\n]*, health 50\\.0/50\\.0\\R.*"), out);
    }
}
