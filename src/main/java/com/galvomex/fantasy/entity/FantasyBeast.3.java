package com.galvomex.fantasy.entity;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilitySyncText;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.ability.MountStrike;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.ClimbStyle;
import com.galvomex.fantasy.core.move.Environment;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.MovementWindow;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.move.TakeoffDetector;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.wild.WildBrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.revival.Revival;
import com.galvomex.fantasy.whistle.MountLocations;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_6089;
import net.minecraft.class_7248;

/** THE ANIMAL. Every moving part lives in one of the collaborators this class holds - this one
 * sequences them and answers the few questions the engine asks of a mob. */
public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {
    private static final class_2940<Byte> DATA_MODE = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13319);
    private static final class_2940<Float> DATA_STAMINA = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13320);
    private static final class_2940<String> DATA_SEATS = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13326);
    private static final class_2940<String> DATA_ABILITIES = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13326);
    private static final class_2940<Byte> DATA_LIGHT = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13319);
    private static final class_2940<Byte> DATA_SURFACE = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13319);
    private static final class_2940<String> DATA_BASE_STATS = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13326);
    private static final class_2940<Integer> DATA_WILD = class_2945.method_12791(FantasyBeast.class,
            class_2943.field_13327);
    private final MountPorts ports = new MountPorts(this);
    private final MountCarry carry = new MountCarry(this);
    private final MountControls controls = new MountControls();
    private final TakeoffDetector takeoff = new TakeoffDetector();
    private final WhistleStay stay = new WhistleStay(this);
    private final MountTraining training = new MountTraining(this);
    private MountDefinition definition;
    private SeatController seats;
    private MovementController movement;
    private MovementSpec movementSpec;
    private RolledStats publishedStats;
    private final MovementState movementState = new MovementState(0.0);
    private AbilityController abilities = new AbilityController(List.of());
    private SurfaceCrawler crawler;
    private WildBrain wildBrain;
    private WildContext wildContext;
    private boolean wildTakeOff;
    private int wildLight;
    private class_243 wildHome;
    private final Map<class_2338, Long> webs = new LinkedHashMap<>();
    private boolean wildHoards;
    private LookEffects lookEffects;
    private RolledStats rolledStats = RolledStats.EMPTY;
    private boolean statsRolled;
    /**
     * -1 makes the first syncState send the seats, unless the revision is already -1.
     */
    private int lastSyncedSeatRevision = -1;
    private int seatAnswers;
    private int lastSyncedSeatAnswers = -1;
    private final MovementWindow checkWindow = new MovementWindow();
    /**
     * Fixed origin for the movement window's clock, so millisecond stamps stay small; nanoTime
     * only means anything as a difference.
     */
    private static final long CLOCK_START = System.nanoTime();
    private int movementViolations;
    private double serverLift;
    /**
     * MIN_VALUE makes the first publishAbilities encode, unless the revision is already MIN_VALUE.
     */
    private int lastAbilityRevision = Integer.MIN_VALUE;
    private int abilitySyncSequence;
    private long abilitySyncStampedAt;
    private long abilitySyncTicks;
    private boolean abilitySyncPending = true;
    /**
     * MIN_VALUE means no seat answer is awaited.
     */
    private int seatAnswersAwaited = Integer.MIN_VALUE;
    private int seatRequestTick;
    private AbilityContext cachedContext;
    private Rng abilityRng;
    private final MountStrike riderStrike = new MountStrike();
    /**
     * Starts 2^30 ticks in the past, so the tick difference passed to lunge is huge with no
     * earlier strike, yet stays well under Integer.MAX_VALUE for about 2^30 ticks of age.
     */
    private int clientStrikeTick = -1073741824;
    private final Map<UUID, Seat> releasedSeats = new HashMap<>();
    private final Map<Integer, UUID> leftThisTick = new HashMap<>();
    private boolean stalled;
    private long flightLockedUntil;
    private boolean wasOnGround = true;
    private class_2338 lightPos;
    private class_2338 staleLightPos;
    private String staleLightDim;
    private int requestedLight;
    private LegacyMountData pendingLegacy;
    private class_2487 pendingLegacyTag;
    private GiftOffer gift;
    private int pendingXpLoss;

    private void serverTick(class_3218 level) {
        ports.trackMotion();
        releasedSeats.clear();
        leftThisTick.clear();
        // Legacy data is applied on the first server tick, when a level is available; both fields
        // are cleared so it runs only once.
        if (pendingLegacy != null) {
            applyLegacy(pendingLegacy, level);
            pendingLegacy = null;
            pendingLegacyTag = null;
        }
        // Once-a-second work is staggered by entity id so mounts don't all run it on the same tick.
        if ((field_6012 + method_5628()) % 20 == 0) {
            MountLocations.record(this);
        }
        // Checks on tick 1 and then once a second; if the check removed the mount, the rest of the
        // tick is skipped.
        if (isTame() && (field_6012 == 1 || (field_6012 + method_5628()) % 20 == 0)) {
            Revival.checkBody(this, level);
            if (method_31481()) {
                return;
            }
        }
        if (downed()) {
            MountDowned.serverTick(this, level);
        }
        MountDowned.sicknessTick(this, level);
        if (gift != null) {
            MountGifts.tick(this, level);
        }
        // Downed, sickness and gift handling above still run without a definition; everything
        // below needs one.
        if (definition == null) {
            return;
        }
        Discovery.onMountTick(this);
        if (!statsRolled) {
            rollStats();
        }
        // Seats are reconciled against the passenger list whenever their counts differ, then every
        // rider is seated again.
        if (seats != null && seats.occupiedCount() != method_5685().size()) {
            seats.retainOnly(method_5685().stream().map(class_1297::method_5667).toList());
            seatEveryRider();
        }
        if ((field_6012 + method_5628()) % 20 == 0) {
            settleOverflow(level);
            enforceDriverRights();
            setDownUnwelcomeCreatures();
            expireSeatReservations(level);
            followOnlyWithItsWhistle(level);
        }
        if ((field_6012 + method_5628()) % 20 == 0) {
            stay.check();
        }
        noteDriver(level);
        class_1657 driver = method_5642() instanceof class_1657 playerDriver ? playerDriver : null;
        RiderInput input = driver != null ? controls.toInput(driver.method_36454(), driver.method_36455())
                : wildRideInput();
        // The takeoff detector is updated only with a driver; without one, && skips the update.
        boolean takeoffRequest = driver != null && takeoff.update(movementSpec().flight().takeoff(),
                movementState.mode(), input.jump(), controls.jumpPressed(), input.ability1(), level.method_75260());
        boolean wildSteering = driver == null && steeringWild();
        takeoffRequest |= wildSteering && wildTakeOff;
        // Wild flight needs an untamed mount with no driver and no passengers, either steering or
        // already airborne.
        boolean wildFlight = !isTame() && driver == null && method_5685().isEmpty()
                && (wildSteering || movementState.mode().isAirborne());
        boolean mayFly = wildFlight ? wildCanFly() : mayFly(level);
        if (crawler != null) {
            followSurface(level);
        }
        Environment env = environment();
        takeoffRequest |= driver != null && movement.opensWingsInFall(movementState, env);
        movement.tick(movementState, env, input, takeoffRequest, mayFly);
        applyMovementMode();
        followAirJumps(level);
        AbilityContext ctx = abilityContext();
        // Also fires when JUMP is locked but unbound, so activateKey sees locked presses too.
        if (driver instanceof class_3222 player && (controls.jumpPressed()
                && (abilities.hasKey(AbilityKey.JUMP) || abilities.lockedFor(AbilityKey.JUMP).isPresent()))) {
            activateKey(AbilityKey.JUMP, ctx, player);
        }
        // wildLight is a request for this tick only: it is copied and zeroed, so the light goes
        // out one tick after nothing sets it again.
        requestedLight = wildLight;
        wildLight = 0;
        abilities.tick(ctx, ports.riders());
        carry.serverTick(level);
        landStrike(ctx);
        updateLight(level);
        training.serverTick(level);
        // The XP loss waits, undiminished, until a progression exists.
        if (pendingXpLoss > 0 && training.progression().isPresent()) {
            training.loseLevelShare(pendingXpLoss);
            pendingXpLoss = 0;
        }
        if (!isTame() && method_31483() instanceof class_1657 rider && tamedByRiding(rider)) {
            if (definition.taming().ridingAsksNoArmor(challengeOf(rider)) && wearsArmor(rider)) {
                throwArmoured(rider);
            } else {
                tickTamingRide(rider);
            }
        }
        if (!isTame() && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && method_31483() instanceof class_1657 swimmer) {
            tickUnderwaterTaming(swimmer);
        }
        // wasOnGround starts true, so a mount that spawns on the ground doesn't report a landing
        // on its first tick.
        if (method_24828() && !wasOnGround) {
            abilities.onLand(ctx, field_6017);
        }
        wasOnGround = method_24828();
        checkMovementLimits(level);
        if (wildBrain != null) {
            wildBrain.observe(wildContext());
            if (wildBrain.running() && !wildStatus().free()) {
                stopWild();
            }
            // The home is fixed once, on the first grounded tick of an untamed hoarder.
            if (wildHome == null && wildHoards && !isTame() && method_24828()) {
                wildHome = method_73189();
            }
        }
        if (!webs.isEmpty() && (field_6012 + method_5628()) % 20 == 0) {
            takeDownWebs(level, false);
        }
        syncState();
    }

    public void catchUpAbilities() {
        // Runs once, on the client, and only after a definition exists; it rewinds abilities by
        // the ticks elapsed since the server stamped the sync.
        if (abilitySyncPending && definition != null && method_73183().method_8608()) {
            abilitySyncPending = false;
            AbilitySyncText.Decoded synced = AbilitySyncText.decode(field_6011.method_12789(DATA_ABILITIES));
            abilities.applySync(synced.sync(), synced.ticksSince(method_73183().method_75260()));
        }
    }

    private void clientTick() {
        MountDowned.clientTick(this);
        // A seat request unanswered for more than 60 ticks is given up.
        if (seatAnswersAwaited != Integer.MIN_VALUE && field_6012 - seatRequestTick > 60) {
            seatAnswersAwaited = Integer.MIN_VALUE;
        }
        if (definition == null) {
            return;
        }
        catchUpAbilities();
        movementState.restore(movementMode(), field_6011.method_12789(DATA_STAMINA));
        // The synced surface is used only when this side isn't moving the crawler itself.
        if (crawler == null || !canMoveThisSide()) {
            movementState.setSurface(crawler != null ? syncedSurface() : Surface.FLOOR);
        }
        applyMovementMode();
        training.clientTick();
        abilities.tick(abilityContext(), ports.riders());
        if (canMoveThisSide()) {
            MountStrike.lunge(ports, field_6012 - clientStrikeTick);
        }
        tickClientWild();
        if (carriedId() >= 0) {
            MountCarry.noteCarrying(this);
        }
        Optional<Look> look = drawnLook();
        if (look.isPresent()) {
            lookEffects().tick(this, abilityContext(), look.get(), shinyForm());
        }
    }

    private LookEffects lookEffects() {
        if (lookEffects == null) {
            lookEffects = new LookEffects();
        }
        return lookEffects;
    }

    private void showAirJump() {
        drawnLook().ifPresent(look -> lookEffects().airJump(this, look));
    }

    private Environment environment() {
        boolean inWater = inWaterForMovement();
        boolean eyesInWater = ports.eyesInWater();
        return new Environment(method_24828(), inWater, eyesInWater, method_5771(), field_5976,
                field_5976 && climbsUpright()
                && SurfaceCrawler.tallWallAhead(ports, Vec3.fromYawPitch(method_36454(), 0.0), Attr.stepHeight(this)),
                ports.heightAboveGround(), method_23318(), inWater && !eyesInWater && solidBottomUnderFoot(),
                inWater && !eyesInWater && field_5976 && bankAhead());
    }

    /** Whether the space just ahead and a little up is free, i.e. a bank the swimmer can climb onto. */
    private boolean bankAhead() {
        // Yaw 0 gives an offset of (0, 1.2, 0.3): 0.3 ahead and 1.2 up.
        double yaw = Math.toRadians(method_36454());
        return method_73183()
                .method_8587(this, method_5829().method_989(-Math.sin(yaw) * 0.3, 1.2, Math.cos(yaw) * 0.3));
    }

    private boolean solidBottomUnderFoot() {
        // Counts as solid when grounded, or when the box moved half a block down isn't free.
        return method_24828() || !method_73183()
                .method_8587(this, method_5829().method_989(0.0, -0.5, 0.0).method_35580(0.001, 0.0, 0.001));
    }

    private boolean climbsUpright() {
        return movementSpec().climb().enabled() && movementSpec().climb().style() == ClimbStyle.UPRIGHT;
    }

    private boolean inWaterForMovement() {
        if (walksOnWater()) {
            return ports.eyesInWater();
        }
        return method_5799();
    }

    private AbilityContext abilityContext() {
        MovementMode mode = movementMode();
        // The context is rebuilt only when the mode changes; the Rng is made once, so its sequence
        // carries over across rebuilds.
        if (cachedContext == null || cachedContext.mode() != mode) {
            if (abilityRng == null) {
                abilityRng = Rng.of(new Random(method_59922().method_43055()));
            }
            cachedContext = new AbilityContext(ports, ports, ports, FantasyConfigs.RULES, abilityRng, mode);
        }
        return cachedContext;
    }

    private void applyMovementMode() {
        MovementMode mode = movementState.mode();
        boolean selfPropelled = movement.movesItself(movementState, environment());
        if (method_5740() != selfPropelled) {
            method_5875(selfPropelled);
        }
        if (movementState.surface() != Surface.FLOOR) {
            method_38785();
        }
        // The stall flag latches: it is cleared only once the mount is grounded and not airborne.
        if (movement.stalls(movementState)) {
            stalled = true;
        } else if (!mode.isAirborne() && method_24828()) {
            stalled = false;
        }
        // While airborne, this runs unless the mount stalled and the rules keep fall damage on
        // stall.
        if (mode.isAirborne() && (!stalled || !FantasyConfigs.RULES.fallDamageOnStall())) {
            method_38785();
        }
    }

    private boolean mayFly(class_3218 level) {
        if (definition == null) {
            return false;
        }
        boolean seasonal = abilities.has(BuiltinAbilities.SEASONAL_FLIGHT);
        boolean capable = movementSpec().canFly() && (!seasonal || abilities.grantsFlight(abilityContext()));
        // Flight also stays blocked until game time reaches flightLockedUntil.
        return capable && hasSaddleIfNeeded() && FantasyConfigs.RULES.flightEnabled()
                && FantasyConfigs.RULES.flightAllowedIn(Levels.dimensionId(level))
                && level.method_75260() >= flightLockedUntil;
    }

    private void syncState() {
        // Compared by reference: a newly rolled stats object is sent even if its values match.
        if (publishedStats != rolledStats) {
            publishedStats = rolledStats;
            field_6011.method_12778(DATA_BASE_STATS, encodeStats(rolledStats));
        }
        field_6011.method_12778(DATA_MODE, (byte) movementState.mode().ordinal());
        int wild = wildBrain != null ? wildBrain.encodedState() : 0;
        if (wild != field_6011.method_12789(DATA_WILD)) {
            field_6011.method_12778(DATA_WILD, wild);
        }
        syncStamina();
        field_6011.method_12778(DATA_SURFACE, (byte) movementState.surface().ordinal());
        if (seats != null && (seats.revision() != lastSyncedSeatRevision || seatAnswers != lastSyncedSeatAnswers)) {
            lastSyncedSeatRevision = seats.revision();
            lastSyncedSeatAnswers = seatAnswers;
            field_6011.method_12778(DATA_SEATS, SeatSync.encode(seats, this, seatAnswers));
        }
        // Counts ticks since the last publish; publishAbilities resets it to 0 when it sends.
        abilitySyncTicks += 1L;
        publishAbilities();
    }

    public void publishAbilities() {
        if (abilities.revision() != lastAbilityRevision) {
            lastAbilityRevision = abilities.revision();
            abilitySyncStampedAt = method_73183().method_75260();
            abilitySyncTicks = 0L;
            // The sequence is pre-incremented, so the first published sync carries 1.
            field_6011.method_12778(DATA_ABILITIES,
                    AbilitySyncText.encode(++abilitySyncSequence, method_73183().method_75260(), abilities.sync()));
        }
    }

    /** Sends stamina only once it has moved by a hundredth of the maximum, or hit empty or full. */
    private void syncStamina() {
        float stamina = (float) movementState.stamina();
        float synced = field_6011.method_12789(DATA_STAMINA);
        if (stamina == synced) {
            return;
        }
        MovementSpec.Stamina spec = movementSpec().flight().stamina();
        // With a max of 200, the step is 2.0, so 150 -> 151.5 isn't sent but 150 -> 152 is.
        // Unlimited stamina has step 0, so any change is sent.
        double step = spec.unlimited() ? 0.0 : spec.max() / 100.0;
        // Reaching empty always sends; reaching full only forces a send when stamina is limited.
        if (Math.abs(stamina - synced) >= step || stamina <= 0.0F || !spec.unlimited() && stamina >= spec.max()) {
            field_6011.method_12778(DATA_STAMINA, stamina);
        }
    }

    /** Keeps a light block at the mount's eyes; one that couldn't be removed is retried later. */
    private void updateLight(class_3218 level) {
        field_6011.method_12778(DATA_LIGHT, (byte) requestedLight);
        // A stale light left in another dimension can't be reached through this level, so it is
        // dropped instead of retried.
        if (staleLightPos != null && staleLightDim != null && !staleLightDim.equals(Levels.dimensionId(level))) {
            staleLightPos = null;
            staleLightDim = null;
        }
        if (staleLightPos != null && removeLightAt(level, staleLightPos)) {
            staleLightPos = null;
            staleLightDim = null;
        }
        class_2338 target = requestedLight > 0 && FantasyConfigs.mountLight()
                ? class_2338.method_49637(method_23317(), method_23320(), method_23321()) : null;
        // An existing light is kept while it lies within distance 2 of the new eye position and is
        // still a light block, so small moves don't rebuild it every tick.
        boolean stillNear = target != null && lightPos != null && lightPos.method_19771(target, 2.0)
                && level.method_22340(lightPos) && level.method_8320(lightPos).method_27852(class_2246.field_31037);
        if (lightPos != null && !stillNear) {
            // Only one stale position is remembered; if one is already pending, a second failed
            // removal is forgotten.
            if (!removeLightAt(level, lightPos) && staleLightPos == null) {
                staleLightPos = lightPos;
                staleLightDim = Levels.dimensionId(level);
            }
            lightPos = null;
        }
        if (target != null && lightPos == null && level.method_8320(target).method_26215()) {
            level.method_8652(target,
                    class_2246.field_31037.method_9564()
                    .method_11657(class_6089.field_31187, class_3532.method_15340(requestedLight, 1, 15)), 2);
            lightPos = target;
        }
    }

    /** @return false when the position isn't loaded, so nothing could be removed */
    private static boolean removeLightAt(class_1937 level, class_2338 pos) {
        // Returns false for an unloaded position so the caller keeps it for a retry; the block is
        // only replaced while it is still the light block.
        if (!level.method_22340(pos)) {
            return false;
        }
        if (level.method_8320(pos).method_27852(class_2246.field_31037)) {
            level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }
        return true;
    }

    private void clearLight() {
        if (lightPos != null) {
            removeLightAt(method_73183(), lightPos);
        }
        lightPos = null;
    }

    @Override
    protected void onLeftLevel() {
        clearLightOnRemoval();
        class_1297.class_5529 reason = method_35049();
        // Webs are taken down for every removal reason except field_27000 and field_27001.
        if (!webs.isEmpty() && reason != null && reason != class_1297.class_5529.field_27000
                && reason != class_1297.class_5529.field_27001 && method_73183() instanceof class_3218 serverLevel) {
            takeDownWebs(serverLevel, true);
        }
    }

    private void clearLightOnRemoval() {
        if (!method_73183().method_8608() && lightPos != null) {
            class_1297.class_5529 reason = method_35049();
            // For every removal reason except field_27000 the light is taken down now; for that
            // reason it is kept as a stale position and retried later.
            if (reason != null && reason != class_1297.class_5529.field_27000) {
                clearLight();
                return;
            }
            if (staleLightPos == null) {
                staleLightPos = lightPos;
                staleLightDim = Levels.dimensionId(method_73183());
            }
            lightPos = null;
        }
    }

    private void checkMovementLimits(class_3218 level) {
        // The recorded lift belongs to this tick only; it is read and zeroed before any early
        // return, so it never carries into a later check.
        double lift = serverLift;
        serverLift = 0.0;
        if (definition == null) {
            checkWindow.reset();
            movementViolations = 0;
            return;
        }
        // Milliseconds since this class loaded, measured on the wall clock rather than in game
        // ticks.
        long now = (System.nanoTime() - CLOCK_START) / 1000000L;
        double millisPerTick = Levels.millisPerTick(level);
        if (method_5642() instanceof class_3222 driver) {
            if (lift > 0.0) {
                checkWindow.pushedUp(movementSpec(), lift);
            }
            checkWindow.roundTrip(ports.driverLatencyTicks());
            MovementWindow.Finished window = checkWindow.tick(EntityView.toCore(method_73189()), movementState.mode(),
                    movementState.mode() == MovementMode.GROUND && touchesDown(), method_5799() && !ports.eyesInWater(),
                    Math.max(abilities.propelSpeed(abilityContext()), riderStrike.allowance(level.method_75260())), now,
                    millisPerTick);
            judgeMovement(level, window, driver);
            return;
        }
        // Without a player driver, the open window is closed and judged with no player, then left
        // idle, and the violation count starts over.
        judgeMovement(level, checkWindow.finish(now, millisPerTick), null);
        checkWindow.idle(movementState.mode(), method_24828() || method_5799() || method_5771());
        movementViolations = 0;
    }
}
