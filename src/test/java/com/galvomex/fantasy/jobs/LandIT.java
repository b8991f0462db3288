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
        assertTrue(out.matches("(?s).*\\[Jade] Riders: 1 2\\R.*\\[Jade] Riders: 0 2\\R.*"), out);
    }

    @Test
    void j16ACalledMountWalksToHeel() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "give mount_whistle", "use-on", "use",
                "key back down", "tick 60", "key back up", "tick 100", "look");
        assertTrue(out.contains("[actionbar] Come: Unicorn"), out);
        assertTrue(out.matches("(?s).*\\[player] at 0\\.5 64\\.0 -11\\.5\\R.*\\[look] [A-Za-z: ]*Unicorn at 0\\.5 64\\.0 -[89]\\.\\d,.*"), out);
    }

    @Test
    void j27MountsSpawnNaturallyOnNeoForgeAndForge() throws Exception {
        for (String[] loader : new String[][] {{"neoforge", "syncedconfig"}, {"forge", "serverconfig"}}) {
            Path game = Play.gameDir("world/" + loader[1] + "/fantasy-balance.toml", "[spawning]\nchance = 1000.0\n",
                    "world/" + loader[1] + "/fantasy-server.toml", "[encyclopedia]\ndiscoveryRange = 24\n");
            String out = Play.play(loader[0], game, List.of("standin.biomes=minecraft:forest@x>=-100"), "tick 420");
            assertTrue(out.contains("[actionbar] Discovered: Unicorn"), loader[0] + ": " + out);
        }
    }

    @Test
    void j29TheBerryPatchIsAddedToForestsOnEachLoader() throws Exception {
        for (String loader : new String[] {"fabric", "neoforge", "forge"}) {
            String out = Play.play(loader, Play.gameDir(), List.of("standin.biomes=minecraft:forest@z>=0"), "biome", "key back down", "tick 10", "key back up", "biome");
            assertTrue(out.contains("[biome] minecraft:forest: spawns [fantasy:unicorn], features [fantasy:blossom_berry_patch]"), loader + ": " + out);
            assertTrue(out.contains("[biome] minecraft:plains: spawns [], features []"), loader + ": " + out);
        }
    }

    @Test
    void j54AnOldWhistleBecomesAMountWhistleOnNeoForgeAndForge() throws Exception {
        for (String loader : new String[] {"neoforge", "forge"}) {
            Path game = Play.gameDir("world/player.json",
                    "{\"PosX\": 0.5, \"PosY\": 64.0, \"PosZ\": 0.5, \"Inventory\": {\"0\": {\"id\": \"fantasy:golden_whistle\", \"count\": 1}}}");
            Play.play(loader, game, "save");
            assertTrue(Files.readString(game.resolve("world/player.json")).contains("\"fantasy:mount_whistle\""), loader);
        }
    }
}
