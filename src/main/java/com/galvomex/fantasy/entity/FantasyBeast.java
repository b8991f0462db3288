package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.MountStrike;
import com.galvomex.fantasy.core.catalog.InteractionParts;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.MovementWindow;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.move.TakeoffDetector;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.wild.WildBrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.platform.entity.LoaderPart;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_7248;

/**
 * Mount entity whose interaction parts, seats, movement, abilities and wild behavior come from the
 * MountDefinition bound for its MountType. State seen by clients travels through the DATA_ keys
 * below.
 */
public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {
    private record OwnerText(String text, Optional<UUID> uuid) {}

    /** A reserved seat; one stamped {@link Long#MIN_VALUE} never expires. */
    private record SeatReservation(String seat, long since) {
        boolean expired(long now) {
            // Strictly greater, so a reservation stamped at 0 still holds at exactly 12,000 and
            // expires at 12,001.
            return since != Long.MIN_VALUE && now - since > SEAT_RESERVATION_TICKS;
        }
    }

    /**
     * Each key takes the next synced-data id for this class in declaration order, so inserting or
     * reordering keys shifts every id after it.
     */
    private static final class_2940<Byte> DATA_FLAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_MODE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Float> DATA_STAMINA =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<String> DATA_SEATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_ABILITIES =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_PART_IDS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_LIGHT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Integer> DATA_ARMOR_TINT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_TRUSTED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_SURFACE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Byte> DATA_SADDLEBAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Integer> DATA_XP =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_SKILLS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_BASE_STATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Integer> DATA_WILD =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Byte> DATA_ARMOR_MATERIAL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    private static final class_2940<Integer> DATA_CARRIED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<String> DATA_GIFT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<Float> DATA_DOWNED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Long> DATA_DOWNED_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Float> DATA_REVIVE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_REVIVER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    private static final class_2940<Long> DATA_RETURNED_AT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    private static final class_2940<Long> DATA_SICK_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);

    private static final int FLAG_TAME = 1;
    private static final int FLAG_SADDLED = 1 << 1;
    private static final int FLAG_CHEST = 1 << 2;
    private static final int FLAG_BRED = 1 << 3;
    private static final int FLAG_STANDING = 1 << 4;
    private static final int FLAG_ARMORED = 1 << 5;
    private static final int FLAG_SHINY = 1 << 6;
    /**
     * Bit 7 completes the synced flag byte, so all eight bits are taken; 1 << 7 is 128, which a
     * byte holds as -128.
     */
    private static final int FLAG_ARMOR_HIDDEN = 1 << 7;

    /** Client hook for the motion a seat carries; {@link SeatMotion#NONE} until the client replaces it. */
    public static volatile BiFunction<FantasyBeast, Seat, SeatMotion> clientSeatCarry = (beast, seat) -> SeatMotion.NONE;

    /** Client hook for whether a beast is seen glowing; {@code false} until the client replaces it. */
    public static volatile Predicate<FantasyBeast> clientGlowingVision = beast -> false;

    private static final String SAVE_KEY = "FantasyMount";

    private static final int MAX_MOVEMENT_VIOLATIONS = 20;
    private static final long VIOLATION_FLIGHT_LOCK_TICKS = 60L;

    private static final String PENDING_LEGACY_KEY = "FantasyLegacyPending";

    /** Schema version of the saved compound; older shapes are upgraded through {@link #SAVE_STEPS}. */
    private static final int SAVE_SCHEMA = 1;

    /** The keys this entity writes beneath {@link #SAVE_KEY}. */
    public static final Set<String> SAVE_KEYS =
            Set.of("Schema", "DataVersion", "Variant", "Marking",
                    "Tame", "Bred", "Shiny", "ArmorHidden", "Chest", "Owner",
                    "Temper", "ChallengeProgress", "Mode", "Stamina", "Surface",
                    "StatsRolled", "Stats", "Trusted", "Seats", "Light",
                    "ReservedSeats", "Cooldowns", "Inventory", "Overflow",
                    "PreservedItems", "Cargo", "FollowTarget", "Hoard", "Webs",
                    "Home", "Progression", "Health", "WildBorn", "ChallengeProgressBy", "BredBy",
                    "BredKeepers", "CrewCooldowns", "Season", "Stay", "Life", "Downed",
                    "RevivalXpLoss");

    /** Upgrades from older saves, oldest first. */
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS = new SaveVersion.Steps<class_2487>(SAVE_SCHEMA).step(tag -> tag);

    static final Set<String> STAT_KEYS =
            Arrays.stream(StatKey.values()).map(StatKey::jsonName).collect(Collectors.toUnmodifiableSet());

    private static final double OVERFLOW_HANDOVER_RANGE = 16.0D;

    /** Walk speed while wild. */
    static final double WILD_WALK_SPEED = 0.9D;

    /** Cargo container for worn saddlebags. */
    private static final String CARGO_SADDLEBAGS = "saddlebags";

    private final MountType type;
    private final MountPorts ports = new MountPorts(this);
    private final MountCarry carry = new MountCarry(this);
    private final MountControls controls = new MountControls();
    private final TakeoffDetector takeoff = new TakeoffDetector();
    /** Chest and saddlebags. */
    private final MountInventory inventory = new MountInventory(this);
    private final FollowState follow = new FollowState();
    private final WhistleStay stay = new WhistleStay(this);
    /** Skills, season and XP. */
    private final MountTraining training = new MountTraining(this);
    private final WildPorts wildPorts = new WildPorts(this);

    private MountDefinition definition;
    private int dataRevision = -1;

    /** Seat controller built from the definition's layout; null until a layout is known. */
    private SeatController seats;

    private MovementController movement;
    /** Cached movement spec; when null the definition's spec is used. */
    private MovementSpec movementSpec;

    private double abilityPower = 1.0;

    private RolledStats publishedStats;
    /** Client-side read of the synced baseline stats. */
    private RolledStats syncedBaseStats = RolledStats.EMPTY;
    /** The {@link #DATA_BASE_STATS} string the baseline was last parsed from. */
    private String syncedBaseStatsText = "";

    private final MovementState movementState = new MovementState(0.0D);
    private AbilityController abilities = new AbilityController(List.of());

    private SurfaceCrawler crawler;
    private final CrawlPose crawlPose = new CrawlPose();
    /** {@link Long#MIN_VALUE} before the first surface tick. */
    private long surfaceTick = Long.MIN_VALUE;
    private class_243 lastCrawlPos;
    private double crawlStepDistance;
    private Vec3 wallFacing = Vec3.ZERO;
    private Surface wallFacingOn = Surface.FLOOR;

    private int temper;
    private final TrustList trusted = new TrustList();
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    /** Nil UUID standing for any player. */
    private static final UUID ANYONE = new UUID(0L, 0L);
    private static final int MAX_TAMERS = 16;
    private final FoalKeepers foalKeepers = new FoalKeepers();

    private RiderInput wildInput;
    private WildBrain wildBrain;
    private WildContext wildContext;
    private RiderInput wildSteer;
    private boolean wildTakeOff;
    private long wildSteerTick = Long.MIN_VALUE;
    private int wildLight;
    private class_1799 carried = class_1799.field_8037;
    private class_243 wildHome;
    private final Map<class_2338, Long> webs = new LinkedHashMap<>();
    static final int MAX_WEBS = 64;
    private boolean wildHoards;
    private RiderInput aiInput;
    private long aiInputTick = Long.MIN_VALUE;
    private double aiPaceBase = Double.NaN;
    private float aiPace = 1.0F;
    static final double AI_CRUISE = 0.7;
    private RiderInput wildGlide;
    private int clientWildPacked;
    private int clientWildPhaseStart;
    private final Set<String> clientWildFailures = new HashSet<>();
    private MountDefinition tintDefinition;
    private String tintVariant;
    private Look tintLook;

    private OptionalInt tint = OptionalInt.empty();
    private LookEffects lookEffects;

    private boolean previewLooks;

    private boolean wildBorn;
    private boolean brought;
    private class_2338 lureBowl;
    private long lureUntil;
    private boolean atLure;
    private RolledStats rolledStats = RolledStats.EMPTY;
    private RolledStats keptStats = RolledStats.EMPTY;
    private class_2487 preservedStats = new class_2487();
    private boolean statsRolled;
    private float playerJumpPendingScale;
    private boolean allowStandSliding;
    private int gallopSoundCounter;
    private int standCounter;
    private class_243 pendingSeatHit;
    private UUID pendingSeatRider;
    private int lastSyncedSeatRevision = -1;
    private int seatAnswers;
    private int lastSyncedSeatAnswers = -1;
    private final MovementWindow checkWindow = new MovementWindow();
    /** {@link System#nanoTime()} at class load, the origin for elapsed-time readings. */
    private static final long CLOCK_START = System.nanoTime();
    private int movementViolations;
    private int movementCorrections;
    private double serverLift;
    private ServerMove unconfirmedMove;
    private UUID driverSeen;
    private UUID formerDriver;
    private long handedOverAt;
    private static final int MAX_ACTIONS_PER_TICK = 4;
    private static final double TRUST_REACH = 8.0;
    private int lastAbilityRevision = Integer.MIN_VALUE;
    private int abilitySyncSequence;
    private long abilitySyncStampedAt;
    private long abilitySyncTicks;
    private boolean abilitySyncPending = true;

    private int[] syncedSeats;
    /** Seat answer count being waited for; {@link Integer#MIN_VALUE} when none is. */
    private int seatAnswersAwaited = Integer.MIN_VALUE;
    private int seatRequestTick;
    private static final int NO_SEAT_REQUEST = Integer.MIN_VALUE;
    private AbilityContext cachedContext;
    private Rng abilityRng;
    private long actionTick;
    private final Map<UUID, Integer> actionsThisTick = new HashMap<>();
    private long profileTick;
    private int profileRequestsThisTick;

    private final MountStrike riderStrike = new MountStrike();
    private int strikeAnimationTicks;
    static final byte STRIKE_EVENT = 101;
    static final byte AIR_JUMP_EVENT = 102;
    private int clientStrikeTick = -1_073_741_824;
    private boolean ownStrike;

    /** Rider key -> seat at release. */
    private final Map<UUID, Seat> releasedSeats = new HashMap<>();

    private final RiderHeadroom headroom = new RiderHeadroom();
    private final Map<Integer, UUID> leftThisTick = new HashMap<>();
    private final Map<UUID, SeatReservation> seatReservations = new LinkedHashMap<>();
    /**
     * 240 * 50 = 12,000, compared against now minus the reservation stamp.
     */
    private static final long SEAT_RESERVATION_TICKS = 240L * 50L;
    private static final double SEAT_RESERVATION_REACH = 16.0D;
    private UUID reservedSeatRider;
    private int reservedSeatIndex;
    private boolean stalled;
    private long flightLockedUntil;
    private boolean wasOnGround = true;
    private class_2338 lightPos;
    private class_2338 staleLightPos;
    private String staleLightDim;
    private static final double LIGHT_FOLLOW_DISTANCE = 2.0;
    private int requestedLight;
    private class_2487 preservedKeys = new class_2487();
    private LegacyMountData pendingLegacy;
    private class_2487 pendingLegacyTag;
    private final MountPart[] parts;
    private OwnerText ownerText;

    public FantasyBeast(class_1299<? extends FantasyBeast> entityType, class_1937 level, MountType type) {
        super(entityType, level);
        this.type = type;
        // Parts are built before any id is assigned, because the method_5838 override numbers them
        // after the body.
        parts = InteractionParts.of(type).stream().map(part -> new MountPart(this, part)).toArray(MountPart[]::new);
        if (parts.length > 0) {
            // The body and its parts take consecutive ids from a reserved block.
            method_5838(reserveEntityIds(parts.length + 1) + 1);
        }
        this.field_6189 = MountNavigation.create(this, level, type.navigation());
        refreshDefinition();
        publishPartIds();
    }

    /** Publishes the part ids from the server so clients can give their part copies the same ids. */
    private void publishPartIds() {
        // Only the server publishes; clients receive the list through method_5674. With no parts
        // there is nothing to publish.
        if (parts.length == 0 || method_73183().method_8608()) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (MountPart part : parts) {
            // Comma-joined in part order, for example "102,103,104".
            ids.append(ids.isEmpty() ? "" : ",").append(part.method_5628());
        }
        field_6011.method_12778(DATA_PART_IDS, ids.toString());
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (DATA_ABILITIES.equals(key)) {
            abilitySyncPending = true;
        }
        if (DATA_SEATS.equals(key)) {
            // Drops the decoded seat cache so the next read decodes the new value.
            syncedSeats = null;
            // An answer count is awaited only while this is not Integer.MIN_VALUE. Comparing by
            // subtraction survives int wraparound: if the awaited count is Integer.MAX_VALUE and
            // the synced count has wrapped to Integer.MIN_VALUE, the difference is 1, so the wait
            // still ends.
            if (seatAnswersAwaited != Integer.MIN_VALUE
                    && SeatSync.answers(field_6011.method_12789(DATA_SEATS)) - seatAnswersAwaited >= 0) {
                seatAnswersAwaited = Integer.MIN_VALUE;
            }
        }
        // training is a field initializer, so it is null for callbacks made from the superclass
        // constructor.
        if (DATA_SEASON.equals(key) && method_73183().method_8608() && training != null) {
            training.refresh();
        }
        if (DATA_TRUSTED.equals(key) && method_73183().method_8608()) {
            trusted.decodeKeepingNames(field_6011.method_12789(DATA_TRUSTED));
        }
        if ((DATA_XP.equals(key) || DATA_SKILLS.equals(key)) && method_73183().method_8608() && training != null) {
            training.markSynced();
        }
        // Guards against the call arriving during super construction, before parts is assigned.
        // Ids pair with parts by index; extra ids are ignored, and parts without an id keep
        // theirs. An empty string splits to one empty entry, which fails parsing and leaves part 0
        // unchanged.
        if (DATA_PART_IDS.equals(key) && method_73183().method_8608() && parts != null) {
            String[] ids = field_6011.method_12789(DATA_PART_IDS).split(",");
            for (int i = 0; i < parts.length && i < ids.length; i++) {
                try {
                    parts[i].method_5838(Integer.parseInt(ids[i].trim()));
                } catch (NumberFormatException ignored) {
                    // Malformed entry; the part keeps its last known id.
                }
            }
        }
    }

    @Override
    public void method_5838(int id) {
        super.method_5838(id);
        // This is null while the superclass constructor runs, because field initializers and the
        // constructor body have not run yet. Any method_5838 call made during super construction
        // skips the parts.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].method_5838(id + i + 1);
            }
            // publishPartIds writes to field_6011, so it is skipped while that is still unset
            // during construction.
            if (field_6011 != null) {
                publishPartIds();
            }
        }
    }

    private record ServerMove(UUID driver, class_243 to, long waitUntil) {}

    @Override
    protected LoaderPart<?>[] loaderParts() {
        // The backing array itself, not a copy.
        return parts;
    }

    public List<MountPart> interactionParts() {
        // An unmodifiable list over the current parts.
        return List.of(parts);
    }

    /** Moves each part to its offset from the body, scaled and rotated by the body's yaw. */
    private void moveParts() {
        if (parts.length == 0) {
            return;
        }
        double scale = sizeScale();
        for (MountPart part : parts) {
            // The offset is scaled before it is rotated, so the rotation turns the scaled vector
            // about the body's origin.
            Vec3 offset = part.spec().offset().scale(scale).rotateYaw(field_6283);
            part.follow(new class_243(method_23317() + offset.x(), method_23318() + offset.y(),
                    method_23321() + offset.z()), (float) scale);
        }
    }

    public MountType mountType() {
        return type;
    }

    public Optional<MountDefinition> definition() {
        // Revisions are tracked per side, so a reload of client or server data makes the next read
        // rebind.
        if (dataRevision != MountData.revision(method_73183().method_8608())) {
            refreshDefinition();
        }
        return Optional.ofNullable(definition);
    }

    private void refreshDefinition() {
        boolean clientSide = method_73183().method_8608();
        dataRevision = MountData.revision(clientSide);
        MountData.Snapshot data = MountData.get(clientSide);
        MountDefinition next = data.mount(type.id()).orElse(null);
        if (next == null) {
            // Warns only on the server, only while no definition has ever been bound, and only
            // when the snapshot holds some mounts. This keeps the warning quiet while data is
            // still empty. On any missing definition the previous definition, seats and brain are
            // kept as they were.
            if (definition == null && !clientSide && data != null && !data.mounts().isEmpty()) {
                Fantasy.LOGGER.warn("No mount definition for {}; it behaves like a plain animal until one is loaded", type.id());
            }
            return;
        }
        definition = next;
        SeatLayout layout = data.seatLayout(next.seatLayout()).orElse(null);
        if (layout != null) {
            if (seats == null) {
                // The first known layout creates the controller; later layouts go through relayout
                // only when they differ.
                seats = new SeatController(layout);
            } else if (!seats.layout().equals(layout)) {
                // Relayout keeps the riders that still fit; the evicted ones are dismounted.
                List<UUID> evicted = seats.relayout(layout, riderTraits());
                for (UUID rider : evicted) {
                    // Copied because dismounting changes the passenger list being walked. Every
                    // passenger with an evicted UUID is dismounted.
                    for (class_1297 passenger : List.copyOf(method_5685())) {
                        if (passenger.method_5667().equals(rider)) {
                            passenger.method_5848();
                        }
                    }
                }
            }
        }
        // Dropping the cached spec makes movementSpec() fall back to the new definition's
        // movement.
        movementSpec = null;
        training.bind(next);
        inventory.resize(next.equipment().chestRows(), next.equipment().saddlebags());
        // The wild brain is rebuilt only when the wild spec changed.
        if (!clientSide) {
            // The spec is compared by identity, so a reload that yields an equal but new spec
            // object still rebuilds the brain. The old brain is interrupted with its context
            // before being replaced.
            if (wildBrain == null || wildBrain.spec() != next.wild()) {
                if (wildBrain != null && wildContext != null) {
                    wildBrain.interrupt(wildContext);
                }
                wildBrain = new WildBrain(next.wild());
                // True when any wild behavior has the kind fantasy hoard.
                this.wildHoards = next.wild().behaviors().stream()
                        .anyMatch(entry -> entry.kind().equals(Id.fantasy("hoard")));
            }
            // Goals are registered again on every server-side refresh, not only when the brain is
            // rebuilt.
            registerMountGoals(next);
        }
    }

    private SeatController.RiderTraits riderTraits() {
        return new SeatController.RiderTraits() {
            // A rider who is no longer a passenger counts as neither a player nor a driver.
            @Override public boolean isPlayer(UUID rider) {
                return passengerByUuid(rider).map(p -> p instanceof class_1657).orElse(false);
            }
            @Override public boolean mayDrive(UUID rider) {
                // Only player passengers may drive; any other passenger gets false.
                return passengerByUuid(rider)
                        .filter(class_1657.class::isInstance).map(class_1657.class::cast)
                        .map(FantasyBeast.this::mayDrive).orElse(false);
            }
        };
    }

    public boolean hasAbility(Id id) {
        return abilities.has(id);
    }

    public AbilityController abilities() {
        return abilities;
    }

    public MountTraining training() {
        return training;
    }

    public MovementSpec movementSpec() {
        // Order of preference is the cached spec, then the definition's spec, then WALKER when no
        // definition is bound.
        return movementSpec != null ? movementSpec
                : (definition != null ? definition.movement() : MovementSpec.WALKER);
    }

    public double abilityPower() {
        return abilityPower;
    }

}
