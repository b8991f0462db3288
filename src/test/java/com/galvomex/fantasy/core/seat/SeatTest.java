/*
 * Unit tests for seat layouts parsed from JSON, for how a controller seats, moves, drops and
 * re-lays riders, for dismount spot planning against a stubbed world, for eye-height headroom and
 * for rider sway. The helpers wrap seat fragments in a "seats" array under the id fantasy:l and
 * return the DefinitionException message for bad input. The three fixed seat fragments are joined
 * in the order driver, passenger, gunner, so their seat indices are 0, 1 and 2 throughout.
 */
package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class SeatTest {

    /**
     * Every error from this helper's layouts starts with "fantasy:l:", since that id is passed to
     * the parser.
     */
    static SeatLayout parse(String seats) {
        return SeatLayout.parse(Id.fantasy("l"), JsonParser.parseString("{\"seats\":[" + seats + "]}"));
    }

    /**
     * Returns only the message; the test fails outright if parsing succeeds.
     */
    static String fail(String json) {
        return assertThrows(DefinitionException.class,
                () -> SeatLayout.parse(Id.fantasy("l"), JsonParser.parseString(json))).getMessage();
    }

    static final String DRIVER = "{\"id\":\"d\",\"pos\":[0.6,1,0.4],\"role\":\"driver\"}";
    /**
     * With no role or ability this is the plain passenger seat, so it shows the parser's defaults.
     */
    static final String BACK = "{\"id\":\"b\",\"pos\":[0,1,-0.5]}";
    static final String GUN = "{\"id\":\"g\",\"pos\":[-0.6,1,-1],\"role\":\"gunner\",\"ability\":\"spit\"}";

    @Test
    void layoutsRejectWhatNoSeatingCouldUse() {
        // An empty object fails at the "seats" path, not at the root.
        assertEquals("fantasy:l: seats: Seat layout fantasy:l has no seats", fail("{}"));
        // The second driver gets a distinct id "e", so the count rule fails, not the repeated-id
        // rule.
        assertTrue(fail("{\"seats\":[" + DRIVER + "," + DRIVER.replace("\"d\"", "\"e\"") + "]}").endsWith("has 2 driver seats (max 1)"));
        assertTrue(fail("{\"seats\":[" + BACK + "," + BACK + "]}").endsWith("repeats seat id 'b'"));
        assertEquals("fantasy:l: seats[0]: Gunner seat 'g' needs an ability",
                fail("{\"seats\":[{\"id\":\"g\",\"pos\":[0,1,0],\"role\":\"gunner\"}]}"));
        // A saddlebag with min and max but no side is refused at that entry's side field.
        assertEquals("fantasy:l: saddlebags[0].side: is required (left or right)",
                fail("{\"seats\":[" + BACK + "],\"saddlebags\":[{\"min\":[0,0,0],\"max\":[1,1,1]}]}"));
        assertEquals("fantasy:l: saddlebags: places the left saddlebag at level 0 twice",
                fail("{\"seats\":[" + BACK + "],\"saddlebags\":[{\"side\":\"left\",\"min\":[0,0,0],\"max\":[1,1,1]},"
                        + "{\"side\":\"left\",\"min\":[0,0,0],\"max\":[1,1,1]}]}"));
        SeatLayout layout = parse(DRIVER + "," + BACK + "," + GUN);
        // defaults: dismount on the seat's own side, only passengers take non-players
        assertEquals(new Vec3(-1, 0, 0), layout.seat(2).dismountSide());
        assertEquals(new Vec3(1, 0, 0), layout.seat(1).dismountSide());
        assertTrue(layout.seat(1).allowNonPlayers());
        assertFalse(layout.seat(2).allowNonPlayers());
        // The index is the driver seat's position in the joined list.
        assertEquals(OptionalInt.of(0), layout.driverIndex());
    }

    @Test
    void ridersAreSeatedMovedAndRelaidByTheRules() {
        SeatController seats = new SeatController(parse(DRIVER + "," + BACK + "," + GUN));
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), mob = UUID.randomUUID();
        // a driving player takes the driver seat wherever they clicked
        assertEquals(OptionalInt.of(0), seats.chooseSeat(new Vec3(-0.6, 0, -1), true, true));
        // a player who may not drive gets the nearest other seat; a mob only a passenger seat
        assertEquals(OptionalInt.of(2), seats.chooseSeat(new Vec3(-0.6, 5, -1), true, false));
        // A mob clicking at the gunner's spot still gets passenger seat 1, the only seat that
        // takes non-players.
        assertEquals(OptionalInt.of(1), seats.chooseSeat(new Vec3(-0.6, 0, -1), false, false));
        assertTrue(seats.assign(a, 0));
        // A rider already seated cannot take a second seat through assign, and an occupied seat
        // refuses a new rider.
        assertFalse(seats.assign(a, 1));
        assertFalse(seats.assign(b, 0));
        assertTrue(seats.assign(mob, 1));
        // The gunner seat does not take non-players, so the mob cannot switch there.
        assertFalse(seats.switchTo(mob, 2, false, false));
        // With seats 0 and 1 taken, seat 2 is the only free one, so both directions land on it.
        assertEquals(OptionalInt.of(2), seats.nextFreeSeat(a, true, true));
        assertEquals(OptionalInt.of(2), seats.previousFreeSeat(a, true, true));
        assertEquals(OptionalInt.empty(), seats.nextFreeSeat(mob, false, false));
        // A player who may not drive can use seats 1 and 2 but not the driver seat.
        assertEquals(2, seats.usableSeatCount(true, false));
        int revision = seats.revision();
        // retainOnly returns the riders it removed; with nothing removed, the revision stays the
        // same.
        assertEquals(List.of(), seats.retainOnly(List.of(a, mob)));
        assertEquals(revision, seats.revision());
        assertEquals(List.of(mob), seats.retainOnly(List.of(a)));
        // A seated driver means the mount is not parked.
        assertTrue(seats.isParked() == false && seats.driver().isPresent());

        // relayout: same ids keep their riders; the driver may move to the new driver seat; others overflow
        seats.assign(b, 2);
        // Every rider except the mob counts as a player, and every rider may drive.
        var traits = new SeatController.RiderTraits() {
            public boolean isPlayer(UUID rider) { return rider != mob; }
            public boolean mayDrive(UUID rider) { return true; }
        };
        // The new layout has only the "pilot" seat, so no seat id matches; the driver a moves to
        // the new driver seat and b, the gunner, is returned as overflow.
        List<UUID> left = seats.relayout(parse("{\"id\":\"pilot\",\"pos\":[0,1,0],\"role\":\"driver\"}"), traits);
        assertEquals(List.of(b), left);
        assertEquals(OptionalInt.of(0), seats.seatOf(a));

        SeatController back = new SeatController(parse(DRIVER + "," + BACK));
        // restore matches riders by seat id, and the unknown id "nope" is dropped.
        back.restore(Map.of("b", a, "nope", b));
        assertEquals(Map.of("b", a), back.snapshot());
        // No driver is seated, so the mount counts as parked.
        assertTrue(back.isParked());
    }

    /**
     * A dynamic proxy answers only isSpaceFree and blockAt; any other WorldQuery call throws, so a
     * planner call outside these two fails the test.
     */
    static WorldQuery world(BiPredicate<Vec3, Double> free, Function<BlockPos3, BlockKind> blocks) {
        return (WorldQuery) Proxy.newProxyInstance(WorldQuery.class.getClassLoader(), new Class<?>[] {WorldQuery.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isSpaceFree" -> free.test((Vec3) args[0], (Double) args[1]);
                    case "blockAt" -> blocks.apply((BlockPos3) args[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void dismountPrefersTheSeatSideAndSafeFloor() {
        Seat driver = parse(DRIVER).seat(0);
        Vec3 at = new Vec3(10, 64, 10);
        // The expected order is: the seat's side (x +1.4), first at the seat's z offset of 0.4 and
        // then at the centre; then the same on the far side; then -z and +z; and last straight up
        // by 1.5.
        List<Vec3> spots = DismountPlanner.candidates(driver, 1, at, 0, 2.0, 1.5, 0.6);
        assertEquals(List.of(new Vec3(11.4, 64, 10.4), new Vec3(11.4, 64, 10), new Vec3(8.6, 64, 10.4),
                new Vec3(8.6, 64, 10), new Vec3(10, 64, 8.6), new Vec3(10, 64, 11.4), new Vec3(10, 65.5, 10)), spots);
        // At yaw 90 the first offset (1.4, 0.4) turns into (-0.4, 1.4).
        Vec3 turned = DismountPlanner.candidates(driver, 1, new Vec3(0, 0, 0), 90, 2.0, 1.5, 0.6).get(0);
        assertEquals(-0.4, turned.x(), 1e-9);
        assertEquals(1.4, turned.z(), 1e-9);

        // first side is walled off; the opposite side at the seat has floor a block down
        WorldQuery w = world((p, width) -> p.x() < 10,
                pos -> pos.equals(new BlockPos3(8, 62, 10)) ? BlockKind.SAND : BlockKind.AIR);
        // The spot is one block lower than candidate (8.6, 64, 10.4), standing on the sand at y
        // 62.
        assertEquals(new Vec3(8.6, 63, 10.4), DismountPlanner.find(w, driver, 1, at, 0, 2, 1.5, 0.6, 1.8).orElseThrow());
        // no safe floor anywhere: the first free spot stands; nothing free: none
        WorldQuery lava = world((p, width) -> true, pos -> BlockKind.LAVA_SOURCE);
        assertEquals(spots.get(0), DismountPlanner.find(lava, driver, 1, at, 0, 2, 1.5, 0.6, 1.8).orElseThrow());
        assertTrue(DismountPlanner.find(world((p, width) -> false, pos -> BlockKind.SOLID), driver, 1, at, 0, 2, 1.5, 0.6, 1.8).isEmpty());
    }

    @Test
    void headroomLowersTheEyeAndRisesSlowly() {
        List<Headroom.Span> beam = List.of(new Headroom.Span(2.0, 3.0));
        // The beam spans 2.0 to 3.0, and the eye drops to 1.75, which is 0.25 below the beam's
        // bottom.
        assertEquals(1.75, Headroom.clearEye(2.2, 1.0, 0.5, 0.25, beam), 1e-9);
        // a beam that would push the eye under the lowest allowed keeps the natural eye
        assertEquals(2.2, Headroom.clearEye(2.2, 1.9, 0.5, 0.25, beam), 1e-9);
        // A span that starts at 2.5, above the natural eye of 2.2, does not touch it.
        assertEquals(2.2, Headroom.clearEye(2.2, 1.0, 0.5, 0.25, List.of(new Headroom.Span(2.5, 3.0))), 1e-9);
        // settle works on the eye's sink (RiderHeadroom): a deeper sink is taken at once, a
        // shallower one eases back by RISE_PER_TICK
        assertEquals(2.0, Headroom.settle(1.0, 2.0));
        // Easing from 2.0 toward 1.0 moves only 0.2 in one step.
        assertEquals(1.8, Headroom.settle(2.0, 1.0), 1e-9);
        // A gap of 0.1 is smaller than one step, so the target is reached exactly.
        assertEquals(1.0, Headroom.settle(1.1, 1.0));
    }

    @Test
    void swayRestartsFromANonFiniteSample() {
        RiderSway sway = new RiderSway();
        // The NaN sample comes first, so the later finite sample must reset the sway state rather
        // than mix with it.
        sway.tick(new Vec3(Double.NaN, 0, 0), 0, true);
        sway.tick(new Vec3(0, 0, 0.2), 0, true);
        assertTrue(Double.isFinite(sway.at(1).rotation().angle()));
    }
}
