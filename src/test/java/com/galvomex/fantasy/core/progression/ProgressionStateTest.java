/*
 * Checks the level curve's arithmetic and how a ProgressionState keeps XP, skills, a pending reset
 * and the last respec time, using the ten-level MountProgression that SkillTreeTest builds. Each
 * test makes its own state, so nothing carries over between tests.
 */
package com.galvomex.fantasy.core.progression;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionStateTest {

    @Test
    void curveTotalsAndLevels() {
        LevelCurve c = LevelCurve.DEFAULT;
        assertEquals(140, c.xpToNext(1));
        assertEquals(205, c.xpToNext(2));
        assertEquals(0, c.totalFor(-4));
        // The total for a level sums the steps below it: 140 for level 1 plus 205 for level 2
        // gives 345 at level 3.
        assertEquals(345, c.totalFor(3));
        assertEquals(1, c.levelFor(139, 30));
        assertEquals(2, c.levelFor(140, 30));
        assertEquals(1, c.levelFor(-50, 30));
        // The level reported never passes the cap given as the second argument, even for the
        // largest XP.
        assertEquals(3, c.levelFor(Long.MAX_VALUE, 3));
        assertEquals(60, c.xpIntoLevel(200, 30));
        // At the cap no progress into a further level is counted.
        assertEquals(0, c.xpIntoLevel(10_000, 2));
        // A curve whose terms give almost nothing still asks 5 XP for the first level.
        assertEquals(5, new LevelCurve(0, 0.001, 0).xpToNext(1));
        assertThrows(IllegalArgumentException.class, () -> new LevelCurve(0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new LevelCurve(Double.NaN, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> c.xpToNext(0));
        assertEquals(18, new ProgressionSpec(30, 2, java.util.Optional.empty(), java.util.Map.of(), 1).pointsAt(10));
        assertEquals(0, ProgressionSpec.DEFAULT.pointsAt(0));
    }

    @Test
    void xpIsCappedAndLossKeepsTheLevel() {
        MountProgression p = SkillTreeTest.progression();
        ProgressionState s = new ProgressionState();
        // The return value counts levels gained: 200 XP passes the 140 needed for level 2.
        assertEquals(1, s.addXp(200, p));
        assertEquals(2, s.level(p));
        // A negative gain is ignored rather than subtracted.
        s.addXp(-50, p);
        assertEquals(200, s.xp());
        // A gain that would overflow is clamped to the XP total for the cap level.
        s.addXp(Long.MAX_VALUE, p);
        assertEquals(p.curve().totalFor(10), s.xp());
        assertEquals(10, s.level(p));

        s.setXp(200); // level 2 (floor 140), 205 to next
        // The loss is a share of the 205 needed for the next level, rounded down: 25% of 205 is
        // 51, leaving 149.
        assertEquals(51, s.loseLevelShare(25, p));
        assertEquals(149, s.xp());
        // A loss never drops below the level's floor, so asking for all 205 takes only the 9 above
        // 140.
        assertEquals(9, s.loseLevelShare(100, p));
        assertEquals(140, s.xp());
        assertEquals(0, s.loseLevelShare(50, p));
        // Negative XP is stored as 0.
        s.setXp(-1);
        assertEquals(0, s.xp());
    }

    @Test
    void resetAndSyncedForm() {
        ProgressionState s = new ProgressionState();
        // A negative respec time is read as never having respecced.
        s.restore(10, SkillAllocation.decode("a:2"), false, -5);
        assertEquals(ProgressionState.NEVER, s.lastRespec());
        // A reset does nothing until it is readied, and readying a second time reports false.
        assertFalse(s.reset());
        assertTrue(s.readyReset());
        assertFalse(s.readyReset());
        // A readied reset is written as a leading '!' before the skills.
        assertEquals("!a:2", s.encodeSynced());
        assertTrue(s.reset());
        assertTrue(s.skills().isEmpty());

        ProgressionState t = new ProgressionState();
        t.restoreSynced(5, "!@1200;a:2,b:1");
        assertTrue(t.resetReady());
        assertEquals(1200, t.lastRespec());
        assertEquals("!@1200;a:2,b:1", t.encodeSynced());
        // A respec time that is not a number falls back to NEVER, while the skills after ';' still
        // load.
        t.restoreSynced(5, "@x;a:1");
        assertEquals(ProgressionState.NEVER, t.lastRespec());
        assertEquals("a:1", t.skills().encode());
        t.restoreSynced(5, "@-7;a:1");
        assertEquals(ProgressionState.NEVER, t.lastRespec());
    }
}
