package com.galvomex.fantasy.core.whistle;

import org.junit.jupiter.api.Test;

import static com.galvomex.fantasy.core.whistle.FollowHeel.Move.*;
import static com.galvomex.fantasy.core.whistle.StayTether.Pull.*;
import static org.junit.jupiter.api.Assertions.*;

class WhistleTest {

    /** width 1.4, player 0.6: heel 3, personal 2, far 6. */
    static final FollowHeel HEEL = new FollowHeel(1.4, 0.6);

    @Test
    void followerJudgesByDistanceAndMasterMotion() {
        assertEquals(CATCH_UP, HEEL.judge(5, 0, 6.1, 0, 0));
        // a moving master is caught up with past heel + 1
        assertEquals(CATCH_UP, HEEL.judge(0, -4.1, 4.1, 0, 1));
        assertEquals(BACK_OFF, HEEL.judge(1.9, 0, 1.9, 0, 0));
        // ahead of a moving master (more than a quarter along his unit heading)
        assertEquals(GET_BEHIND, HEEL.judge(0, 3, 3, 0, 1));
        assertEquals(STAND, HEEL.judge(3, 0.5, 3, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new FollowHeel(Double.NaN, 0));
    }

    @Test
    void spotsKeepTheFollowersSideOrSwingBehind() {
        assertArrayEquals(new double[]{0, 3}, HEEL.spot(STAND, 2, 0, 0, 0, 0, 0, Math.PI / 2), 1e-9);
        // right on top: away from its own look, or +x with no look
        assertArrayEquals(new double[]{0, -3}, HEEL.spot(STAND, 0, 0, 0, 0, 0, 5, 0), 1e-9);
        assertArrayEquals(new double[]{3, 0}, HEEL.spot(STAND, 0, 0, 0, 0, 0, 0, 0), 1e-9);
        // a moving master: behind his heading, swung 60 degrees toward the follower's side
        assertArrayEquals(new double[]{0, -3}, HEEL.spot(CATCH_UP, 1, 1, 0, 1, 0, 0, 0), 1e-9);
        double[] right = HEEL.spot(GET_BEHIND, 1, 1, 0, 1, 0, 0, 0);
        double[] left = HEEL.spot(GET_BEHIND, -1, 1, 0, 1, 0, 0, 0);
        assertEquals(3 * Math.sin(Math.toRadians(60)), right[0], 1e-9);
        assertEquals(-right[0], left[0], 1e-9);
        assertEquals(-1.5, right[1], 1e-9);
    }

    @Test
    void tetherPullsByBandsAndDetectsStuckReturns() {
        StayTether t = new StayTether(4); // reach 5.5, break 10, moved 26, settle 2
        assertEquals(NONE, t.judge(5.5 * 5.5));
        assertEquals(RETURN, t.judge(5.6 * 5.6));
        assertEquals(BREAK_OFF, t.judge(10.1 * 10.1));
        assertEquals(MOVED, t.judge(26.1 * 26.1));
        assertEquals(MOVED, t.judge(Double.NaN));
        assertFalse(t.mayChase(Double.NaN));
        assertEquals(1, new StayTether(0).settle());
        StayTether.Return walk = new StayTether.Return();
        assertFalse(walk.stuck(10));
        assertFalse(walk.stuck(9.6));
        assertFalse(walk.stuck(9.6)); // not 0.5 closer
        assertTrue(walk.stuck(9.6));
        assertFalse(walk.stuck(9.4)); // real headway clears it
        walk.reset();
        assertFalse(walk.stuck(50));
    }
}
