package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * An ordered set of {@link Seat}s plus the saddlebags a mount carries. Immutable.
 */
public record SeatLayout(Id id, List<Seat> seats, List<Saddlebags.Box> saddlebags) {

    /** The most seats a layout may have. */
    public static final int MAX_SEATS = 8;

    public SeatLayout {
        Objects.requireNonNull(id, "id");
        // List.copyOf takes a copy the caller cannot change afterwards. It throws
        // NullPointerException on a null list or a null element. The id is checked first so that
        // every later message can name it.
        seats = List.copyOf(seats);
        saddlebags = List.copyOf(saddlebags);
        if (seats.isEmpty()) {
            throw new IllegalArgumentException("Seat layout " + id + " has no seats");
        }
        // A layout may hold from 1 to MAX_SEATS seats; 8 passes and 9 throws.
        if (seats.size() > MAX_SEATS) {
            throw new IllegalArgumentException("Seat layout " + id + " has " + seats.size()
                    + " seats (max " + MAX_SEATS + ")");
        }
        // Seat ids must be unique within a layout.
        Set<String> ids = new HashSet<>();
        // Drivers are counted in the same pass as the id check. Zero drivers is allowed, which is
        // why driverIndex can come back empty.
        int drivers = 0;
        for (Seat seat : seats) {
            if (!ids.add(seat.id())) {
                throw new IllegalArgumentException("Seat layout " + id + " repeats seat id '"
                        + seat.id() + "'");
            }
            if (seat.isDriver()) {
                drivers++;
            }
        }
        // At most one driver seat.
        if (drivers > 1) {
            throw new IllegalArgumentException("Seat layout " + id + " has " + drivers
                    + " driver seats (max 1)");
        }
        // Each saddlebag container may be placed only once.
        Set<Integer> containers = new HashSet<>();
        // Boxes are keyed by container alone. The message names side and level only to describe
        // the clashing box.
        for (Saddlebags.Box box : saddlebags) {
            if (!containers.add(box.container())) {
                throw new IllegalArgumentException("Seat layout " + id + " places the "
                        + box.side().name().toLowerCase(Locale.ROOT) + " saddlebag"
                        + " at level " + box.level() + " twice");
            }
        }
    }

    /** A layout with no saddlebags. */
    public SeatLayout(Id id, List<Seat> seats) {
        this(id, seats, List.of());
    }

    public int size() {
        return seats.size();
    }

    public Seat seat(int index) {
        return seats.get(index);
    }

    /** The index of the seat with this id, or empty. */
    public OptionalInt indexOf(String seatId) {
        for (int i = 0; i < seats.size(); i++) {
            if (seats.get(i).id().equals(seatId)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** The driver seat's index, or empty if the layout has no driver. */
    public OptionalInt driverIndex() {
        // The constructor allows at most one driver, so the first hit is the only one.
        for (int i = 0; i < seats.size(); i++) {
            if (seats.get(i).isDriver()) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** A one-seat layout whose single seat drives. */
    public static SeatLayout single(Id id, Vec3 pos) {
        // The seat has a full 180 degree look limit, dismounts to +X and does not accept
        // non-players.
        return new SeatLayout(id, List.of(new Seat(
                "driver", pos, SeatRole.DRIVER, 180F, Optional.empty(), Optional.empty(),
                Optional.empty(), new Vec3(1D, 0D, 0D), false)));
    }

    /** Parses a seat-layout JSON document, with every failure naming its field. */
    public static SeatLayout parse(Id id, JsonElement json) {
        String source = id.toString();
        JsonObjectReader root = JsonObjectReader.root(json, source);
        List<Seat> seats = root.objectList("seats", SeatLayout::parseSeat);
        List<Saddlebags.Box> saddlebags = root.objectList("saddlebags", SeatLayout::parseSaddlebag);
        // This repeats the constructor's container check so that the error names the "saddlebags"
        // field. The catch below would report it against "seats".
        Set<Integer> placed = new HashSet<>();
        for (Saddlebags.Box box : saddlebags) {
            if (!placed.add(box.container())) {
                throw root.error("saddlebags", "places the "
                        + box.side().name().toLowerCase(Locale.ROOT)
                        + " saddlebag at level " + box.level() + " twice");
            }
        }
        // Runs before construction, so reader errors surface ahead of layout-level ones.
        root.finish();
        try {
            // Any IllegalArgumentException the constructor throws is reported against the "seats"
            // field. That covers an empty seat list, too many seats, a repeated id and more than
            // one driver.
            return new SeatLayout(id, seats, saddlebags);
        } catch (IllegalArgumentException e) {
            // Layout-level failures are reported against the seats array.
            throw new DefinitionException(source, "seats", e.getMessage(), e);
        }
    }

    private static Saddlebags.Box parseSaddlebag(JsonObjectReader box) {
        // enumValue falls back to LEFT, so without this check a missing side would quietly become
        // left.
        if (!box.has("side")) {
            throw box.error("side", "is required (left or right)");
        }
        Saddlebags.Side side = box.enumValue("side", Saddlebags.Side.class, Saddlebags.Side.LEFT);
        // Level defaults to 0 and must be 0 or 1.
        int level = box.integer("level", 0, 0, 1);
        Vec3 min = box.vec3("min");
        Vec3 max = box.vec3("max");
        try {
            return new Saddlebags.Box(side, level, min, max);
        } catch (IllegalArgumentException e) {
            // A null field puts the error on the whole box object.
            throw box.error(null, e.getMessage());
        }
    }

    private static Seat parseSeat(JsonObjectReader seat) {
        String seatId = seat.string("id");
        Vec3 pos = seat.vec3("pos");
        SeatRole role = seat.enumValue("role", SeatRole.class, SeatRole.PASSENGER);
        // Defaults to 180 and must lie in [0, 180].
        float lookYawLimit = (float) seat.number("look_yaw_limit", 180D, 0D, 180D);
        Optional<Id> ability = seat.optionalId("ability", "fantasy");
        Optional<String> bone = seat.optionalString("bone");
        Optional<Id> pose = seat.optionalId("pose", "fantasy");
        // Default dismount side: the side of the mount the seat sits on, +X unless the
        // seat is clearly on the -X side.
        Vec3 defaultSide = new Vec3(pos.x() < -0.05D ? -1D : 1D, 0D, 0D);
        Vec3 dismountSide = seat.vec3("dismount_side", defaultSide);
        // Only passenger seats accept non-players by default.
        boolean allowNonPlayers = seat.bool(
                "allow_non_players", role == SeatRole.PASSENGER);
        try {
            return new Seat(seatId, pos, role, lookYawLimit, ability, bone, pose, dismountSide,
                    allowNonPlayers);
        } catch (IllegalArgumentException e) {
            throw seat.error(null, e.getMessage());
        }
    }
}
