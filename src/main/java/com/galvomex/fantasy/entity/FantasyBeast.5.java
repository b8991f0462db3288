package com.galvomex.fantasy.entity;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.Riders;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.ability.MountStrike;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.ControlStyle;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.move.Environment;
import com.galvomex.fantasy.core.move.LavaMode;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.seat.DismountPlanner;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.seat.SeatMath;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.registry.ModEffects;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1316;
import net.minecraft.class_1347;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4048;
import net.minecraft.class_7248;

/**
 * The generic ridable creature.
 *
 * <p>This class is the engine; a {@link MountDefinition} is the content.
 */
public class FantasyBeast extends LoaderMount
        implements class_1316 /* flying */, class_7248 /* swimming */ {

    /** Seat sway hook; carries nothing unless replaced. */
    public static volatile BiFunction<FantasyBeast, Seat, SeatMotion> clientSeatCarry =
            (mount, seat) -> SeatMotion.NONE;

    private final MountPorts ports = new MountPorts(this);
    /** What the driver's keys are doing right now. */
    private final MountControls controls = new MountControls();
    /** Skill allocation and mount level. */
    private final MountTraining training = new MountTraining(this);

    private MountDefinition definition;
    private SeatController seats;
    private MovementController movement;
    private MovementSpec movementSpec;
    /** Scale on ability damage. */
    private double abilityPower = 1.0;
    private final MovementState movementState = new MovementState(0.0);
    private AbilityController abilities = new AbilityController(List.of());
    private SurfaceCrawler crawler;
    private final CrawlPose crawlPose = new CrawlPose();
    private class_1799 carried = class_1799.field_8037;

    /** Seat-switch requests handled. */
    private int seatAnswers;
    /** Actions accepted this tick, per rider. */
    private long actionTick;
    private final Map<UUID, Integer> actionsThisTick = new HashMap<>();
    /** Profile requests accepted this tick. */
    private long profileTick;
    private int profileRequestsThisTick;

    private final MountStrike riderStrike = new MountStrike();
    /** Ticks left of the strike animation. */
    private int strikeAnimationTicks;
    /** The tick the rider last struck on. */
    private int clientStrikeTick = Integer.MIN_VALUE / 2;
    /** Set while the mount lands its own rider strike. */
    private boolean ownStrike;

    /** The seat each rider last left, used once to find the dismount spot. */
    private final Map<UUID, Seat> releasedSeats = new HashMap<>();
    /** Tracks how far riders are lowered under low ceilings. */
    private final RiderHeadroom headroom = new RiderHeadroom();

    /** Game time at which the flight combat lockout ends. */
    private long flightLockedUntil;

    /* ================================================================== *
     *  Riders
     * ================================================================== */

    @Override
    protected void method_5865(class_1297 passenger, class_1297.class_4738 moveFunction) {
        Optional<Seat> seat = seatOf(passenger);
        if (seat.isEmpty() || !method_5626(passenger)) {
            super.method_5865(passenger, moveFunction);
            return;
        }

        // Seat offsets scale with the mount's current size.
        double scale = sizeScale();
        class_243 sit = Riders.sitOffset(passenger, this);
        if (!crawlPose.upright()) {
            // A crawling mount positions riders without the ceiling sink, so the sink for this
            // rider is dropped.
            headroom.forget(passenger);
            positionCrawlingRider(passenger, moveFunction, seat.get(), scale, sit);
            return;
        }
        // This is always false on the server, so a server places riders with full pitch and stand
        // lift.
        boolean steady = method_73183().method_8608()
                && FantasyConfigs.client().get(FantasySettings.Client.REDUCE_CAMERA_MOTION);
        // Seat sway runs only on the client and only when reduced camera motion is off. The server
        // always uses SeatMotion.NONE here.
        SeatMotion carried = method_73183().method_8608() && !steady
                ? clientSeatCarry.apply(this, seat.get()) : SeatMotion.NONE;
        if (!carried.isNone()) {
            // The sway is added to the seat position before scaling and yaw rotation, so it grows
            // with the mount's size.
            Vec3 offset = seat.get().pos().add(carried.offset()).scale(scale)
                    .rotateYaw(method_36454());
            seatUnderCeiling(passenger, moveFunction,
                    method_23317() + offset.x() - sit.field_1352,
                    method_23318() + offset.y() - sit.field_1351,
                    method_23321() + offset.z() - sit.field_1350);
            clampRiderLook(passenger, seat.get());
            return;
        }
        // A reared body lifts the seat with it.
        double pitch = steady ? 0.0 : abilities.bodyPitch();
        // With no pitch, the plain local offset is used. Otherwise the seat follows the reared
        // body, lifted by bodyLift times scale.
        Vec3 offset = pitch == 0.0
                ? SeatMath.localOffset(seat.get(), method_36454(), scale)
                : SeatMath.reared(seat.get().pos().scale(scale), pitch,
                                  abilities.bodyLift() * scale, method_17681(),
                                  method_17682()).rotateYaw(method_36454());
        // A standing mount raises the seat 0.15, unless reduced camera motion is on.
        double standLift = isStanding() && !steady ? 0.15 : 0.0;
        seatUnderCeiling(passenger, moveFunction,
                method_23317() + offset.x() - sit.field_1352,
                method_23318() + offset.y() + standLift - sit.field_1351,
                method_23321() + offset.z() - sit.field_1350);
        clampRiderLook(passenger, seat.get());
    }

    /** Places the rider, lowered under a low ceiling. */
    private void seatUnderCeiling(class_1297 passenger, class_1297.class_4738 moveFunction,
                                  double x, double y, double z) {
        // The headroom sink is subtracted from y only, so a rider under a low ceiling is lowered
        // but never shifted sideways.
        moveFunction.accept(passenger, x, y - headroom.sink(this, passenger, x, y, z), z);
    }

    /** Whether the rider is currently lowered under a ceiling. */
    public boolean isRiderUnderLowCeiling(class_1297 passenger) {
        return headroom.isSunk(passenger);
    }

    /** How far the renderer must drop the rider, at {@code partialTick}. */
    public double riderSink(class_1297 passenger, float partialTick) {
        return headroom.sinkAt(passenger, partialTick);
    }

    /** Keeps the rider's look within the seat's yaw limit. */
    private void clampRiderLook(class_1297 passenger, Seat seat) {
        // A yaw limit of 180 or more means free look, and the rider is left untouched. Otherwise
        // the rider's body is turned to the mount's yaw and the head is clamped.
        if (passenger instanceof class_1309 living && seat.lookYawLimit() < 180.0F) {
            living.field_6283 = method_36454();
            float clamped = SeatMath.clampLookYaw(seat, passenger.method_36454(), method_36454());
            passenger.method_36456(clamped);
            passenger.method_5847(clamped);
        }
    }

    /** Places a rider on a crawling mount. */
    private void positionCrawlingRider(class_1297 passenger, class_1297.class_4738 moveFunction,
                                       Seat seat, double scale, class_243 sit) {
        Vec3 offset = crawlPose.riderOffset(seat.pos().scale(scale),
                new Vec3(sit.field_1352, sit.field_1351, sit.field_1350),
                passenger.method_5751());
        moveFunction.accept(passenger, method_23317() + offset.x(), method_23318() + offset.y(),
                method_23321() + offset.z());
        // The look clamp applies only on the floor. On other surfaces the rider's look is left
        // free.
        if (crawlPose.surface() == Surface.FLOOR) {
            clampRiderLook(passenger, seat);
        }
    }

    @Override
    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scale) {
        Optional<Seat> seat = seatOf(passenger);
        if (seat.isEmpty()) {
            return super.method_52533(passenger, dimensions, scale);
        }
        // This uses the scale argument passed in, not sizeScale().
        Vec3 offset = SeatMath.localOffset(seat.get(), method_36454(), scale);
        return new class_243(offset.x(), offset.y(), offset.z());
    }

    @Override
    public class_243 method_24829(class_1309 passenger) {
        // Dismount spot from the seat the rider left.
        Seat released = releasedSeats.remove(passenger.method_5667());
        // The released seat is removed on read, so it is used for one dismount only. If there is
        // none, the rider's current seat is used.
        Optional<Seat> seat = released != null ? Optional.of(released) : seatOf(passenger);
        if (seat.isPresent()) {
            Optional<Vec3> spot = DismountPlanner.find(ports, seat.get(), sizeScale(),
                    EntityView.toCore(method_73189()), method_36454(),
                    method_17681(), method_17682(),
                    passenger.method_17681(), passenger.method_17682());
            if (spot.isPresent()) {
                return EntityView.toMc(spot.get());
            }
        }
        // This is reached when there is no seat or no spot is found.
        return super.method_24829(passenger);
    }

    /* ================================================================== *
     *  Underwater
     * ================================================================== */

    public boolean method_49693() {
        // With no definition yet, riders may always dismount underwater.
        return definition == null || movementSpec().swim().dismountUnderwater();
    }

    public boolean floatsUpInWater() {
        return field_6201.method_35115().stream()
                .anyMatch(goal -> goal.method_19058() instanceof class_1347);
    }

    /* ================================================================== *
     *  Control
     * ================================================================== */

    public MountControls controls() {
        return controls;
    }

    /**
     * A control packet. Applied only from the controlling passenger, or from the first
     * passenger of an untamed mount.
     */
    public void receiveControls(class_3222 sender, MountNetwork.ControlPayload payload) {
        // An untamed mount takes controls from its first passenger even when that passenger is not
        // the controlling one.
        if (method_5642() == sender
                || (!isTame() && method_31483() == sender)) {
            controls.apply(payload);
        }
    }

    /** At most four actions per rider per tick. */
    private boolean withinActionBudget(class_1657 rider) {
        long now = method_73183().method_75260();
        // Budgets are keyed on game time, so the first request of a new tick clears the counts
        // from the previous tick.
        if (now != actionTick) {
            actionTick = now;
            actionsThisTick.clear();
        }
        // The map is keyed by rider UUID and counts every request, including rejected ones. A
        // rider's fifth request in one game tick makes the sum 5 and is refused.
        return actionsThisTick.merge(rider.method_5667(), 1, Integer::sum)
                <= 4;
    }

    /** At most four profile requests per tick. */
    private boolean withinProfileBudget() {
        long now = method_73183().method_75260();
        if (now != profileTick) {
            profileTick = now;
            profileRequestsThisTick = 0;
        }
        // Pre-increment: the fifth request this tick sees 5 and fails. This budget is shared by
        // all players and by both menu opens and skill requests.
        return ++profileRequestsThisTick <= 4;
    }

    /** Scale on ability damage; the mount's own rider strike lands unscaled. */
    double damageFactor() {
        return ownStrike ? 1.0 : abilityPower();
    }

    boolean driverSteering() {
        return controls.steering();
    }

    /** An action request from a rider; ignored unless the sender rides this mount. */
    public void receiveAction(class_3222 sender, MountNetwork.Action action) {
        // Nothing is handled before the definition is set or from a sender not riding this mount.
        if (definition == null || !method_5626(sender)) return;
        // The budget is used up before the stun and driver checks, so actions refused later still
        // count against the rider.
        if (!withinActionBudget(sender)) return;
        AbilityContext ctx = abilityContext();

        // A stunned mount or rider fires no ability.
        boolean ability = action == MountNetwork.Action.ABILITY_1
                || action == MountNetwork.Action.ABILITY_2
                || action == MountNetwork.Action.ABILITY_3
                || action == MountNetwork.Action.GUNNER;

        // Only ability actions are blocked by a stun. Seat switches still go through, and ATTACK
        // does its own stun check on the mount in strike().
        if (ability && (ModEffects.isStunned(this) || ModEffects.isStunned(sender))) {
            return;
        }

        switch (action) {
            case ABILITY_1, ABILITY_2, ABILITY_3 -> {
                // Keyed abilities fire only for the controlling passenger.
                if (method_5642() != sender) return;
                AbilityKey key = switch (action) {
                    case ABILITY_1 -> AbilityKey.ABILITY_1;
                    case ABILITY_2 -> AbilityKey.ABILITY_2;
                    default -> AbilityKey.ABILITY_3;
                };
                activateKey(key, ctx, sender);
            }
            case GUNNER -> {
                seatOf(sender).ifPresent(seat -> seat.ability().ifPresent(id -> {
                    // A gunner may fire if it may drive itself or if the current player driver is
                    // permitted. An untamed mount always refuses.
                    boolean commanded = mayDrive(sender)
                            || (method_5642() instanceof class_1657 driver && permitted(driver));
                    if (!isTame() || !commanded) {
                        Players.actionBar(sender, class_2561.method_43471("fantasy.seat.gunner_not_yours"));
                        return;
                    }
                    // The spec is looked up before activation, so training credit uses the ability
                    // that was unlocked when the key was pressed.
                    Optional<AbilitySpec> spec = abilities.unlocked(id);
                    AbilityController.Activation result =
                            abilities.activate(id, seat.id(), ctx, new EntityView(sender));
                    if (result == AbilityController.Activation.FIRED) {
                        spec.ifPresent(training::onAbilityUsed);
                    } else if (result == AbilityController.Activation.LOCKED) {
                        abilities.slots().stream().filter(slot -> slot.id().equals(id)).findFirst()
                                .ifPresent(slot -> reportLocked(sender, slot));
                    } else reportActivation(sender, result);
                }));
            }
            // SWITCH_SEAT moves forward and SWITCH_SEAT_PREVIOUS moves back.
            case SWITCH_SEAT, SWITCH_SEAT_PREVIOUS -> switchSeat(sender, action == MountNetwork.Action.SWITCH_SEAT);
            case ATTACK -> {
                if (method_5642() == sender) strike(sender, ctx);
            }
            default -> { }
        }
    }

    private void activateKey(AbilityKey key, AbilityContext ctx, class_3222 player) {
        // A sick mount fires nothing.
        if (MountDowned.sick(this)) {
            Players.actionBar(player, class_2561.method_43469(
                    "fantasy.revival.sick", method_5477()));
            return;
        }
        Optional<AbilitySpec> bound = abilities.boundTo(key);
        AbilityController.Activation result = abilities.activate(key, ctx, new EntityView(player));
        if (result == AbilityController.Activation.FIRED) {
            bound.ifPresent(training::onAbilityUsed);
        } else if (result == AbilityController.Activation.LOCKED) {
            abilities.lockedFor(key).ifPresent(spec -> reportLocked(player, spec));
        } else reportActivation(player, result);
    }

    /** A rider blow ({@link MountNetwork.Action#ATTACK}). */
    private void strike(class_3222 driver, AbilityContext ctx) {
        if (ModEffects.isStunned(this) || abilities.holdsMount()) return;
        boolean struck = riderStrike.strike(ctx, new EntityView(driver),
                (float) Attr.attackDamage(this));
        if (struck) {
            // The animation runs 18 ticks. Entity event 101 is sent to the world along with it.
            strikeAnimationTicks = 18;
            method_19540(true);
            method_73183().method_8421(this, (byte) 101);
            // Heft is 0.08 per unit of width, capped at 0.3. Width 2.0 gives 0.16, and width 3.75
            // or more gives 0.3, which lowers the sound's pitch for bigger mounts.
            float heft = (float) Math.min(0.3, method_17681() * 0.08);
            playBoundSound(class_3417.field_14706, method_5634(),
                    1.0F, 0.85F - heft + field_5974.method_43057() * 0.15F);
            playAngrySound();
        }
    }

    /** Lands the rider blow once its wind-up has elapsed. */
    private void landStrike(AbilityContext ctx) {
        if (!riderStrike.landing()) return;
        Optional<EntityRef> driver = method_5642() instanceof class_1657 rider
                ? Optional.of(new EntityView(rider)) : Optional.empty();
        // ownStrike makes damageFactor() return 1.0 while the rider blow lands. The finally block
        // clears it even if the tick throws, so later ability damage is scaled again.
        ownStrike = true;
        try {
            riderStrike.tick(ctx, driver);
        } finally {
            ownStrike = false;
        }
    }

    /** The camera kick for a rider blow, on the client. */
    public float strikeKick() {
        // clientStrikeTick starts at Integer.MIN_VALUE / 2, so before the first strike this
        // difference is very large instead of overflowing, as subtracting Integer.MIN_VALUE itself
        // would.
        return MountStrike.cameraKick(field_6012 - clientStrikeTick);
    }

    /** A shockwave ahead plus a dust puff, so the impact reads on the body. */
    private void showStrike() {
        double yaw = Math.toRadians(method_36454());
        // Forward unit vector from yaw. Yaw 0 gives (0, +1) on z, and yaw 90 gives (-1, 0).
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // The shockwave sits 0.6 past the front edge, at 70% of the height.
        double reach = method_17681() / 2.0 + 0.6;
        double x = method_23317() + fx * reach;
        double y = method_23318() + method_17682() * 0.7;
        double z = method_23321() + fz * reach;

        method_73183().method_8406(class_2398.field_11227,
                x, y, z, 0.0, 0.0, 0.0);
        // Eight particles spread within ±0.3 of the impact point, drifting forward at 0.3 with a
        // small upward drift.
        for (int i = 0; i < 8; i++) {
            method_73183().method_8406(class_2398.field_11205,
                    x + (field_5974.method_43058() - 0.5) * 0.6,
                    y + (field_5974.method_43058() - 0.5) * 0.6,
                    z + (field_5974.method_43058() - 0.5) * 0.6,
                    fx * 0.3 + (field_5974.method_43058() - 0.5) * 0.2,
                    0.1,
                    fz * 0.3 + (field_5974.method_43058() - 0.5) * 0.2);
        }
        // Knock up a puff of dust behind it too, so the hit lands on the ground and not the air.
        if (method_24828()) {
            // The dust starts 0.4 widths behind the centre and is spread across one full width.
            double back = method_17681() * 0.4;
            for (int i = 0; i < 6; i++) {
                method_73183().method_8406(class_2398.field_11203,
                        method_23317() - fx * back + (field_5974.method_43058() - 0.5) * method_17681(),
                        method_23318() + 0.1,
                        method_23321() - fz * back + (field_5974.method_43058() - 0.5) * method_17681(),
                        -fx * 0.05, 0.02, -fz * 0.05);
            }
        }
    }

    private static void reportActivation(class_3222 player,
                                         AbilityController.Activation result) {
        switch (result) {
            case ON_COOLDOWN -> Players.actionBar(player, class_2561.method_43471("fantasy.ability.cooldown"));
            // Only a cooldown is reported. Every other result stays silent.
            default -> { }
        }
    }

    private void reportLocked(class_3222 player, AbilitySpec ability) {
        // Disabled abilities stay silent.
        if (training.rules().disabledAbilities().contains(ability.id())) return;
        class_2561 name = MountTraining.abilityName(ability.display());
        // The level message is shown only when locking by level is on and the unlock level is
        // above the mount's level. In every other case the lock is reported as a skill lock.
        boolean byLevel = training.rules().locksByLevel()
                && ability.unlockLevel() > training.level();
        Players.actionBar(player, byLevel
                ? class_2561.method_43469("fantasy.ability.locked_level",
                        name, ability.unlockLevel())
                : class_2561.method_43469("fantasy.ability.locked_skill", name));
    }

    /** Moves the player to the next or previous free seat. */
    private void switchSeat(class_3222 player, boolean forward) {
        if (seats == null) return;
        // This counts every request, including ones that find no free seat.
        seatAnswers++;
        OptionalInt next = forward
                ? seats.nextFreeSeat(player.method_5667(), true, mayDrive(player))
                : seats.previousFreeSeat(player.method_5667(), true, mayDrive(player));
        boolean wasDriving = method_5642() == player;
        if (next.isPresent()
                && seats.switchTo(player.method_5667(), next.getAsInt(), true, mayDrive(player))) {
            // Controls are released whenever the sender gains or loses the driver role, so held
            // keys do not carry over into the new seat.
            if (wasDriving || method_5642() == player) {
                controls.release();
            }
            Players.actionBar(player, class_2561.method_43469("fantasy.seat.switched",
                    class_2561.method_48321("fantasy.seat." + seats.layout().seat(next.getAsInt()).id(),
                            seats.layout().seat(next.getAsInt()).id())));
        } else {
            Players.actionBar(player, class_2561.method_43471("fantasy.seat.none_free"));
        }
    }

    /** Spend or reset skill points, checked on the server. */
    public void receiveSkill(class_3222 sender, MountNetwork.SkillOp op, SkillAllocation ranks) {
        // Short-circuit order: the profile budget is only used up once the definition exists and
        // the sender may train.
        if (definition == null || !training.mayTrain(sender) || !withinProfileBudget()) return;
        // No skill changes while downed.
        if (downed()) {
            Players.actionBar(sender, class_2561.method_43469(
                    "fantasy.revival.downed_skills", method_5477()));
            return;
        }
        switch (op) {
            case LEARN -> training.learn(sender, ranks);
            case RESET -> training.reset(sender);
            case RESPEC -> training.respec(sender, ranks);
        }
    }

    /** Opens the mount's menu for a player in reach. */
    public void openMenuFrom(class_3222 player) {
        if (!method_5805() || player.method_7325()) {
            return;
        }
        if (training.withinReach(player) && mayOpenInventory(player)
                && withinProfileBudget()) {
            method_6722(player);
        }
    }

    /** Blocks flight for the configured combat lockout. */
    public void onRiderHurtByPlayer() {
        // Seconds become ticks at 20 per second. For example, a 5-second lockout ends 100 ticks
        // from now.
        flightLockedUntil =
                method_73183().method_75260() + 20L * FantasyConfigs.RULES.flightCombatLockoutSeconds();
    }

    /* ================================================================== *
     *  Movement
     * ================================================================== */

    @Override
    public void method_6091(class_243 input) {
        // A successful crawl handles the whole tick and skips normal travel.
        if (crawler != null && definition != null && canMoveThisSide() && crawl()) {
            return;
        }
        MovementMode mode = movementState.mode();
        if (definition != null && movement.movesItself(movementState, environment()) && canMoveThisSide()) {
            class_1657 driver = method_5642() instanceof class_1657 player ? player : null;
            // A riderless mount uses wild input. A mount held by an ability gets idle input facing
            // its own yaw.
            RiderInput rider = driver == null ? wildRideInput()
                    : abilities.holdsMount() ? RiderInput.idle(method_36454()) : riderInput(driver);
            // Only the client reads the flight control setting. The server always uses LOOK.
            ControlStyle style = method_73183().method_8608()
                    ? FantasyConfigs.client().get(FantasySettings.Client.FLIGHT_CONTROLS) : ControlStyle.LOOK;
            double speedCap = FantasyConfigs.RULES.flightMaxSpeed();
            double ceiling = FantasyConfigs.RULES.flightMaxAltitude();
            Vec3 velocity = movement.velocity(movementState, environment(), EntityView.toCore(method_18798()), rider,
                    style, speedCap, ceiling);
            velocity = abilities.propel(abilityContext(), velocity, rider, style);
            class_243 motion = EntityView.toMc(velocity);
            method_18799(motion);
            method_5784(class_1313.field_6308, motion);
            // A riderless flier faces where it is going.
            if (driver == null && mode.isAirborne() && motion.method_37268() > 0.0001) {
                // The yaw is atan2(-x, z) converted to degrees. This is the inverse of the
                // -sin/cos forward vector used in showStrike.
                method_36456((float) (class_3532.method_15349(-motion.field_1352, motion.field_1350) * 57.29577951308232));
                field_6283 = method_36454();
            }
            method_29242(true);
            return;
        }
        // Walking forward out of shallow water lifts the mount over the edge.
        if (definition != null && mode == MovementMode.GROUND && input.field_1350 > 0.0 && canMoveThisSide()) {
            Environment env = environment();
            class_243 motion = method_18798();
            double up = env.wading() ? MovementController.climbOut(env, (float) input.field_1350, motion.field_1351)
                    : motion.field_1351;
            if (up != motion.field_1351) {
                method_18800(motion.field_1352, up, motion.field_1350);
            }
        }
        super.method_6091(input);
    }

    /** A player driver moves the mount on its own side; otherwise only the server does. */
    boolean canMoveThisSide() {
        class_1309 driver = method_5642();
        if (driver instanceof class_1657) {
            // With a player driver, movement runs wherever the code checked by method_66247()
            // holds, rather than only on the server.
            return method_66247();
        }
        return !method_73183().method_8608();
    }

    private RiderInput riderInput(class_1657 driver) {
        return heldInPlace(driver,
                controls.toInput(driver.method_36454(), driver.method_36455(), driver.field_6250, driver.field_6212));
    }

    public RiderInput driverInput(class_1657 driver) {
        // On the server, input is built only from the driver's look angles. The client also passes
        // the driver's movement fields.
        return method_73183().method_8608() ? riderInput(driver)
                : heldInPlace(driver, controls.toInput(driver.method_36454(), driver.method_36455()));
    }

    private RiderInput heldInPlace(class_1657 driver, RiderInput input) {
        // While webbed or stunned, input is replaced with idle input that keeps the driver's yaw.
        return heldInPlace() ? RiderInput.idle(driver.method_36454()) : input;
    }

    /** Webbed or stunned mounts ignore rider input. */
    private boolean heldInPlace() {
        return ModEffects.isWebbed(this) || ModEffects.isStunned(this);
    }

    private static final class_265 LAVA_SURFACE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);

    public boolean walksOnLava() {
        return definition != null && movementSpec().lava().mode() == LavaMode.WALK;
    }

    public boolean walksOnWater() {
        return definition != null && movementSpec().ground().walkOnWater();
    }

    @Override
    public boolean method_26319(class_3610 fluid) {
        // Because && binds tighter than ||, lava counts only for lava walkers and water only for
        // water walkers. Anything else falls through to super.
        return fluid.method_15767(class_3486.field_15518) && walksOnLava()
                || fluid.method_15767(class_3486.field_15517) && walksOnWater() || super.method_26319(fluid);
    }
}
