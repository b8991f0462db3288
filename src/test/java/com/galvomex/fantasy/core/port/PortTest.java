/*
 * Tests helpers in the port package: OreMemory's cache of ore sightings, the pulse timing and
 * reach of a Zone, a Tornado's hits, travel and swirl, and how ServerRules stretches effect
 * durations. Entities and rules are built by Fakes.fake from maps of method name to supplier, so
 * each case supplies only what the code under test reads.
 */
package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Supplier;

import static com.galvomex.fantasy.core.Fakes.fake;
import static org.junit.jupiter.api.Assertions.*;

class PortTest {

    /** A body at these feet, 0.6 wide and 2 tall. */
    static EntityRef body(double x, double y, double z) {
        // Only position, width and height are supplied; the reach checks use them to place the
        // body's sides and head.
        return fake(EntityRef.class, Map.of("position", () -> new Vec3(x, y, z), "width", () -> 0.6, "height", () -> 2.0));
    }

    @Test
    void oreMemoryReusesOnlyTheSameNearbyFreshQuestion() {
        BlockPos3 o = new BlockPos3(0, 0, 0);
        var near = new WorldQuery.OreSighting(new BlockPos3(3, 1, -5), 0xff0000);
        var gone = new WorldQuery.OreSighting(new BlockPos3(1, 1, 1), 0x00ff00);
        var far = new WorldQuery.OreSighting(new BlockPos3(30, 0, 0), 0x0000ff);
        int[] searches = {0};
        Supplier<List<WorldQuery.OreSighting>> search = () -> { searches[0]++; return List.of(near, gone, far); };
        OreMemory m = new OreMemory();
        // The first recall runs the search once and returns all three sightings.
        assertEquals(3, m.recall(o, 8, 10, 40, 100, search, p -> 0).size());
        // a repeat re-checks the blocks in reach: one recoloured, one gone; the far one is kept but not returned
        List<WorldQuery.OreSighting> again = m.recall(o, 8, 10, 40, 120, search, p -> p.equals(gone.pos()) ? -1 : 0x123456);
        assertEquals(1, searches[0]);
        assertEquals(List.of(new WorldQuery.OreSighting(near.pos(), 0x123456)), again);
        // near and far remain in memory; gone is dropped.
        assertEquals(2, m.remembered().size());
        // a recolour alone, with nothing gone, is remembered too
        m.recall(o, 8, 10, 40, 130, search, p -> 0x654321);
        assertTrue(m.remembered().contains(new WorldQuery.OreSighting(near.pos(), 0x654321)));
        // moving 2 (radius / 4, at least 2) reuses it; moving 3, another radius or limit, too old
        // or time running backwards searches again: {x, radius, limit, now}
        int[][] asks = {{2, 8, 10, 120}, {3, 8, 10, 120}, {3, 9, 10, 120}, {3, 9, 11, 120}, {3, 9, 11, 161}, {3, 9, 11, 150}};
        // After the search at x 0, radius 8, limit 10, time 120: x 2 reuses it; each later ask
        // changes one more thing and searches, the fifth being 41 ticks old against the 40 passed,
        // and the sixth going back from 161 to 150.
        for (int[] a : asks) m.recall(new BlockPos3(a[0], 0, 0), a[1], a[2], 40, a[3], search, p -> 0);
        // One earlier search plus five here make six, so the recall at 130 reused the memory too.
        assertEquals(6, searches[0]);
    }

    @Test
    void zonePulsesAfterSpreadingAndReachesByHalfWidth() {
        Zone.Shape shape = new Zone.Shape(3, 60, Id.fantasy("p"), Optional.empty(), OptionalInt.empty());
        Zone zone = new Zone(shape, false, 0, 20, List.of(), List.of(), Optional.empty());
        List<Integer> pulses = new ArrayList<>();
        for (int age = -1; age <= 70; age++) if (zone.pulsesAt(age)) pulses.add(age);
        // Pulses fall every 20 ticks from age 6, with none at -1 and none at 66.
        assertEquals(List.of(6, 26, 46), pulses);
        // Zero in place of 20 is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Zone(shape, false, 0, 0, List.of(), List.of(), Optional.empty()));
        Vec3 c = new Vec3(0, 10, 0);
        // Radius 3 plus half of the 0.6 width gives 3.3, so a body at 3.3 is reached and one at
        // 3.4 is not.
        assertTrue(zone.reaches(c, body(3.3, 10, 0)));
        assertFalse(zone.reaches(c, body(3.4, 10, 0)));
        assertTrue(zone.reaches(c, body(0, 7, 0)));   // head reaches one below
        // Feet at 6.9 put the 2-tall head at 8.9, more than one below the centre at 10.
        assertFalse(zone.reaches(c, body(0, 6.9, 0)));
        assertEquals(1.0, shape.spread(2), 1e-9);
        assertEquals(0.5, shape.strength(55), 1e-9);
        assertTrue(shape.rim(c, 0.5).isEmpty());
    }

    @Test
    void tornadoSpinsUpHitsAndSwirls() {
        Tornado.Shape shape = new Tornado.Shape(2, 5, 40, Id.fantasy("f"), OptionalInt.empty());
        Tornado t = new Tornado(shape, 0.4, 2, 10, 0, 0.5, 0.2);
        List<Integer> hits = new ArrayList<>();
        for (int age = 0; age < 50; age++) if (t.hitsAt(age)) hits.add(age);
        // Hits start at age 8 and repeat every 10 ticks, with none at 48.
        assertEquals(List.of(8, 18, 28, 38), hits);
        assertEquals(1 / 12.0, shape.strength(39), 1e-9);
        assertEquals(0, shape.strength(40));
        // Radius 2 plus half width 0.3 reaches a body at 2.2; feet at 5.1 sit above the height of
        // 5.
        assertTrue(t.reaches(Vec3.ZERO, body(2.2, 0, 0)));
        assertFalse(t.reaches(Vec3.ZERO, body(0, 5.1, 0)));
        // pitched heading travels level, straight at age 0
        Vec3 v = t.velocity(new Vec3(0, 5, 1), 0);
        // The heading (0, 5, 1) loses its vertical part, leaving the full 0.4 along z.
        assertEquals(0.4, v.z(), 1e-9);
        // pull 0.5 one block out: draw capped at 0.4 inward, full pull around, plus lift
        Vec3 s = t.swirl(Vec3.ZERO, body(1, 0, 0));
        assertEquals(-0.4, s.x(), 1e-9);
        assertEquals(0.5, Math.abs(s.z()), 1e-9);
        // A body on the axis gets no draw or spin, only the 0.2 lift.
        assertEquals(new Vec3(0, 0.2, 0), t.swirl(Vec3.ZERO, body(0, 3, 0)));
    }

    @Test
    void effectTicksStretchWithAFloorOnlyWhenStretched() {
        assertEquals(0, rules(1.0).effectTicks(0));
        // 30 ticks at 1.5 stretch to 45, while zero stays zero.
        assertEquals(45, rules(1.5).effectTicks(30));
        assertEquals(1, rules(0.2).effectTicks(1));
        // Stretching Integer.MAX_VALUE leaves it at the int maximum instead of overflowing.
        assertEquals(Integer.MAX_VALUE, rules(1.5).effectTicks(Integer.MAX_VALUE));
    }

    static ServerRules rules(double duration) {
        return fake(ServerRules.class, Map.of("abilityEffectDuration", () -> duration));
    }
}
