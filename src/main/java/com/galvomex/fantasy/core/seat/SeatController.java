package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

/**
 * Who sits where in a {@link SeatLayout}. Every change bumps {@link #revision()};
 * {@link #snapshot()} and {@link #restore(Map)} convert occupancy to and from seat ids.
 */
public final class SeatController {

    /**
     * Index i of occupants holds the rider of layout.seat(i), and null means the seat is free. The
     * array length always equals layout.size(); both are replaced together in relayout.
     */
    private SeatLayout layout;
    private UUID[] occupants;
    private int revision;

    public SeatController(SeatLayout layout) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.occupants = new UUID[layout.size()];
    }

    public SeatLayout layout() {
        return layout;
    }

    /** Change counter; consumers compare it to know when occupancy changed. */
    public int revision() {
        return revision;
    }

    /**
     * The seat index is not range-checked beyond the array's own bounds check.
     */
    public Optional<UUID> occupant(int seatIndex) {
        return Optional.ofNullable(occupants[seatIndex]);
    }

    public boolean isFree(int seatIndex) {
        return occupants[seatIndex] == null;
    }

    public OptionalInt seatOf(UUID rider) {
        for (int i = 0; i < occupants.length; i++) {
            // A rider holds at most one seat, since assign, switchTo and restore all enforce it,
            // so the first match is the only one.
            if (rider.equals(occupants[i])) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    public int occupiedCount() {
        int n = 0;
        for (UUID occupant : occupants) {
            if (occupant != null) {
                n++;
            }
        }
        return n;
    }

    public boolean hasFreeSeat() {
        return occupiedCount() < occupants.length;
    }

    /** Riders aboard but nobody in the driver seat. */
    public boolean isParked() {
        return occupiedCount() > 0 && driver().isEmpty();
    }

    public Optional<UUID> driver() {
        OptionalInt driverSeat = layout.driverIndex();
        return driverSeat.isPresent() ? occupant(driverSeat.getAsInt()) : Optional.empty();
    }

    /**
     * A player who may drive takes the driver seat if it is free. Otherwise the free seat the
     * rider may use that is nearest the hit point is chosen.
     */
    public OptionalInt chooseSeat(Vec3 modelSpaceHit, boolean riderIsPlayer, boolean riderMayDrive) {
        OptionalInt driverSeat = layout.driverIndex();
        // A player who may drive gets a free driver seat regardless of distance to the hit.
        if (riderIsPlayer && riderMayDrive && driverSeat.isPresent() && isFree(driverSeat.getAsInt())) {
            return driverSeat;
        }
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < occupants.length; i++) {
            if (occupants[i] != null || !mayUse(layout.seat(i), riderIsPlayer, riderMayDrive)) {
                continue;
            }
            // Horizontal distance only.
            double distance = layout.seat(i).pos().subtract(modelSpaceHit).withY(0).lengthSquared();
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }

    public static boolean mayUse(Seat seat, boolean riderIsPlayer, boolean riderMayDrive) {
        if (!riderIsPlayer) {
            // Non-players only ever get passenger seats flagged allowNonPlayers, never a driver or
            // gunner seat.
            return seat.role() == SeatRole.PASSENGER && seat.allowNonPlayers();
        }
        // Players may use any non-driver seat, and the driver seat only if they may drive.
        return !seat.isDriver() || riderMayDrive;
    }

    /**
     * Seats {@code rider}. Returns false if the seat is taken or the rider already sits
     * somewhere.
     */
    public boolean assign(UUID rider, int seatIndex) {
        Objects.requireNonNull(rider, "rider");
        // mayUse is not checked here; only occupancy and the one-seat-per-rider rule are.
        if (occupants[seatIndex] != null || seatOf(rider).isPresent()) {
            return false;
        }
        occupants[seatIndex] = rider;
        revision++;
        return true;
    }

    /** Empties whatever seat the rider holds; the seat index vacated, if any. */
    public OptionalInt release(UUID rider) {
        // The revision changes only when a seat was actually emptied.
        OptionalInt seat = seatOf(rider);
        if (seat.isPresent()) {
            occupants[seat.getAsInt()] = null;
            revision++;
        }
        return seat;
    }

    /** Moves the rider to another seat. */
    public boolean switchTo(UUID rider, int targetSeat, boolean riderIsPlayer, boolean riderMayDrive) {
        OptionalInt current = seatOf(rider);
        if (current.isEmpty() || current.getAsInt() == targetSeat || occupants[targetSeat] != null
            || !mayUse(layout.seat(targetSeat), riderIsPlayer, riderMayDrive)) {
            return false;
        }
        // Both writes count as one change and one revision bump.
        occupants[current.getAsInt()] = null;
        occupants[targetSeat] = rider;
        revision++;
        return true;
    }

    /** How many seats this rider could use, regardless of occupancy. */
    public int usableSeatCount(boolean riderIsPlayer, boolean riderMayDrive) {
        int n = 0;
        for (int i = 0; i < occupants.length; i++) {
            if (mayUse(layout.seat(i), riderIsPlayer, riderMayDrive)) {
                n++;
            }
        }
        return n;
    }

    public OptionalInt nextFreeSeat(UUID rider, boolean riderIsPlayer, boolean riderMayDrive) {
        return freeSeatToward(rider, 1, riderIsPlayer, riderMayDrive);
    }

    public OptionalInt previousFreeSeat(UUID rider, boolean riderIsPlayer, boolean riderMayDrive) {
        return freeSeatToward(rider, -1, riderIsPlayer, riderMayDrive);
    }

    private OptionalInt freeSeatToward(UUID rider, int direction, boolean riderIsPlayer, boolean riderMayDrive) {
        // An unseated rider starts just outside the range, so the first step lands on seat 0 going
        // forward or on the last seat going back. Example: 4 seats and the rider in seat 3 going
        // forward tries 0, 1, 2, then 3, which is skipped because the rider holds it.
        int start = seatOf(rider).orElse(direction > 0 ? -1 : occupants.length);
        for (int step = 1; step <= occupants.length; step++) {
            // floorMod keeps the index non-negative when stepping backward: −1 becomes the last
            // seat.
            int candidate = Math.floorMod(start + direction * step, occupants.length);
            if (occupants[candidate] == null && mayUse(layout.seat(candidate), riderIsPlayer, riderMayDrive)) {
                return OptionalInt.of(candidate);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Drops occupants that are not among {@code currentPassengers}.
     *
     * @return the riders removed
     */
    public List<UUID> retainOnly(Collection<UUID> currentPassengers) {
        List<UUID> removed = new ArrayList<>();
        for (int i = 0; i < occupants.length; i++) {
            if (occupants[i] != null && !currentPassengers.contains(occupants[i])) {
                removed.add(occupants[i]);
                occupants[i] = null;
            }
        }
        // One bump covers all removals, and none happens if nothing was removed.
        if (!removed.isEmpty()) {
            revision++;
        }
        return removed;
    }

    /**
     * Switches to a new layout, keeping riders on seats with the same id where possible. Riders
     * who cannot keep their seat move to the first free seat they may use; those left over are
     * returned for the caller to dismount.
     */
    public List<UUID> relayout(SeatLayout newLayout, RiderTraits traits) {
        Objects.requireNonNull(newLayout, "newLayout");

        UUID[] next = new UUID[newLayout.size()];
        List<UUID> homeless = new ArrayList<>();
        // Riders who sat in a driver seat may be moved into a driver seat again.
        Set<UUID> wasDriver = new HashSet<>();
        // First pass: riders keep a seat with the same id if it is free in the new layout, has the
        // same driver status, and is one they may use.
        for (int i = 0; i < occupants.length; i++) {
            UUID rider = occupants[i];
            if (rider == null) {
                continue;
            }
            if (layout.seat(i).isDriver()) {
                wasDriver.add(rider);
            }
            OptionalInt sameSeat = newLayout.indexOf(layout.seat(i).id());
            if (sameSeat.isPresent() && next[sameSeat.getAsInt()] == null
                && newLayout.seat(sameSeat.getAsInt()).isDriver() == layout.seat(i).isDriver()
                && mayUse(newLayout.seat(sameSeat.getAsInt()), traits.isPlayer(rider), traits.mayDrive(rider))) {
                next[sameSeat.getAsInt()] = rider;
            } else {
                homeless.add(rider);
            }
        }

        // Second pass: riders are placed in the old seat order, each taking the lowest free index
        // they qualify for.
        List<UUID> refugees = new ArrayList<>();
        for (UUID rider : homeless) {
            int placed = -1;
            for (int i = 0; i < next.length; i++) {
                // Only a former driver may be moved into a driver seat.
                if (next[i] == null
                    && (!newLayout.seat(i).isDriver() || wasDriver.contains(rider))
                    && mayUse(newLayout.seat(i), traits.isPlayer(rider), traits.mayDrive(rider))) {
                    placed = i;
                    break;
                }
            }
            if (placed < 0) {
                refugees.add(rider);
            } else {
                next[placed] = rider;
            }
        }

        // The revision is bumped even when every rider kept their seat.
        this.layout = newLayout;
        this.occupants = next;
        revision++;
        return refugees;
    }

    /** Occupancy by seat id. */
    public Map<String, UUID> snapshot() {
        // A LinkedHashMap keeps seat order, so a restore from this map re-seats riders in that
        // order.
        Map<String, UUID> map = new LinkedHashMap<>();
        for (int i = 0; i < occupants.length; i++) {
            if (occupants[i] != null) {
                map.put(layout.seat(i).id(), occupants[i]);
            }
        }
        return map;
    }

    /** Re-seats riders from saved ids; unknown or taken seats and repeated riders are skipped. */
    public void restore(Map<String, UUID> saved) {
        // Seats not named in the saved map end up empty.
        Arrays.fill(occupants, null);
        for (Map.Entry<String, UUID> entry : saved.entrySet()) {
            OptionalInt seat = layout.indexOf(entry.getKey());
            if (seat.isPresent() && entry.getValue() != null && occupants[seat.getAsInt()] == null
                && seatOf(entry.getValue()).isEmpty()) {
                occupants[seat.getAsInt()] = entry.getValue();
            }
        }
        revision++;
    }

    /** What re-layout needs to know about riders: who is a player, who may drive. */
    public interface RiderTraits {
        boolean isPlayer(UUID rider);

        boolean mayDrive(UUID rider);
    }
}
