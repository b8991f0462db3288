/*
 * Smoke test on Fabric: spawn a unicorn, board it, hold forward for 20 ticks, then expect a riding
 * line and no error.
 */
package com.galvomex.fantasy.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RideIT {
    @Test
    void j01MountRideAndSteerATamedMount() throws Exception {
        String out = Play.fabric("/fantasy spawn unicorn", "use-on", "key forward down", "tick 20");
        assertTrue(out.matches("(?s).*riding [A-Za-z ]*Unicorn\\R.*"), out);
        assertFalse(out.contains("[error]"), out);
    }
}
