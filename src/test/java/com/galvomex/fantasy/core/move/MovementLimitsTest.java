/*
 * Tests MovementLimits, which judges a finished movement window against a mount's MovementSpec and
 * returns a Violation, NONE when the window passes. Windows start at the origin and end at the
 * given offset, so the distance travelled is just dx and dy. Air and climb speed limits scale with
 * counted ticks plus one, height is judged against a stature value, and glides against a climb
 * bank less the sink owed. The last test checks that MovementSpec.parse rejects contradictory
 * flight blocks.
 */
package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static com.galvomex.fantasy.core.move.MovementLimits.Violation.*;
import static org.junit.jupiter.api.Assertions.*;

class MovementLimitsTest {

    /** max speed 1.0, dive boost 1.0: peak 1.0 a tick; glide sink 0.1 (required 0.05). */
    static final MovementSpec FLYER = spec("{\"flight\":{\"max_speed\":1.0,\"dive_boost\":1.0,\"glide_sink_rate\":0.1},"
            + "\"climb\":{\"speed\":0.8}}");

    static MovementSpec spec(String json) {
        return MovementSpec.parse(JsonObjectReader.root(JsonParser.parseString(json), "m.json"));
    }

    /**
     * Passes zero for the three trailing fields; the eight-argument form used later adds a
     * wall-clock tick count.
     */
    static MovementWindow.Finished window(MovementMode mode, double dx, double dy, int ticks) {
        return new MovementWindow.Finished(new Vec3(0, 0, 0), new Vec3(dx, dy, 0), mode, ticks, 0, 0, 0);
    }

    @Test
    void speedIsJudgedPerGaitWithSlack() {
        // flying: (1.0 + 0.35) a tick over 10 + 1 ticks = 14.85 blocks
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.FLYING, 14.8, 0, 10), 0, true, 10, 2));
        // 14.9 exceeds the 14.85 limit by only 0.05, so the slack is exact to a tenth of a block.
        assertEquals(TOO_FAST, MovementLimits.check(FLYER, window(MovementMode.FLYING, 14.9, 0, 10), 0, true, 10, 2));
        // the wind cap lowers the air limit: (0.5 + 0.35) * 11 = 9.35
        assertEquals(TOO_FAST, MovementLimits.check(FLYER, window(MovementMode.FLYING, 9.4, 0, 10), 0, true, 0.5, 2));
        // climbing: hypot(0.6, 0.8) = 1.0 -> 14.85
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.CLIMBING, 0, 14.8, 10), 0, false, 10, 2));
        // 15 passes the same 14.85 limit that applies to climbing.
        assertEquals(TOO_FAST, MovementLimits.check(FLYER, window(MovementMode.CLIMBING, 0, 15, 10), 0, false, 10, 2));
        // a wall clock longer than the counted ticks widens the slack
        var slow = new MovementWindow.Finished(new Vec3(0, 0, 0), new Vec3(15, 0, 0), MovementMode.FLYING, 10, 0, 0, 0, 12);
        // 15 blocks would break the 14.85 limit for 10 ticks, but a wall clock of 12 ticks lets it
        // pass.
        assertEquals(NONE, MovementLimits.check(FLYER, slow, 0, true, 10, 2));
        // ground gaits and empty windows are never judged for speed
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.GROUND, 500, 0, 10), 0, false, 10, 2));
        // A window of zero ticks is skipped, so even 500 blocks pass.
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.FLYING, 500, 0, 0), 0, true, 10, 2));
        assertEquals(Double.POSITIVE_INFINITY, MovementLimits.travelTicks(FLYER, window(MovementMode.GROUND, 5, 0, 10), 10));
        // Ground windows report infinite travel ticks; flying 13.5 blocks at 1.35 a tick takes
        // exactly 10.
        assertEquals(10, MovementLimits.travelTicks(FLYER, window(MovementMode.FLYING, 13.5, 0, 10), 10), 1e-9);
    }

    @Test
    void heightAndGlidesAreJudged() {
        // rising more than a block above its stature is too high; sinking there is fine
        assertEquals(TOO_HIGH, MovementLimits.check(FLYER, window(MovementMode.FLYING, 0, 1, 10), 3.1, true, 10, 2));
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.FLYING, 0, -1, 10), 3.1, true, 10, 2));
        // A value of exactly 3.0 still passes, so only values above it count as too high.
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.FLYING, 0, 1, 10), 3.0, true, 10, 2));
        // a glide with no record may use its six-block bank less the sink it owes over the 10 ticks it moved: 10 * 0.05
        assertEquals(NONE, MovementLimits.check(FLYER, window(MovementMode.GLIDING, 0, 5.5, 10), 0, true, 10, 2));
        assertEquals(CLIMB_WHILE_GLIDING, MovementLimits.check(FLYER, window(MovementMode.GLIDING, 0, 5.6, 10), 0, true, 10, 2));
        // For WALKER a 7-block glide reports FLIGHT_FORBIDDEN, not CLIMB_WHILE_GLIDING.
        assertEquals(FLIGHT_FORBIDDEN, MovementLimits.check(MovementSpec.WALKER, window(MovementMode.GLIDING, 0, 7, 10), 0, false, 10, 2));
        // Over the inputs shown, entryTicks rises from 20 to 60, and a negative input gives 20.
        assertEquals(20, MovementLimits.entryTicks(4));
        assertEquals(40, MovementLimits.entryTicks(30));
        assertEquals(60, MovementLimits.entryTicks(100));
        assertEquals(20, MovementLimits.entryTicks(-9));
        assertEquals(0.64, MovementLimits.pushRise(0.1, 0.05), 1e-9);
        // A negative first input gives no rise at all.
        assertEquals(0, MovementLimits.pushRise(-0.1, 0.05));
    }

    @Test
    void movementBlocksRejectContradictions() {
        assertEquals("m.json: flight.mode: use no \"flight\" block instead of mode \"none\"",
                assertThrows(DefinitionException.class, () -> spec("{\"flight\":{\"mode\":\"none\"}}")).getMessage());
        assertEquals("m.json: flight.takeoff: \"fall\" is only used with \"mode\": \"glide\"",
                assertThrows(DefinitionException.class, () -> spec("{\"flight\":{\"takeoff\":\"fall\"}}")).getMessage());
        // Setting only max_speed 1.2 yields a peak 0.3 higher.
        assertEquals(1.5, spec("{\"flight\":{\"max_speed\":1.2}}").flight().peakSpeed(), 1e-9);
        assertEquals(MovementSpec.Stamina.UNLIMITED, spec("{\"flight\":{\"mode\":\"hover\"}}").flight().stamina());
        // A hover block with no other fields gets unlimited stamina and a max speed of 0.6.
        assertEquals(0.6, spec("{\"flight\":{\"mode\":\"hover\"}}").flight().maxSpeed());
    }
}
