/*
 * Runs the mod in a game and checks two behaviours by its printed output. A unicorn saved with
 * negative health loads at full health. A quest's boss objective spawns a boss with the health it
 * sets, and shows that health on a boss bar to each player taking part.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Faults found in the running mod, each shown by it. */
class FaultsIT {

    @Test
    void j54AnOldSaveWithBadHealthStartsAtFullHealth() throws Exception {
        // The saved unicorn has Health -4.0, below any valid value, so the load must log that it
        // will start at full health and the look must read 30.0/30.0.
        String out = Play.play("fabric", Play.gameDir("world/entities.json", """
                [{"id": "fantasy:unicorn", "PosX": 0.5, "PosY": 64.0, "PosZ": 3.5, "Variant": 513, "Health": -4.0}]"""), "tick 1", "look");
        assertTrue(out.contains("will start at full health"), out);
        assertTrue(out.contains("health 30.0/30.0"), out);
    }

    @Test
    void j38AQuestBossTakesItsQuestsHealth() throws Exception {
        // The objective fixes the boss's health at 3, so three hits of one point each step the bar
        // 3/3 = 100%, 2/3 = 67%, 1/3 = 33%, and the third hit removes it; the first hit is Bob's.
        String out = Play.play("fabric", Play.gameDir("world/datapacks/duel/data/test/fantasy_quest/duel.json", """
                {"stages": [{"id": "fight", "objectives": [{"id": "foe", "type": "boss", "where": {"min_y": 200},
                  "boss": {"entity": "fantasy:unicorn", "name": "test:foe", "health": 3}}]}]}"""),
                "/fantasy quest start @s test:duel", "/fantasy quest test site @s test:duel 1 foe", "tick 70", "look",
                "join Bob", "as Bob /tp Bob 0.5 64 5", "as Bob attack", "tick 5", "attack", "tick 5", "attack");
        assertTrue(out.contains("[look] boss.test.foe at "), out);
        assertTrue(out.contains("health 3.0/3.0"), out);
        // The bar shows the boss's health falling, to its owner and to Bob once he struck it, until it is gone.
        assertTrue(out.split("\\[bossbar] boss.test.foe 100%").length == 2, out);
        // Lines tagged [Bob] come from Bob's client, so each owner line followed at once by Bob's
        // shows both saw the same step.
        assertTrue(out.contains("[bossbar] boss.test.foe 67%\n[Bob] [bossbar] boss.test.foe 67%"), out);
        assertTrue(out.contains("[bossbar] boss.test.foe 33%\n[Bob] [bossbar] boss.test.foe 33%"), out);
        assertTrue(out.contains("[Bob] [bossbar] boss.test.foe removed"), out);
    }
}
