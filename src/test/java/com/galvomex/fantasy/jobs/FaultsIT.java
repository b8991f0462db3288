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

    @Test
    void j38AQuestBossTakesItsQuestsHealth() throws Exception {
        String out = Play.play("fabric", Play.gameDir("world/datapacks/duel/data/test/fantasy_quest/duel.json", """
                {"stages": [{"id": "fight", "objectives": [{"id": "foe", "type": "boss", "where": {"min_y": 200},
                  "boss": {"entity": "fantasy:unicorn", "name": "test:foe", "health": 3}}]}]}"""),
                "/fantasy quest start @s test:duel", "/fantasy quest test site @s test:duel 1 foe", "tick 70", "look");
        assertTrue(out.contains("[look] boss.test.foe at "), out);
        assertTrue(out.contains("health 3.0/3.0"), out);
    }
}
