package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of two players: a second player joins from another game ({@code join}) and plays ({@code as}). */
class PlayersIT {
    @Test
    void j55NonOperatorsFantasyCommandIsRefused() throws Exception {
        String out = Play.fabric("join Bob", "as Bob /fantasy spawn unicorn", "/op Bob", "as Bob /fantasy spawn unicorn");
        assertTrue(out.contains("[Bob] [chat] Unknown command"), out);
        assertTrue(out.contains("[Bob] [chat] Spawned 1 mount (Unicorn), tame to you"), out);
        assertFalse(out.contains("[error]"), out);
    }
}
