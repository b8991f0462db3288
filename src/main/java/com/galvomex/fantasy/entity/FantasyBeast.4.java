package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.MovementLimits;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementWindow;
import com.galvomex.fantasy.core.quest.QuestGate;
import com.galvomex.fantasy.core.seat.DrivePermission;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.quest.EarnedMounts;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1316;
import net.minecraft.class_1321;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2833;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7248;
import net.minecraft.class_7923;

public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    /** Encoded seat assignments, decoded on the client by SeatSync. */
    private static final class_2940<String> DATA_SEATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);

    private final MountType type;
    private final MountControls controls = new MountControls();
    private final FollowState follow = new FollowState();
    private final WhistleStay stay = new WhistleStay(this);

    /** The definition in force; may be null. */
    private MountDefinition definition;
    private SeatController seats;
    private MovementSpec movementSpec;

    /** Progress per rider toward the ride-underwater taming challenge. */
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();

    /** Where the player clicked, body-local, used to pick a seat near that point. */
    private class_243 pendingSeatHit;
    /**
     * Paired with pendingSeatHit; both are cleared whenever a passenger is added.
     */
    private UUID pendingSeatRider;

    /**
     * Server-side movement judgement. A violation sends the mount back to the start of the
     * judged window; repeated violations drop the driver from the saddle.
     */
    private final MovementWindow checkWindow = new MovementWindow();
    private int movementViolations;

    /** How many times the mount has been sent back after a movement violation. */
    private int movementCorrections;

    /** The highest upward velocity the server itself applied while a player drove. */
    private double serverLift;

    /** A correction the server sent to the driver and still waits to see confirmed. */
    private ServerMove unconfirmedMove;
    private UUID driverSeen;
    private UUID formerDriver;
    private long handedOverAt;
    /**
     * Integer.MIN_VALUE means no ability revision has been synced yet.
     */
    private int lastAbilityRevision = Integer.MIN_VALUE;
    private long abilitySyncStampedAt;
    private long abilitySyncTicks;
    private int[] syncedSeats;
    /**
     * Integer.MIN_VALUE means no seat answer is awaited.
     */
    private int seatAnswersAwaited = Integer.MIN_VALUE;
    private final Map<UUID, SeatReservation> seatReservations = new LinkedHashMap<>();
    private UUID reservedSeatRider;
    private int reservedSeatIndex;
    /**
     * Game tick until which flight stays locked after an airborne violation.
     */
    private long flightLockedUntil;

    /**
     * The destination the server just asserted for the driver; other moves from that driver
     * are refused until it is confirmed or 60 ticks have passed.
     */
    private record ServerMove(UUID driver, class_243 to, long waitUntil) {}

    /**
     * Judge a closed movement window. Legal movement lowers the violation count; illegal
     * movement raises it and sends the mount with its riders back to the window's start.
     */
    private void judgeMovement(class_3218 level, MovementWindow.Finished window, class_3222 driver) {
        if (window == null) return;
        var violation = MovementLimits.check(movementSpec(), window, method_23318(),
                mayFly(level), FantasyConfigs.RULES.flightMaxSpeed(), FantasyConfigs.RULES.flightMaxAltitude());
        if (violation == MovementLimits.Violation.NONE) {
            // Never below zero, so a long clean stretch builds no credit against later violations.
            movementViolations = Math.max(0, movementViolations - 1);
            checkWindow.settle(window, MovementLimits.travelTicks(
                    movementSpec(), window, FantasyConfigs.RULES.flightMaxSpeed()));
            return;
        }

        // A violation adds 2 and a legal window takes away only 1, so violations pile up even when
        // clean windows are mixed in. From zero, 11 violations in a row reach 22, which passes the
        // limit of 20; 10 in a row reach only 20.
        movementViolations += 2;
        movementCorrections++;
        if (window.mode().isAirborne()) {
            // Keep flight locked for a while after an airborne violation.
            flightLockedUntil = Math.max(flightLockedUntil, level.method_75260() + 60);
        }
        // teleportWithRiders also resets the window and, when a player drives, opens a correction
        // that waits 60 ticks.
        teleportWithRiders(EntityView.toMc(window.start()));

        // A driver who keeps violating while on the ground is dropped from the saddle.
        if (driver != null && movementViolations > 20 && method_24828()) {
            Fantasy.LOGGER.warn("Dismounting {} from {}: repeated movement violations ({})",
                    driver.method_5820(), type.id(), violation);
            driver.method_5848();
            movementViolations = 0;
        }
    }

    /**
     * Whether the body is in water or lava, or on the ground with something solid just
     * beneath its bounding box.
     */
    private boolean touchesDown() {
        if (method_5799() || method_5771()) return true;
        if (!method_24828()) return false;
        class_238 box = method_5829();
        // The shelf is a slab 0.1 blocks deep that sits just under the bottom of the bounding box.
        class_238 shelf = new class_238(box.field_1323, box.field_1322 - 0.1, box.field_1321,
                box.field_1320, box.field_1322, box.field_1324);
        return !method_73183().method_8587(this, shelf);
    }

    public int movementCorrections() { return movementCorrections; }

    @Override public void method_18799(class_243 motion) {
        // The old vertical velocity is read before super replaces it. serverLift only ever rises
        // here.
        double previous = method_18798().field_1351;
        super.method_18799(motion);
        // Remember upward velocity applied on the server while a player drives.
        if (motion.field_1351 > previous && motion.field_1351 > serverLift
                && !method_73183().method_8608() && method_5642() instanceof class_3222) {
            serverLift = motion.field_1351;
        }
    }

    /**
     * Move the body together with its passengers, and tell a driving player about the
     * correction.
     */
    public void teleportWithRiders(class_243 target) {
        method_5859(target.field_1352, target.field_1351, target.field_1350);
        for (class_1297 passenger : method_5685()) method_24201(passenger);
        checkWindow.reset();
        if (method_5642() instanceof class_3222 server) {
            unconfirmedMove = new ServerMove(server.method_5667(), method_73189(),
                    method_73183().method_75260() + 60);
            Players.correctVehicle(server, this);
        }
    }

    /** Whether a move from this driver is accepted while a server correction may be pending. */
    public boolean acceptsDriverMove(class_3222 driver, class_243 to) {
        ServerMove pending = unconfirmedMove;
        if (pending == null) return true;
        // The pending correction ends when another player sends the move, when its deadline has
        // passed, or when the move lands within 0.01 blocks of the corrected spot. The 0.0001 is a
        // squared distance. The deadline tick itself still counts as waiting.
        if (!pending.driver().equals(driver.method_5667())
                || method_73183().method_75260() > pending.waitUntil()
                || to.method_1025(pending.to()) <= 0.0001) {
            unconfirmedMove = null;
            return true;
        }
        return false;
    }

    /** Open the confirmation window when vanilla corrects the driver's vehicle. */
    public static void vanillaCorrectedVehicle(class_3222 driver) {
        if (driver.method_5668() instanceof FantasyBeast mount && mount.method_5642() == driver) {
            mount.unconfirmedMove = new ServerMove(driver.method_5667(), mount.method_73189(),
                    mount.method_73183().method_75260() + 60);
        }
    }

    public boolean awaitingDriverConfirmation() {
        // Inclusive of waitUntil, the same bound acceptsDriverMove uses, so both agree on whether
        // a confirmation is still awaited.
        return unconfirmedMove != null && method_73183().method_75260() <= unconfirmedMove.waitUntil();
    }

    /** Whether a vehicle move packet for this mount should be dropped before vanilla handles it. */
    public static boolean dropsVehicleMove(class_3222 player, class_2833 packet) {
        if (!(player.method_5668() instanceof FantasyBeast mount)) return false;
        boolean driving = mount.method_5642() == player;
        class_243 to = Players.vehicleMoveTarget(packet);
        // Only a move away from the pending correction counts as new movement.
        ServerMove pending = driving ? mount.unconfirmedMove : null;
        // Read the pending correction before this call, because acceptsDriverMove clears it once
        // the driver confirms. Reading it afterwards would count the confirming echo as new
        // movement.
        boolean drop = mount.dropsMoveTo(player, driving, to);
        if (driving && !drop && (pending == null || to.method_1025(pending.to()) > 0.0001)) {
            mount.checkWindow.noteMove();
        }
        return drop;
    }

    private boolean dropsMoveTo(class_3222 player, boolean driving, class_243 to) {
        // Nothing to filter without a pending correction or a recent handover.
        if (driving ? unconfirmedMove == null : !handingOverFrom(player)) return false;
        // Non-finite targets are left to vanilla.
        if (Double.isFinite(to.field_1352) && Double.isFinite(to.field_1351) && Double.isFinite(to.field_1350)) {
            // Any finite move from a non-driving handover player is dropped. A driver's move is
            // dropped only while it is refused by the pending correction.
            return !driving || !acceptsDriverMove(player, to);
        }
        return false;
    }

    /** Track driver changes so the previous driver gets a short handover period. */
    private void noteDriver(class_3218 level) {
        UUID now = method_5642() instanceof class_3222 player ? player.method_5667() : null;
        // Leaving the saddle also counts as a change, with now set to null, so a rider who just
        // dismounted still gets the handover period.
        if (driverSeen != null && !driverSeen.equals(now)) {
            formerDriver = driverSeen;
            handedOverAt = level.method_75260();
        }
        driverSeen = now;
    }

    /** Whether this player drives now or drove within the last 60 ticks. */
    private boolean handingOverFrom(class_3222 rider) {
        UUID id = rider.method_5667();
        return id.equals(driverSeen)
                || (id.equals(formerDriver)
                    && method_73183().method_75260() - handedOverAt <= 60);
    }

    // ── Seats ───────────────────────────────────────────────────────────────

    /** The seat controller, or empty if there is none. */
    public Optional<SeatController> seats() { return Optional.ofNullable(seats); }

    private Optional<class_1297> passengerByUuid(UUID uuid) {
        for (class_1297 passenger : method_5685()) {
            if (passenger.method_5667().equals(uuid)) return Optional.of(passenger);
        }
        return Optional.empty();
    }

    /** Whether this player may take a driver's seat: always for untamed mounts, else by permission and quest gate. */
    public boolean mayDrive(class_1657 player) {
        if (!isTame()) return true;
        if (!permitted(player)) return false;
        return !EarnedMounts.held(player, type, QuestGate.RIDING);
    }

    private boolean permitted(class_1657 player) {
        DrivePermission permission = FantasyConfigs.server().get(FantasySettings.Server.RIDER_PERMISSION);
        return permission.allows(isOwner(player), isTrusted(player));
    }

    /** A saddle-requiring mount needs a saddle; everything else passes. */
    private boolean hasSaddleIfNeeded() {
        return definition == null || !definition.equipment().saddle() || hasSaddle();
    }

    /** How many riders this body admits — the configured per-type cap, clamped to what its layout offers. */
    private int riderCap() {
        int seatsAvailable = seats == null ? 0 : seats.layout().size();
        int cap = method_73183().method_8608() ? 0 : FantasyConfigs.maxRiders(type);
        // A cap of 0 or less means the layout size. The client always uses the layout size. For
        // example, a cap of 2 with 4 seats gives 2, and a cap of 6 with 4 seats gives 4.
        return cap > 0 ? Math.min(cap, seatsAvailable) : seatsAvailable;
    }

    @Override protected boolean method_5818(class_1297 passenger) {
        if (downed()) return false;
        // The rider count is checked before the client's optimistic yes, so the client still
        // respects the layout size.
        if (seats == null || method_5685().size() >= riderCap()) return false;
        if (passenger instanceof class_1569) return false;
        // The client answers yes only after the checks it can make locally.
        if (method_73183().method_8608()) return true; // optimistic; the server decides for real
        boolean player = passenger instanceof class_1657;
        if (!player && !welcomesCreature(passenger)) return false;

        boolean driver = passenger instanceof class_1657 candidate && mayDrive(candidate);
        for (int i = 0; i < seats.layout().size(); i++) {
            if (seats.isFree(i) && SeatController.mayUse(seats.layout().seat(i), player, driver)) {
                return true;
            }
        }
        return false;
    }

    private static final Id VILLAGER = Id.of("minecraft", "villager");

    /**
     * Whether this body carries a non-player creature: only when the server allows it, and
     * only tamed pets or villagers narrower than the mount.
     */
    public boolean welcomesCreature(class_1297 creature) {
        if (creature instanceof class_1657 || creature instanceof class_1569
                || !FantasyConfigs.server().get(FantasySettings.Server.NON_PLAYER_PASSENGERS)) return false;
        boolean pet = creature instanceof class_1321 tamable && tamable.method_6181();
        boolean villager = VILLAGER.equals(Lookup.id(
                class_7923.field_41177.method_10221(creature.method_5864())));
        // The creature must be strictly narrower; equal width is refused.
        return (pet || villager) && creature.method_17681() < method_17681();
    }

    /** Whether this body is carrying any non-player passenger. */
    public boolean carriesCreatures() {
        for (class_1297 passenger : method_5685()) {
            if (!(passenger instanceof class_1657)) return true;
        }
        return false;
    }

    /** Set down the non-player passengers matching the condition; returns whether any were. */
    private boolean setDownCreatures(Predicate<class_1297> which) {
        boolean any = false;
        // Iterate over a copy, because method_5848 takes the passenger out of the list being
        // walked.
        for (class_1297 passenger : List.copyOf(method_5685())) {
            if (passenger instanceof class_1657 || !which.test(passenger)) continue;
            passenger.method_5848();
            if (passenger instanceof class_1309 living) SafeLanding.setDown(living);
            any = true;
        }
        return any;
    }

    /** Set down every carried creature the gate would no longer admit. */
    private void setDownUnwelcomeCreatures() {
        if (!method_5685().isEmpty()) setDownCreatures(creature -> !welcomesCreature(creature));
    }

    @Override protected void method_5627(class_1297 passenger) {
        // Captured before super adds the passenger; afterwards the list is never empty.
        boolean first = method_5685().isEmpty();
        super.method_5627(passenger);
        if (method_73183().method_8608() && first && passenger instanceof class_1657 player
                && player.method_7340()) {
            // Align the local first rider with the body's heading.
            player.method_36456(field_6283);
            player.field_5982 = field_6283;
            player.method_5847(field_6283);
        }
        if (method_73183().method_8608() || seats == null) return;

        // The list holds just the newcomer, so this is the first rider, and the body takes its own
        // heading.
        if (method_5685().size() == 1) {
            method_36456(field_6283);
        }

        boolean player = passenger instanceof class_1657;
        boolean driver = passenger instanceof class_1657 candidate && mayDrive(candidate);

        // Prefer a reserved seat, then the seat nearest the click that brought the rider here.
        OptionalInt seat = OptionalInt.empty();
        // reservedSeatRider is set only while restoreReservedSeat makes the player board.
        if (passenger.method_5667().equals(reservedSeatRider)
                && seats.isFree(reservedSeatIndex)
                && SeatController.mayUse(seats.layout().seat(reservedSeatIndex), player, driver)) {
            seat = OptionalInt.of(reservedSeatIndex);
        } else if (pendingSeatHit != null && passenger.method_5667().equals(pendingSeatRider)) {
            class_243 h = pendingSeatHit;
            seat = seats.chooseSeat(new Vec3(h.field_1352, h.field_1351, h.field_1350),
                    player, driver);
        }
        if (seat.isEmpty()) {
            // Without an aim, choose as if aiming one unit ahead along local Z.
            seat = seats.chooseSeat(Vec3.ZERO.add(0.0, 0.0, 1.0), player, driver);
        }
        // The click is cleared whether or not it was used, so a stale click never places a later
        // rider.
        pendingSeatHit = null;
        pendingSeatRider = null;
        if (seat.isPresent()) seats.assign(passenger.method_5667(), seat.getAsInt());
        // Boarding uses up any reservation this passenger held.
        seatReservations.remove(passenger.method_5667());
    }

    @Override protected void method_5793(class_1297 passenger) {
        // Work this out before super removes the passenger, because afterwards method_5642 no
        // longer finds them in a driver's seat.
        boolean driver = !method_73183().method_8608() && method_5642() == passenger;
        super.method_5793(passenger);
        headroom.forget(passenger);
        if (driver) controls.release(); // their bindings must not outlive the saddle
        if (!method_73183().method_8608() && method_5685().isEmpty()) stay.letGo();
        if (!method_73183().method_8608() && unconfirmedMove != null
                && unconfirmedMove.driver().equals(passenger.method_5667())) {
            unconfirmedMove = null;
        }
        if (seats != null && !method_73183().method_8608()) {
            seats.release(passenger.method_5667()).ifPresent(index -> {
                releasedSeats.put(passenger.method_5667(), seats.layout().seat(index));
                leftThisTick.put(index, passenger.method_5667());
            });
        }
        if (!method_73183().method_8608() && !isTame()
                && definition != null
                && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && passenger
                instanceof class_1657) {
            challengeProgress.remove(passenger.method_5667());
        }
    }

    private final Map<UUID, Seat> releasedSeats = new HashMap<>();
    private final RiderHeadroom headroom = new RiderHeadroom();
    private final Map<Integer, UUID> leftThisTick = new HashMap<>();

    /** Remember the seat this player holds so they may return to it. */
    public void reserveSeat(class_1657 player) {
        seatOf(player).ifPresent(seat -> seatReservations.put(player.method_5667(),
                new SeatReservation(seat.id(), method_73183().method_75260())));
    }

    /**
     * Put the player back into their reserved seat if it is still free and they are within
     * 16 blocks horizontally. Returns whether a live reservation existed.
     */
    public boolean restoreReservedSeat(class_3222 player) {
        SeatReservation reservation = seatReservations.remove(player.method_5667());
        // The reservation is removed before any check, so it is used at most once, even when the
        // seat turns out to be taken or the player is too far away.
        if (reservation == null || reservation.expired(method_73183().method_75260()) || seats == null) return false;
        // Already riding this mount counts as a restored reservation.
        if (method_5626(player)) return true;
        OptionalInt index = seats.layout().indexOf(reservation.seat());
        double dx = player.method_23317() - method_23317();
        double dz = player.method_23321() - method_23321();
        // 256 is 16 squared. Only horizontal distance is measured; height is ignored.
        if (index.isPresent() && seats.isFree(index.getAsInt()) && dx * dx + dz * dz < 256.0) {
            reservedSeatRider = player.method_5667();
            reservedSeatIndex = index.getAsInt();
            player.method_5804(this);
            // Cleared straight after boarding, so the reserved index applies only to this one
            // method_5804 call.
            reservedSeatRider = null;
        }
        return true;
    }

    /** Whether this body holds a live seat reservation for the player. */
    public boolean reservesSeatFor(class_1657 player) {
        SeatReservation reservation = seatReservations.get(player.method_5667());
        return reservation != null && !reservation.expired(method_73183().method_75260());
    }

    /** Shift reservation timestamps back by the given ticks; permanent ones stay as they are. */
    public void ageSeatReservations(long ticks) {
        // Long.MIN_VALUE must be kept as it is. Subtracting from it would wrap around to a large
        // positive stamp and turn a permanent reservation into one that expires.
        seatReservations.replaceAll((player, reservation) -> reservation.since() == Long.MIN_VALUE ? reservation
                : new SeatReservation(reservation.seat(), reservation.since() - ticks));
    }

    private void expireSeatReservations(class_3218 level) {
        if (seatReservations.isEmpty()) return;
        long now = level.method_75260();
        seatReservations.values().removeIf(reservation -> reservation.expired(now));
    }

    /** A held seat; {@code since == Long.MIN_VALUE} never expires, others after 12000 ticks. */
    private record SeatReservation(String seat, long since) {
        boolean expired(long now) {
            // Strictly more than 12000 ticks. A reservation stamped at 1000 is still live at 13000
            // and expired at 13001. Aged stamps expire sooner.
            return since != Long.MIN_VALUE && now - since > 12000L;
        }
    }

    public Optional<Seat> seatOf(class_1297 passenger) {
        return seatOf(passenger, true);
    }

    /**
     * The seat of a passenger: from the controller on the server, from the synced seat data
     * on the client, optionally falling back to passenger order.
     */
    private Optional<Seat> seatOf(class_1297 passenger, boolean orPassengerOrder) {
        if (seats == null) return Optional.empty();
        if (!method_73183().method_8608()) {
            OptionalInt index = seats.seatOf(passenger.method_5667());
            return index.isPresent() ? Optional.of(seats.layout().seat(index.getAsInt())) : Optional.empty();
        }
        if (syncedSeats == null) {
            syncedSeats = SeatSync.decode(field_6011.method_12789(DATA_SEATS));
        }
        OptionalInt synced = SeatSync.seatIndexFor(syncedSeats, passenger.method_5628());
        // Without the fallback, -1 falls outside the range check and gives empty.
        int index = synced.orElse(orPassengerOrder ? method_5685().indexOf(passenger) : -1);
        return index >= 0 && index < seats.layout().size() ? Optional.of(seats.layout().seat(index)) : Optional.empty();
    }

    /** The player in a driver's seat, if the mount can be driven at all. */
    @Override public class_1309 method_5642() {
        // When untamed and method_31483 is a player, nobody drives.
        if (seats == null || !hasSaddleIfNeeded() || (!isTame() && method_31483() instanceof class_1657)) return null;
        for (class_1297 passenger : method_5685()) {
            if (passenger instanceof class_1657 player
                    && seatOf(passenger, false).filter(Seat::isDriver).isPresent()) {
                // The local player does not drive while a seat answer is still awaited.
                return seatAnswersAwaited != Integer.MIN_VALUE && player.method_7340() ? null : player;
            }
        }
        return null;
    }

    private int seatRequestTick;

    /** Start waiting for the server's answer to a seat request from the local driver. */
    public void awaitSeatAnswer(class_1657 player) {
        if (seatAnswersAwaited == Integer.MIN_VALUE && method_5642() == player) {
            // The wait ends when the synced answer count moves one past its current value.
            seatAnswersAwaited = SeatSync.answers(field_6011.method_12789(DATA_SEATS)) + 1;
            seatRequestTick = field_6012;
        }
    }

    /**
     * Move a driver who may no longer drive to a free passenger seat, or set them down if
     * there is none.
     */
    void enforceDriverRights() {
        // Acts only on the server, for a tame mount whose current player driver fails mayDrive.
        if (method_73183().method_8608() || seats == null || !isTame()
                || !(method_5642() instanceof class_3222 driver) || mayDrive(driver)) return;
        controls.release(); // their keys must not keep steering
        var berth = seats.nextFreeSeat(driver.method_5667(), true, false);
        if (berth.isPresent() && seats.switchTo(driver.method_5667(), berth.getAsInt(), true, false)) {
            Players.actionBar(driver, class_2561.method_43471("fantasy.seat.reins_taken"));
        } else {
            driver.method_5848(); // no free seat: off
            SafeLanding.setDown(driver);
            Players.actionBar(driver, class_2561.method_43471("fantasy.seat.reins_taken_off"));
        }
    }

    /** Whether the follow target is a living, non-spectating player in this world. */
    public boolean followTargetHere() {
        return follow.target()
                .map(uuid -> method_73183().method_18470(uuid))
                .filter(player -> player.method_5805() && !player.method_7325())
                .isPresent();
    }

    /**
     * When nobody drives, set down all carried creatures and every player who may not
     * manage this mount.
     */
    public void setDownStrangers() {
        if (method_5642() != null) return;
        setDownCreatures(creature -> true);
        for (class_1297 passenger : List.copyOf(method_5685())) {
            if (passenger instanceof class_1657 stranger && !mayManage(stranger)) {
                stranger.method_5848();
                SafeLanding.setDown(stranger);
                Players.actionBar(stranger, class_2561.method_43471("fantasy.whistle.called_away"));
            }
        }
    }

    @Override public void method_5837(class_3222 player) {
        super.method_5837(player);
        // Force an ability resync when the last sync is stale.
        if (method_73183().method_75260() - abilitySyncStampedAt - abilitySyncTicks > 1) {
            lastAbilityRevision = Integer.MIN_VALUE;
        }
    }

    /** Whether this tame carries passengers but nobody drives it. */
    public boolean isParked() {
        // Only tamed mounts count as parked.
        return !method_5685().isEmpty() && method_5642() == null && isTame();
    }

    // Immobile also while parked or downed.
    @Override public boolean method_6062() {
        return super.method_6062() || isParked() || downed();
    }
}
