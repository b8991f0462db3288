package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The faults of issue 14, each shown by the running mod. */
class FaultsIT {

    @Test
    void j54AnOldSaveWithBadHealthStartsAtFullHealth() throws Exception {
        String out = Play.play("fabric", Play.gameDir("world/entities.json", """
                [{"id": "fantasy:unicorn", "PosX": 0.5, "PosY": 64.0, "PosZ": 3.5, "Variant": 513, "Health": -4.0}]"""), "tick 1", "look");
        assertTrue(out.contains("will start at full health"), out);
        assertTrue(out.contains("health 30.0/30.0"), out);
    }
}
