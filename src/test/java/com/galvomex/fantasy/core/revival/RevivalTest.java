package com.galvomex.fantasy.core.revival;

import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class RevivalTest {

    @Test
    void downedPoolAndBlows() {
        assertEquals(8f, DownedHealth.pool(20, 40));
        assertEquals(1f, DownedHealth.pool(2, 10));
        assertEquals(1f, DownedHealth.pool(Float.NaN, 50));
        assertEquals(20f, DownedHealth.pool(20, 400));
        // capped at 30% of the pool outside grace
        assertEquals(7f, DownedHealth.afterBlow(10, 10, 5, 30, false, false));
        // grace swallows a blow, but not one that bypasses the cap
        assertEquals(10f, DownedHealth.afterBlow(10, 10, 5, 30, true, false));
        assertEquals(0f, DownedHealth.afterBlow(10, 10, 5, 30, true, true));
        // a zero cap means no cap; no damage changes nothing
        assertEquals(5f, DownedHealth.afterBlow(10, 10, 5, 0, false, false));
        assertEquals(10f, DownedHealth.afterBlow(10, 10, 0, 30, false, true));
        assertEquals(0f, DownedHealth.afterBlow(-2, 10, 5, 30, false, true));
        assertEquals(0f, DownedHealth.share(3, 0));
        assertEquals(1f, DownedHealth.share(30, 10));
        assertEquals("0:02", RevivalClock.clock(21));
        assertEquals("5:00", RevivalClock.clock(6000));
        assertEquals("1:00:00", RevivalClock.clock(72000));
        assertEquals("0:00", RevivalClock.clock(-5));
    }

    @Test
    void holdsSurviveShortPausesAndBelongToOneHelper() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        ReviveHold hold = new ReviveHold();
        assertEquals(0.0, hold.use(a, 10, 20));
        assertEquals(0.2, hold.use(a, 14, 20), 1e-9);
        // another helper is refused while the hold is live
        assertEquals(-1.0, hold.use(b, 15, 20));
        assertEquals(Optional.of(a), hold.holder());
        // a pause within the gap counts in full, at most GAP_TICKS
        assertEquals(0.6, hold.use(a, 22, 20), 1e-9);
        // past the gap the hold goes stale: the other helper takes it over at zero
        assertTrue(hold.stale(31));
        assertEquals(0.0, hold.use(b, 31, 20));
        assertEquals(Optional.of(b), hold.holder());
        // time going backwards restarts
        hold.use(b, 35, 20);
        assertEquals(0.0, hold.use(b, 30, 20));
        ReviveHold instant = new ReviveHold();
        assertEquals(1.0, instant.use(a, 1, 0));
        assertTrue(instant.done(0));
        hold.cancel();
        assertFalse(hold.done(0));
    }
}
