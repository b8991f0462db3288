package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
