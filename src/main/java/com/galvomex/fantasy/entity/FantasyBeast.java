/*
 * Implements a ridable creature whose content (seats, movement, taming, stats, looks, abilities,
 * wild behaviour) comes from a MountDefinition looked up by data revision, while this class
 * sequences many collaborators around the engine's entity hooks. Each server tick runs
 * housekeeping on a one-second stagger keyed by entity id, then builds rider, wild or AI input,
 * steps movement, abilities, carrying, light, taming and the server's movement judgement, and
 * finally publishes state into synced tracker values that the client decodes lazily into caches.
 * Boarding, seat choice and driving rights go through the seat controller, trust list, quest gates
 * and seat reservations, while pending corrections and driver handovers filter incoming vehicle
 * moves. State is saved under a child compound with unknown keys, stats and unreadable items
 * carried through, renamed ids migrated, and older formats converted on the first server tick
 * after loading.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.CompoundLegacyTag;
import com.galvomex.fantasy.compat.Drops;
import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.EntityIO;
import com.galvomex.fantasy.compat.Leads;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.Riders;
import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.compat.SavedItems;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.AbilityKey;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.ability.AbilitySyncText;
import com.galvomex.fantasy.core.ability.BuiltinAbilities;
import com.galvomex.fantasy.core.ability.MountStrike;
import com.galvomex.fantasy.core.cargo.ArmorMaterial;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.catalog.InteractionParts;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.legacy.LegacyMountReader;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.AiPace;
import com.galvomex.fantasy.core.move.ClimbStyle;
import com.galvomex.fantasy.core.move.ControlStyle;
import com.galvomex.fantasy.core.move.CrawlIntent;
import com.galvomex.fantasy.core.move.CrawlPose;
import com.galvomex.fantasy.core.move.Environment;
import com.galvomex.fantasy.core.move.FlightMode;
import com.galvomex.fantasy.core.move.GroundModel;
import com.galvomex.fantasy.core.move.LavaMode;
import com.galvomex.fantasy.core.move.MovementController;
import com.galvomex.fantasy.core.move.MovementLimits;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.MovementWindow;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.move.SwimMode;
import com.galvomex.fantasy.core.move.TakeoffDetector;
import com.galvomex.fantasy.core.port.DamageKind;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.galvomex.fantasy.core.progression.Loadout;
import com.galvomex.fantasy.core.progression.SkillAllocation;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestGate;
import com.galvomex.fantasy.core.revival.ReviveHold;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.core.seat.DismountPlanner;
import com.galvomex.fantasy.core.seat.DrivePermission;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.seat.SeatMath;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.core.stats.Breeding;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.stats.StatRoller;
import com.galvomex.fantasy.core.taming.ChallengeProgress;
import com.galvomex.fantasy.core.taming.ChallengeSpec;
import com.galvomex.fantasy.core.taming.FeedOutcome;
import com.galvomex.fantasy.core.taming.FeedState;
import com.galvomex.fantasy.core.taming.Feeding;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.taming.FoodEffect;
import com.galvomex.fantasy.core.taming.GiftOffer;
import com.galvomex.fantasy.core.taming.ItemTamingSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.taming.TemperTaming;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.core.taming.UnderwaterRideTaming;
import com.galvomex.fantasy.core.variant.Color;
import com.galvomex.fantasy.core.variant.Escort;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.Variant;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.core.whistle.StayPoint;
import com.galvomex.fantasy.core.wild.WildBrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildState;
import com.galvomex.fantasy.core.wild.WildView;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.Discovery;
import com.galvomex.fantasy.item.BondExperienceItem;
import com.galvomex.fantasy.item.MountWhistleItem;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.platform.entity.LoaderPart;
import com.galvomex.fantasy.quest.EarnedMounts;
import com.galvomex.fantasy.quest.LevelPlace;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.registry.ModMenus;
import com.galvomex.fantasy.revival.Revival;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;
import com.galvomex.fantasy.whistle.MountLocations;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1266;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1315;
import net.minecraft.class_1316;
import net.minecraft.class_1321;
import net.minecraft.class_1341;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1353;
import net.minecraft.class_1361;
import net.minecraft.class_1366;
import net.minecraft.class_1374;
import net.minecraft.class_1376;
import net.minecraft.class_1378;
import net.minecraft.class_1379;
import net.minecraft.class_1394;
import net.minecraft.class_1395;
import net.minecraft.class_1399;
import net.minecraft.class_1429;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2833;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3726;
import net.minecraft.class_3730;
import net.minecraft.class_4048;
import net.minecraft.class_4135;
import net.minecraft.class_4538;
import net.minecraft.class_4844;
import net.minecraft.class_5425;
import net.minecraft.class_6089;
import net.minecraft.class_6880;
import net.minecraft.class_7248;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_8103;

/** THE ANIMAL. Every moving part lives in one of the collaborators this class holds - this one
 * sequences them and answers the few questions the engine asks of a mob. */
/**
 * The generic ridable creature.
 *
 * <p>This class is the engine; a {@link MountDefinition} is the content.
 */
public class FantasyBeast extends LoaderMount
        implements class_1316 /* flying */, class_7248 /* swimming */ {
    /**
     * Caches the parse of the synced owner text. ownerUuid compares the text by reference, so each
     * new String instance from the tracker triggers one re-parse even when its contents are
     * unchanged, and text that is not a UUID caches an empty owner instead of failing again on
     * every call.
     */
    private record OwnerText(String text, Optional<UUID> uuid) {}

    /** A reserved seat; one stamped {@link Long#MIN_VALUE} never expires. */
    /** A held seat; {@code since == Long.MIN_VALUE} never expires, others after 12000 ticks. */
    /**
     * A seat held for a player; it expires 12000 ticks after {@code since}.
     */
    private record SeatReservation(String seat, long since) {
        /**
         * No start time; such a reservation never expires.
         */
        static final long UNHELD = Long.MIN_VALUE;

        // A reservation expires after 12000 ticks (~10 min); since == Long.MIN_VALUE means no
        // time was saved, and such a reservation never expires.
        boolean expired(long now) {
            // Strictly greater, so a reservation stamped at 0 still holds at exactly 12,000 and
            // expires at 12,001.
            // Strictly more than 12000 ticks. A reservation stamped at 1000 is still live at 13000
            // and expired at 13001. Aged stamps expire sooner.
            // The UNHELD test runs first, so now - since is never computed against Long.MIN_VALUE,
            // which would overflow. A reservation with since 1000 is still live at 13000 and
            // expires at 13001.
            // The sentinel check must come first: with since at Long.MIN_VALUE, now - since would
            // overflow. With since 1000, a reservation is expired at now 13001 but not at 13000.
            return since != UNHELD && now - since > SEAT_RESERVATION_TICKS;
        }
    }

    /**
     * Bit set of the FLAG_* constants, read by flag and written by setFlag. All eight bits of the
     * byte are in use, so once FLAG_ARMOR_HIDDEN is set the stored byte is negative; the masking
     * in flag still works, since -128 widened to int and masked with 128 gives 128.
     */
    private static final class_2940<Byte> DATA_FLAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /**
     * Variant id; empty until onFirstSpawn picks one from the variant set, a breed inherits one,
     * or load, hatchFrom or applyLegacy restore one, with load and hatchFrom mapping renamed ids
     * through the migrations first.
     */
    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Marking id; pickVariant, method_5613 and applyLegacy write it together with the variant, and
     * load maps renamed markings like variants.
     */
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Owner UUID as text; empty when unowned. */
    /** Owner UUID, synced as a string. */
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Ordinal of the current {@link MovementMode}. */
    private static final class_2940<Byte> DATA_MODE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Flight stamina, read by the client. */
    private static final class_2940<Float> DATA_STAMINA =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    /** Encoded seat assignments, decoded on the client by SeatSync. */
    private static final class_2940<String> DATA_SEATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Encoded ability state. publishAbilities stamps it with a rising sequence and the level time,
     * and on the client a change only flags abilitySyncPending so catchUpAbilities decodes it
     * once, however many changes arrive in a tick.
     */
    private static final class_2940<String> DATA_ABILITIES =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Comma-separated ids of the interaction parts in part order, for example "201,202" for a body
     * with id 200 and two parts; only the server writes it.
     */
    private static final class_2940<String> DATA_PART_IDS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Emitted light level. */
    private static final class_2940<Byte> DATA_LIGHT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Armour tint, {@code -1} by default. */
    private static final class_2940<Integer> DATA_ARMOR_TINT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /** Trusted player ids, synced to the client as text. */
    private static final class_2940<String> DATA_TRUSTED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Synced ordinal of the surface a crawling mount is on. */
    private static final class_2940<Byte> DATA_SURFACE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Saddlebag fittings, decoded by {@link Saddlebags}. */
    private static final class_2940<Byte> DATA_SADDLEBAGS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /** Progression XP, synced with the skills. */
    private static final class_2940<Integer> DATA_XP =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /** Progression skills as text. */
    private static final class_2940<String> DATA_SKILLS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /** Serialised {@link RolledStats}, see {@link #encodeStats}. */
    private static final class_2940<String> DATA_BASE_STATS =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Packed wild-behaviour state from WildBrain.encodedState, or 0 when there is no brain;
     * syncState writes it only when it changes, and tickClientWild treats a zero low byte as
     * nothing running.
     */
    private static final class_2940<Integer> DATA_WILD =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /**
     * Season id, or empty for none; hatchFrom, load and ghostLooks pass stored text through
     * cleanSeason before writing it here.
     */
    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Ordinal of the ArmorMaterial, written by onEquipmentChanged and decoded again by
     * ArmorMaterial.byId in armorMaterial.
     */
    private static final class_2940<Byte> DATA_ARMOR_MATERIAL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13319);
    /**
     * Network id of what the carry logic holds, -1 when nothing; clientTick calls
     * MountCarry.noteCarrying while it is 0 or more.
     */
    private static final class_2940<Integer> DATA_CARRIED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /** Encoded gift offer for client rendering/prompting. */
    private static final class_2940<String> DATA_GIFT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    /**
     * Downed share; the default -1 means not downed, and downed() treats any value from 0 upward
     * as downed, so a share of exactly 0 still counts as down.
     */
    private static final class_2940<Float> DATA_DOWNED =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    /**
     * Level time the downed state lasts until; setDownedState writes it together with the share,
     * and clearing uses 0.
     */
    private static final class_2940<Long> DATA_DOWNED_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    /**
     * Revive progress for clients; returnFromSpirit resets it to 0 together with the reviver.
     */
    private static final class_2940<Float> DATA_REVIVE =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13320);
    /**
     * Entity id of the reviving player, -1 for none, as returnFromSpirit sets it.
     */
    private static final class_2940<Integer> DATA_REVIVER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13327);
    /**
     * Level time written by returnFromSpirit when the beast comes back.
     */
    private static final class_2940<Long> DATA_RETURNED_AT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);
    /**
     * Level time written by setSickUntil.
     */
    private static final class_2940<Long> DATA_SICK_UNTIL =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_39965);

    /**
     * Masks within DATA_FLAGS, one power of two per boolean from 1 to 128, so setFlag can turn one
     * on or off without disturbing the others.
     */
    private static final int FLAG_TAME = 1;
    private static final int FLAG_SADDLED = 1 << 1;
    private static final int FLAG_CHEST = 1 << 2;
    private static final int FLAG_BRED = 1 << 3;
    private static final int FLAG_STANDING = 1 << 4;
    private static final int FLAG_ARMORED = 1 << 5;
    private static final int FLAG_SHINY = 1 << 6;
    private static final int FLAG_ARMOR_HIDDEN = 1 << 7;

    /** Client hook for the motion a seat carries; {@link SeatMotion#NONE} until the client replaces it. */
    /** Seat sway hook; carries nothing unless replaced. */
    public static volatile BiFunction<FantasyBeast, Seat, SeatMotion> clientSeatCarry = (beast, seat) -> SeatMotion.NONE;

    /** Client hook for whether a beast is seen glowing; {@code false} until the client replaces it. */
    /** Client-side hook that can make a beast glow for the local player. */
    public static volatile Predicate<FantasyBeast> clientGlowingVision = beast -> false;

    private static final String SAVE_KEY = "FantasyMount";

    /**
     * Each violation adds 2 and each clean window takes 1 away, so a player driver is put off once
     * the score passes 20 while the mount is grounded; eleven violations in a row reach 22. The
     * score is zeroed on every tick without a player driver.
     */
    private static final int MAX_MOVEMENT_VIOLATIONS = 20;
    /**
     * After an airborne violation flight stays locked for 60 ticks from now; Math.max keeps a
     * later lock that is already in force.
     */
    private static final long VIOLATION_FLIGHT_LOCK_TICKS = 60L;

    /**
     * Key under which a legacy compound that has not been applied yet is written back, so a save
     * made before the first server tick still carries it into the next load.
     */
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
    // Upgrade steps for the mount's own save data.
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS = new SaveVersion.Steps<class_2487>(SAVE_SCHEMA).step(tag -> tag);

    /**
     * JSON names of every StatKey; entries under a Stats compound with any other name are kept
     * aside by Preserved.unknown and written back on save.
     */
    static final Set<String> STAT_KEYS =
            Arrays.stream(StatKey.values()).map(StatKey::jsonName).collect(Collectors.toUnmodifiableSet());

    /**
     * Overflow goes only to an owner within this distance; settleOverflow compares squared
     * distances, so the limit there is 256.
     */
    private static final double OVERFLOW_HANDOVER_RANGE = 16.0D;

    /** Walk speed while wild. */
    static final double WILD_WALK_SPEED = 0.9D;

    /** Cargo container for worn saddlebags. */
    private static final String CARGO_SADDLEBAGS = "saddlebags";

    /**
     * Fixed at construction; supplies the id for data lookups, the navigation kind, spawn category
     * and placement used throughout.
     */
    private final MountType type;
    /**
     * Adapter that exposes this entity to the core logic; the same object is passed as several
     * ports at once to AbilityContext, WildContext and WildView, and serves effectSink and
     * worldQuery.
     */
    private final MountPorts ports = new MountPorts(this);
    /**
     * Carry logic, ticked on the server each tick and released when the beast dies.
     */
    private final MountCarry carry = new MountCarry(this);
    /** What the driver's keys are doing right now. */
    /** Rider key state. */
    private final MountControls controls = new MountControls();
    /**
     * Fed the takeoff setting, current mode, jump state and first ability key each server tick
     * while a player drives, and reports when that adds up to a takeoff request.
     */
    private final TakeoffDetector takeoff = new TakeoffDetector();
    /** Chest and saddlebags. */
    private final MountInventory inventory = new MountInventory(this);
    /** See {@link FollowState}. */
    private final FollowState follow = new FollowState();
    /**
     * Whistle stay behaviour; checked once a second in serverTick and let go when the last
     * passenger leaves.
     */
    private final WhistleStay stay = new WhistleStay(this);
    /** Skills, season and XP. */
    /** Skill allocation and mount level. */
    /** Training and bonding item handling. */
    /** See {@link MountTraining}. */
    private final MountTraining training = new MountTraining(this);
    /**
     * Extra ports handed to the wild brain's context and to client wild views, beside the main
     * ports.
     */
    private final WildPorts wildPorts = new WildPorts(this);

    /** The definition in force; may be null. */
    private MountDefinition definition;
    /**
     * MountData revision the definition was last fetched for; definition() refreshes whenever the
     * current revision differs, which is how reloaded data reaches live beasts.
     */
    private int dataRevision = -1;

    /** Seat controller built from the definition's layout; null until a layout is known. */
    private SeatController seats;

    /**
     * Replaced by installLoadout whenever the movement spec changes; ticking, velocity, stalls and
     * surface galloping all go through it.
     */
    private MovementController movement;
    /** Cached movement spec; when null the definition's spec is used. */
    private MovementSpec movementSpec;

    /** Set from the installed {@link Loadout}. */
    /** Scale on ability damage. */
    private double abilityPower = 1.0;

    /**
     * The RolledStats object last encoded into DATA_BASE_STATS; syncState compares by reference,
     * so only assigning a new stats object triggers a re-encode.
     */
    private RolledStats publishedStats;
    /** Client-side read of the synced baseline stats. */
    /** Decoded lazily, on the client only - see {@link #baseStats()}. */
    private RolledStats syncedBaseStats = RolledStats.EMPTY;
    /** The {@link #DATA_BASE_STATS} string the baseline was last parsed from. */
    private String syncedBaseStatsText = "";

    /**
     * Mode, stamina and surface. On the server movement.tick advances it; on the client clientTick
     * overwrites mode and stamina from the synced values each tick.
     */
    private final MovementState movementState = new MovementState(0.0D);
    /** Active abilities. */
    private AbilityController abilities = new AbilityController(List.of());

    /** Surface-crawling logic; null for mounts that don't crawl. */
    private SurfaceCrawler crawler;
    /** Pose state of a crawling mount. */
    private final CrawlPose crawlPose = new CrawlPose();
    /** {@link Long#MIN_VALUE} before the first surface tick. */
    /** Game time of the last surface attach, so followSurface doesn't attach twice in one tick. */
    private long surfaceTick = Long.MIN_VALUE;
    /** Position at the previous followSurface call. */
    private class_243 lastCrawlPos;
    /** Distance crawled since the last step sound. */
    private double crawlStepDistance;
    /** Facing kept while on a wall. */
    private Vec3 wallFacing = Vec3.ZERO;
    /** The surface {@link #wallFacing} was computed for. */
    private Surface wallFacingOn = Surface.FLOOR;

    /** 0..maxTemper progress for ride-taming. */
    // Taming helpers
    private int temper;
    /** Players other than the owner who may manage this mount. */
    private final TrustList trusted = new TrustList();
    /** Progress per rider toward the ride-underwater taming challenge. */
    /** Per-rider challenge-taming progress (rider uuid → progress), so one player's
     *  progress doesn't credit another. At most 16 riders are kept per beast. */
    // Challenge-tame progress per player; entries under ANYONE are not saved per player.
    // Challenge progress, kept per tamer.
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    /** Nil UUID standing for any player. */
    private static final UUID ANYONE = new UUID(0L, 0L);
    /**
     * Cap on per-player challenge entries; setChallenge evicts the oldest insertion first once the
     * map grows past 16, and load reads at most 16.
     */
    private static final int MAX_TAMERS = 16;
    /** See {@link FoalKeepers}. */
    private final FoalKeepers foalKeepers = new FoalKeepers();

    /** Cached hands-off wild input, refreshed only when yaw or descend change. */
    private RiderInput wildInput;
    /**
     * Wild behaviour brain; rebuilt on the server in refreshDefinition only when the definition's
     * wild spec object changes.
     */
    private WildBrain wildBrain;
    /**
     * Built lazily by wildContext and then kept; it shares abilityRng with the ability context.
     */
    private WildContext wildContext;
    /** Input used while a wild beast is being steered. */
    private RiderInput wildSteer;
    /**
     * Whether the current wild steering also asks to take off; serverTick adds it to the takeoff
     * request while steering is live.
     */
    private boolean wildTakeOff;
    /**
     * Level time of the last setWildSteering; steeringWild honours wildSteer only on that tick and
     * the next.
     */
    private long wildSteerTick = Long.MIN_VALUE;
    /**
     * Highest light asked for by wild behaviours since the last server tick; serverTick moves it
     * into requestedLight and zeroes it.
     */
    private int wildLight;
    /** Item carried while wild; dropped once owned. */
    private class_1799 carried = class_1799.field_8037;
    /** Home of a wild beast; cleared once owned. */
    // Wild helpers
    private class_243 wildHome;
    /**
     * Web positions, each with a stored time.
     */
    private final Map<class_2338, Long> webs = new LinkedHashMap<>();
    /**
     * Upper bound on remembered webs; rememberWeb uses the smaller of this and the configured
     * per-spider maximum, and load reads at most this many.
     */
    static final int MAX_WEBS = 64;
    /**
     * Set when the wild spec has a behaviour of kind fantasy:hoard; such an untamed beast then
     * records the first place it stands on the ground as its home.
     */
    private boolean wildHoards;
    /** Cached AI ride intent, computed once per tick. */
    private RiderInput aiInput;
    /**
     * Level time aiInput was computed for, so aiRideInput recomputes at most once per tick however
     * often it is asked.
     */
    private long aiInputTick = Long.MIN_VALUE;
    /** Last read base movement speed and the pace factor derived from it, recomputed only
     *  when the base changes. */
    private double aiPaceBase = Double.NaN;
    /**
     * Factor from AiPace.of, multiplied into the AI speed modifier of an unridden beast on the
     * server.
     */
    private float aiPace = 1.0F;
    /**
     * Scales the move control's speed into forward input: a speed of 1.0 gives 0.7, 2.0 gives 1.4
     * and is clamped to 1.0, and 0.1 gives 0.07 and is raised to 0.2.
     */
    static final double AI_CRUISE = 0.7;
    /**
     * Cached glide input of an untamed airborne beast that is not a flyer; rebuilt only when the
     * yaw changes.
     */
    private RiderInput wildGlide;
    /**
     * Wild state without its hidden bit as last seen on the client; a change restarts the phase
     * clock.
     */
    private int clientWildPacked;
    /**
     * Client tick count at which the current wild phase began; wildPhaseSeconds and the
     * behaviour's client tick count from it.
     */
    private int clientWildPhaseStart;
    /**
     * Names of wild behaviours whose client drawing already failed, so each failure is logged once
     * per beast.
     */
    private final Set<String> clientWildFailures = new HashSet<>();
    // Derived tint cache
    private MountDefinition tintDefinition;
    /**
     * Variant the tint cache was computed for; tintLook beside it is compared by reference.
     */
    private String tintVariant;
    private Look tintLook;

    /**
     * Cached result of particleTint, valid for tintDefinition, tintVariant and tintLook.
     */
    private OptionalInt tint = OptionalInt.empty();
    /**
     * Created on first use in lookEffects, so beasts that never draw a look never allocate one.
     */
    private LookEffects lookEffects;

    /**
     * Set by showSeason on the client and never cleared, so a previewed beast keeps showing
     * seasonal looks whatever the client setting says.
     */
    private boolean previewLooks;

    // Set when this beast was brought along by another spawn; it then brings no companions.
    private boolean wildBorn;
    /**
     * Set by broughtByAnother; method_5943 then skips bringing companions, so a companion brings
     * none of its own.
     */
    private boolean brought;
    /**
     * Lure bowl this beast is heading for, until {@code lureUntil}.
     */
    private class_2338 lureBowl;
    /**
     * Level time after which lureBowl(now) forgets the bowl.
     */
    private long lureUntil;
    /**
     * Whether this beast has come as near to its lure bowl as it can.
     */
    private boolean atLure;
    //  stats
    private RolledStats rolledStats = RolledStats.EMPTY;
    /**
     * Stats written to the save.
     */
    private RolledStats keptStats = RolledStats.EMPTY;
    /**
     * Stat entries whose names are not in STAT_KEYS, kept from the last load or hatch and written
     * back into Stats on save.
     */
    private class_2487 preservedStats = new class_2487();
    /**
     * False until stats are rolled, hatched, bred or loaded as rolled; serverTick rolls once a
     * definition exists, and fitStatsToDefinition does nothing while it is false.
     */
    private boolean statsRolled;
    /**
     * Charged jump power from method_6154; executed on the next grounded ride tick and then
     * zeroed.
     */
    private float playerJumpPendingScale;
    /**
     * Once a charged jump starts, a standing mount may slide under rider input; method_49482
     * otherwise holds a standing, grounded mount still.
     */
    private boolean allowStandSliding;
    /**
     * Counts ridden steps; reset when forward input stops, and gallop sounds replace steps from
     * the sixth count on, every third.
     */
    private int gallopSoundCounter;
    /**
     * Ticks left standing; method_6007 clears the standing flag on the server when it reaches 0.
     */
    private int standCounter;
    /** Where the player clicked, body-local, used to pick a seat near that point. */
    private class_243 pendingSeatHit;
    /**
     * Player whose click set pendingSeatHit; the hit is used only when that same player is the one
     * boarding.
     */
    private UUID pendingSeatRider;
    /**
     * Seat revision last encoded; -1 makes the first syncState with seats encode them.
     */
    private int lastSyncedSeatRevision = -1;
    /** Seat-switch requests handled. */
    private int seatAnswers;
    /**
     * Seat answer count last encoded, compared with seatAnswers in syncState.
     */
    private int lastSyncedSeatAnswers = -1;
    /**
     * Server-side movement judgement. A violation sends the mount back to the start of the
     * judged window; repeated violations drop the driver from the saddle.
     */
    private final MovementWindow checkWindow = new MovementWindow();
    /** {@link System#nanoTime()} at class load, the origin for elapsed-time readings. */
    private static final long CLOCK_START = System.nanoTime();
    /**
     * Running violation score; see MAX_MOVEMENT_VIOLATIONS for how it rises and falls.
     */
    private int movementViolations;
    /** How many times the mount has been sent back after a movement violation. */
    private int movementCorrections;
    /** The highest upward velocity the server itself applied while a player drove. */
    private double serverLift;
    /** A correction the server sent to the driver and still waits to see confirmed. */
    private ServerMove unconfirmedMove;
    /**
     * Player driver seen on the previous server tick, or null.
     */
    private UUID driverSeen;
    /**
     * Driver before the last change, who gets a handover period in handingOverFrom.
     */
    private UUID formerDriver;
    /**
     * Level time of the last driver change.
     */
    private long handedOverAt;
    /**
     * Per-rider cap on action packets within one level tick.
     */
    private static final int MAX_ACTIONS_PER_TICK = 4;
    /**
     * The owner must stand within this many blocks; receiveTrust compares squared distance, so 64.
     */
    private static final double TRUST_REACH = 8.0;
    /**
     * Ability revision last published; Integer.MIN_VALUE never matches a real revision, so setting
     * it forces the next publishAbilities to send.
     */
    private int lastAbilityRevision = Integer.MIN_VALUE;
    /**
     * Rising sequence number written into each ability sync text.
     */
    private int abilitySyncSequence;
    /**
     * Level time of the last ability publish.
     */
    private long abilitySyncStampedAt;
    /**
     * syncState calls counted since the last publish; method_5837 compares it with the elapsed
     * level time to spot a stamp that is out of date.
     */
    private long abilitySyncTicks;
    /**
     * Client flag that the synced ability text changed and has not been decoded yet; starts true
     * so the first clientTick with a definition decodes.
     */
    private boolean abilitySyncPending = true;

    /**
     * Client cache of the decoded seat data; nulled when DATA_SEATS changes and decoded again on
     * the next seatOf.
     */
    private int[] syncedSeats;
    /** Seat answer count being waited for; {@link Integer#MIN_VALUE} when none is. */
    private int seatAnswersAwaited = Integer.MIN_VALUE;
    /**
     * field_6012 when the client began awaiting a seat answer; after more than 60 ticks clientTick
     * drops the wait.
     */
    private int seatRequestTick;
    private static final int NO_SEAT_REQUEST = Integer.MIN_VALUE;
    /**
     * Rebuilt only when the movement mode differs from the cached context's mode.
     */
    private AbilityContext cachedContext;
    /**
     * Seeded once from the entity's random source; shared by the ability context, the wild context
     * and client wild views.
     */
    private Rng abilityRng;
    /** Actions accepted this tick, per rider. */
    private long actionTick;
    /**
     * Action counts per rider for the tick held in actionTick; cleared when the tick changes.
     */
    private final Map<UUID, Integer> actionsThisTick = new HashMap<>();
    /** Profile requests accepted this tick. */
    private long profileTick;
    /**
     * Profile requests accepted within profileTick, counted across all players together.
     */
    private int profileRequestsThisTick;

    /**
     * Rider blow with a wind-up: strike starts it, landStrike lands it, and its allowance widens
     * the movement window while it runs.
     */
    private final MountStrike riderStrike = new MountStrike();
    /** Ticks left of the strike animation. */
    private int strikeAnimationTicks;
    /**
     * Entity event for a rider blow; method_5711 records the tick and draws the shockwave.
     */
    static final byte STRIKE_EVENT = 101;
    /**
     * Entity event for an air-jump trail; only clients that don't move the mount themselves draw
     * it, since the moving side already has.
     */
    static final byte AIR_JUMP_EVENT = 102;
    /** The tick the rider last struck on. */
    private int clientStrikeTick = -1_073_741_824;
    /** Set while the mount lands its own rider strike. */
    private boolean ownStrike;

    /** Rider key -> seat at release. */
    /** The seat each rider last left, used once to find the dismount spot. */
    private final Map<UUID, Seat> releasedSeats = new HashMap<>();

    /** Tracks how far riders are lowered under low ceilings. */
    private final RiderHeadroom headroom = new RiderHeadroom();
    //  Seat bookkeeping
    /**
     * Riders who left this tick, by seat index, so a save still records them.
     */
    private final Map<Integer, UUID> leftThisTick = new HashMap<>();
    /**
     * Seat held per player; insertion order is kept on save, and load reads back at most 8.
     */
    private final Map<UUID, SeatReservation> seatReservations = new LinkedHashMap<>();
    /**
     * 240 × 50 = 12000 ticks.
     */
    private static final long SEAT_RESERVATION_TICKS = 240L * 50L;
    /**
     * Horizontal reach for reclaiming a reserved seat; compared squared, so 256.
     */
    private static final double SEAT_RESERVATION_REACH = 16.0D;
    /**
     * Set only while restoreReservedSeat boards the player, so method_5627 puts them in
     * reservedSeatIndex if it is still free and usable.
     */
    private UUID reservedSeatRider;
    private int reservedSeatIndex;
    /**
     * Set when the movement controller reports a stall and kept until the mount is grounded in a
     * non-airborne mode; while set, fall damage may apply and the own-jump allowance in fall
     * damage drops to 0.
     */
    private boolean stalled;
    /** Game time at which the flight combat lockout ends. */
    private long flightLockedUntil;
    /**
     * Ground state of the previous server tick, so abilities.onLand fires only on the tick of
     * touching down.
     */
    private boolean wasOnGround = true;
    /**
     * Where this mount placed its light block, or null.
     */
    private class_2338 lightPos;
    /**
     * A light block that could not be removed because its chunk was unloaded; updateLight retries
     * it each tick in the same dimension.
     */
    private class_2338 staleLightPos;
    /**
     * Dimension of staleLightPos; the stale position is forgotten once the mount ticks in another
     * dimension.
     */
    private String staleLightDim;
    /**
     * Distance passed to method_19771 when deciding whether the placed light is still near enough
     * to the eye block to keep.
     */
    private static final double LIGHT_FOLLOW_DISTANCE = 2.0;
    /**
     * Highest light requested this tick; serverTick seeds it from wildLight and setEmittedLight
     * raises it.
     */
    private int requestedLight;
    /**
     * Save keys this build does not know, kept from load and written first on save.
     */
    private class_2487 preservedKeys = new class_2487();
    /**
     * Legacy data read at load, applied on the first server tick and then cleared.
     */
    private LegacyMountData pendingLegacy;
    /**
     * Copy of the raw legacy compound, written back under PENDING_LEGACY_KEY until it is applied.
     */
    private class_2487 pendingLegacyTag;
    /**
     * One part per interaction part of the type, with ids following the body's.
     */
    private final MountPart[] parts;
    /**
     * Cached parse of the owner text; see OwnerText.
     */
    private OwnerText ownerText;

    public FantasyBeast(class_1299<? extends FantasyBeast> entityType, class_1937 level, MountType type) {
        super(entityType, level);
        this.type = type;
        // Parts are built from the type before ids are assigned, so method_5838 below can number
        // them.
        parts = InteractionParts.of(type).stream().map(part -> new MountPart(this, part)).toArray(MountPart[]::new);
        // Only bodies with parts reserve ids; the body takes the reserved value plus one and
        // method_5838 then numbers each part after it.
        if (parts.length > 0) {
            // The body and its parts take consecutive ids from a reserved block.
            method_5838(reserveEntityIds(parts.length + 1) + 1);
        }
        // Navigation comes from the type's navigation kind and is assigned before
        // refreshDefinition, which on the server calls method_6354 on it while registering goals.
        this.field_6189 = MountNavigation.create(this, level, type.navigation());
        // Fetches the definition at once so seats, inventory size, the wild brain and goals exist
        // from the start; when the data has no entry for this type they stay unset until a later
        // refresh finds one.
        refreshDefinition();
        // Published last, once the tracker values exist.
        publishPartIds();
    }

    /** Publishes the part ids from the server so clients can give their part copies the same ids. */
    private void publishPartIds() {
        // Only the server publishes; clients take the ids from the synced text in method_5674.
        if (parts.length == 0 || method_73183().method_8608()) {
            return;
        }
        // Builds the list in part order with commas only between ids, e.g. "101,102,103".
        StringBuilder ids = new StringBuilder();
        for (MountPart part : parts) {
            ids.append(ids.isEmpty() ? "" : ",").append(part.method_5628());
        }
        field_6011.method_12778(DATA_PART_IDS, ids.toString());
    }

    /**
     * Runs when a synced value changes; each branch invalidates a client cache or wakes the
     * collaborator that mirrors that value.
     */
    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (DATA_ABILITIES.equals(key)) {
            // Decoding is left to catchUpAbilities so several changes within one tick are decoded
            // once.
            abilitySyncPending = true;
        }
        if (DATA_SEATS.equals(key)) {
            // Drops the decoded seat cache and ends the wait for a seat answer once the synced
            // answer count reaches the awaited one; the difference test keeps working if the
            // counter wraps, so with 5 awaited the wait ends at 5 or 6 but not at 4.
            syncedSeats = null;
            if (seatAnswersAwaited != Integer.MIN_VALUE
                    && SeatSync.answers(field_6011.method_12789(DATA_SEATS)) - seatAnswersAwaited >= 0) {
                seatAnswersAwaited = Integer.MIN_VALUE;
            }
        }
        // training is null-checked because this hook can run before the field initialisers have
        // assigned it.
        if (DATA_SEASON.equals(key) && method_73183().method_8608() && training != null) {
            training.refresh();
        }
        if (DATA_TRUSTED.equals(key) && method_73183().method_8608()) {
            // Client only: replaces the trusted ids while keeping names already learned through
            // learnTrustedNames.
            trusted.decodeKeepingNames(field_6011.method_12789(DATA_TRUSTED));
        }
        if ((DATA_XP.equals(key) || DATA_SKILLS.equals(key)) && method_73183().method_8608() && training != null) {
            // Either progression value arriving tells training to take up the synced state.
            training.markSynced();
        }
        if (DATA_PART_IDS.equals(key) && method_73183().method_8608() && parts != null) {
            // Assigns synced ids to parts in order; surplus ids or parts are ignored, and parts is
            // null-checked for calls made before the constructor assigns it.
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
        // Each part's id follows the body's: body 200 gives parts 201, 202 and so on, the same
        // numbering the client rebuilds from DATA_PART_IDS.
        super.method_5838(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].method_5838(id + i + 1);
            }
            // Publishing needs the tracker, so it is skipped when this runs before the tracker
            // exists.
            if (field_6011 != null) {
                publishPartIds();
            }
        }
    }

    /**
     * The destination the server just asserted for the driver; other moves from that driver
     * are refused until it is confirmed or 60 ticks have passed.
     */
    private record ServerMove(UUID driver, class_243 to, long waitUntil) {}

    @Override
    protected LoaderPart<?>[] loaderParts() {
        return parts;
    }

    public List<MountPart> interactionParts() {
        // An unmodifiable list copied from the array.
        return List.of(parts);
    }

    /** Moves each part to its offset from the body, scaled and rotated by the body's yaw. */
    private void moveParts() {
        // Nothing to do for a type without interaction parts.
        if (parts.length == 0) {
            return;
        }
        // Offsets scale with age and size: an offset of (0, 1, 2) on a beast at scale 0.5 becomes
        // (0, 0.5, 1) before it is turned by the body yaw field_6283, and each part also receives
        // the scale for its own size.
        double scale = sizeScale();
        for (MountPart part : parts) {
            Vec3 offset = part.spec().offset().scale(scale).rotateYaw(field_6283);
            part.follow(new class_243(method_23317() + offset.x(), method_23318() + offset.y(),
                    method_23321() + offset.z()), (float) scale);
        }
    }

    public MountType mountType() {
        return type;
    }

    public Optional<MountDefinition> definition() {
        // Refreshes whenever the data revision has moved on, so every caller sees reloaded
        // content.
        if (dataRevision != MountData.revision(method_73183().method_8608())) {
            refreshDefinition();
        }
        return Optional.ofNullable(definition);
    }

    private void refreshDefinition() {
        // The revision is recorded before the lookup, so a type missing from the data is not
        // looked up again until the data changes.
        boolean clientSide = method_73183().method_8608();
        dataRevision = MountData.revision(clientSide);
        MountData.Snapshot data = MountData.get(clientSide);
        MountDefinition next = data.mount(type.id()).orElse(null);
        // Without an entry the old definition stays in force; the warning is logged only on the
        // server, only while no definition was ever found, and only when some mounts are loaded,
        // so an empty data set during startup stays quiet.
        if (next == null) {
            if (definition == null && !clientSide && data != null && !data.mounts().isEmpty()) {
                Fantasy.LOGGER.warn("No mount definition for {}; it behaves like a plain animal until one is loaded", type.id());
            }
            return;
        }
        definition = next;
        SeatLayout layout = data.seatLayout(next.seatLayout()).orElse(null);
        // Seats are built once and relaid when the layout changes; when the named layout is
        // missing the existing controller is kept unchanged.
        if (layout != null) {
            if (seats == null) {
                seats = new SeatController(layout);
            } else if (!seats.layout().equals(layout)) {
                // Relayout keeps the riders that still fit; the evicted ones are dismounted.
                List<UUID> evicted = seats.relayout(layout, riderTraits());
                // Evicted riders are matched to passengers by UUID and dismounted; the passenger
                // list is copied because dismounting changes it.
                for (UUID rider : evicted) {
                    for (class_1297 passenger : List.copyOf(method_5685())) {
                        if (passenger.method_5667().equals(rider)) {
                            passenger.method_5848();
                        }
                    }
                }
            }
        }
        // Clearing the cached spec makes movementSpec() read the new definition until a loadout
        // installs its own.
        movementSpec = null;
        training.bind(next);
        // Chest rows and saddlebags follow the new equipment.
        inventory.resize(next.equipment().chestRows(), next.equipment().saddlebags());
        // The wild brain is rebuilt only when the wild spec changed.
        if (!clientSide) {
            // Compared by reference; when the brain is replaced, a running behaviour of the old
            // brain is interrupted first.
            if (wildBrain == null || wildBrain.spec() != next.wild()) {
                if (wildBrain != null && wildContext != null) {
                    wildBrain.interrupt(wildContext);
                }
                wildBrain = new WildBrain(next.wild());
                this.wildHoards = next.wild().behaviors().stream()
                        .anyMatch(entry -> entry.kind().equals(Id.fantasy("hoard")));
            }
            // Goals are re-registered on every server refresh; registerMountGoals clears both
            // selectors first, so they don't pile up.
            registerMountGoals(next);
        }
    }

    private SeatController.RiderTraits riderTraits() {
        // Answers seat controller questions by looking up current passengers; a UUID that is no
        // longer aboard counts as neither a player nor a driver.
        return new SeatController.RiderTraits() {
            @Override public boolean isPlayer(UUID rider) {
                return passengerByUuid(rider).map(p -> p instanceof class_1657).orElse(false);
            }
            @Override public boolean mayDrive(UUID rider) {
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
        // A loadout's spec wins, then the definition's, and with neither a plain walker.
        return movementSpec != null ? movementSpec
                : (definition != null ? definition.movement() : MovementSpec.WALKER);
    }

    public double abilityPower() {
        return abilityPower;
    }

    /**
     * Applies a loadout. When the abilities can't be applied in place, a new controller takes
     * over the old cooldowns; a changed movement spec rebuilds the movement state.
     */
    void installLoadout(Loadout loadout) {
        // When the loadout can't be applied in place, the new controller inherits normal and crew
        // cooldowns, and the sync markers are reset so the next syncState publishes it and clients
        // decode it.
        if (!abilities.applyLoadout(loadout.slots(), loadout.unlocked())) {
            Map<Id, Integer> cooldowns = abilities.saveCooldowns();
            Map<String, Integer> crew = abilities.saveCrewCooldowns();
            abilities = new AbilityController(loadout.slots(), loadout.unlocked());
            abilities.restoreCooldowns(cooldowns);
            abilities.restoreCrewCooldowns(crew);
            abilitySyncPending = true;
            lastAbilityRevision = Integer.MIN_VALUE;
        }
        MovementSpec spec = loadout.movement();
        // equals against a null cached spec is false, so the first loadout always builds the
        // controller.
        if (!spec.equals(movementSpec)) {
            // Climb, glide and swim settings of the old spec are read before it is replaced, so
            // the crawler and goals are rebuilt only when they actually changed.
            MovementSpec.Climb oldClimb = movementSpec != null ? movementSpec.climb() : null;
            boolean oldGlides = movementSpec != null && movementSpec.glidesWhenFalling();
            boolean swimModeChanged = movementSpec != null && movementSpec.swim().mode() != spec.swim().mode();
            movementSpec = spec;
            movement = new MovementController(spec);
            // Non-crawlers lose their crawler; a crawler is created when there was none or its
            // climb or glide settings differ.
            if (!spec.climb().crawlsSurfaces()) {
                crawler = null;
            } else if (crawler == null || !spec.climb().equals(oldClimb) || spec.glidesWhenFalling() != oldGlides) {
                crawler = SurfaceCrawler.of(spec);
            }
            // Without a crawler nothing can cling, so a wall or ceiling surface falls back to the
            // floor.
            if (crawler == null && movementState.surface() != Surface.FLOOR) {
                movementState.setSurface(Surface.FLOOR);
            }
            // Only when the definition doesn't roll its own step height.
            if (definition != null && definition.stats().range(StatKey.STEP_HEIGHT).isEmpty()) {
                // The spec's step height is used only when the definition rolls none of its own.
                Attr.set(this, StatKey.STEP_HEIGHT, spec.ground().stepHeight());
            }
            // A window opened under the old spec is dropped so it is not judged by the new limits.
            checkWindow.reset();
            // Goals depend on the swim mode (the float goal and the swimming wander), so they are
            // re-registered on the server when it changes.
            if (swimModeChanged && definition != null && !method_73183().method_8608()) {
                registerMountGoals(definition);
            }
        }
        // Ability power always follows the loadout; stat bonuses are applied on the server only.
        abilityPower = loadout.abilityPower();
        if (!method_73183().method_8608()) {
            Attr.applyBonuses(this, loadout.stats());
        }
    }

    void syncProgression(int xp, String skills) {
        // Writes progression XP and skills for clients; method_5674 tells training when they
        // arrive there.
        field_6011.method_12778(DATA_XP, xp);
        field_6011.method_12778(DATA_SKILLS, skills);
    }

    int syncedXp() {
        return field_6011.method_12789(DATA_XP);
    }

    String syncedSkills() {
        return field_6011.method_12789(DATA_SKILLS);
    }

    /** The server's rolled stats; on the client, decoded from the synced text when it changes. */
    public RolledStats baseStats() {
        // The server returns its own rolled stats; the client decodes the synced text only when it
        // differs from the text last parsed.
        if (!method_73183().method_8608()) {
            return rolledStats;
        }
        String text = field_6011.method_12789(DATA_BASE_STATS);
        if (!text.equals(syncedBaseStatsText)) {
            syncedBaseStatsText = text;
            syncedBaseStats = decodeStats(text);
        }
        return syncedBaseStats;
    }

    /** Encodes stats as {@code name=value} pairs joined by {@code ;}. */
    private static String encodeStats(RolledStats stats) {
        // Two stats worth 0.25 and 30 give "<name>=0.25;<name>=30.0"; values are narrowed to
        // float, so decoded stats carry float precision.
        StringBuilder text = new StringBuilder();
        for (StatKey key : stats.keys()) {
            stats.get(key)
                    .ifPresent(value -> text.append(text.isEmpty() ? "" : ";").append(key.jsonName()).append('=')
                            .append((float) value));
        }
        return text.toString();
    }

    /** Reverses {@link #encodeStats}; malformed, non-finite or unknown entries are skipped. */
    private static RolledStats decodeStats(String text) {
        // An empty text splits into one empty part with no '=' and yields empty stats; a part like
        // "=3" is skipped because the name must not be empty, and a repeated name keeps its last
        // value.
        Map<StatKey, Double> values = new LinkedHashMap<>();
        for (String part : text.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                try {
                    double value = Double.parseDouble(part.substring(equals + 1));
                    if (Double.isFinite(value)) {
                        StatKey.byJsonName(part.substring(0, equals)).ifPresent(key -> values.put(key, value));
                    }
                } catch (NumberFormatException e) {
                    // skip the malformed entry
                }
            }
        }
        return RolledStats.of(values);
    }

    public boolean isTame() {
        return flag(FLAG_TAME);
    }

    public boolean hasSaddle() {
        return flag(FLAG_SADDLED);
    }

    public boolean hasChest() {
        return flag(FLAG_CHEST);
    }

    public boolean isBred() {
        return flag(FLAG_BRED);
    }

    public boolean isShiny() {
        return flag(FLAG_SHINY);
    }

    public void setShiny(boolean shiny) {
        setFlag(FLAG_SHINY, shiny);
    }

    /** Shiny, wild-born and untamed, with a shiny form to show. */
    public boolean isWildShiny() {
        // Only a wild-born, untamed shiny whose variant set has a shiny look counts; definition()
        // is called so a reload is picked up first.
        return wildBorn && !isTame() && isShiny() && definition().isPresent()
                && shinyForm().isPresent();
    }

    public void setWildBorn(boolean wild) {
        wildBorn = wild;
    }

    /** The shiny look, when this beast is shiny and its variant set has one. */
    public Optional<Look> shinyForm() {
        // The shiny look comes from this side's variant set, so client and server read their own
        // data.
        if (!isShiny() || definition == null) {
            return Optional.empty();
        }
        return MountData.get(method_73183().method_8608()).variantSet(definition.variants())
                .flatMap(VariantSet::shiny);
    }

    /** Keeps a saved season id only if it is short and lowercase; anything else becomes empty. */
    private static String cleanSeason(String saved) {
        // "ice_2" is kept; "Ice", "ice-2" or a 33-character id become empty.
        return saved.length() <= 32 && saved.matches("[a-z0-9_]+") ? saved : "";
    }

    /** The saved season id, whether or not it names a known season. */
    public Optional<String> savedSeason() {
        String saved = field_6011.method_12789(DATA_SEASON);
        // Returns the stored id even when Season.byId would not recognise it.
        return saved.isEmpty() ? Optional.empty() : Optional.of(saved);
    }

    /** Translation key for a season's look name. */
    public static String lookNameKey(MountType type, Season season) {
        // For example "look.fantasy.<type name>.<season id>".
        return "look.fantasy." + type.name() + "." + season.id();
    }

    /** The saved season, if it names a known one. */
    public Optional<Season> season() {
        String saved = field_6011.method_12789(DATA_SEASON);
        // An unknown id yields empty, the same as no season.
        return saved.isEmpty() ? Optional.empty() : Season.byId(saved);
    }

    public void setSeason(Optional<Season> season) {
        String id = season.map(Season::id).orElse("");
        // Writes and refreshes training only on an actual change.
        if (!id.equals(field_6011.method_12789(DATA_SEASON))) {
            field_6011.method_12778(DATA_SEASON, id);
            if (training != null) {
                training.refresh();
            }
        }
    }

    /** The look for the current season, if the variant set has one. */
    public Optional<Look> seasonalLook() {
        Optional<Season> season = season();
        // No season or no definition gives no seasonal look.
        if (season.isEmpty() || definition == null) {
            return Optional.empty();
        }
        return MountData.get(method_73183().method_8608()).variantSet(definition.variants())
                .flatMap(set -> set.look(season.get()));
    }

    /** The look to draw: the seasonal one when shown, otherwise the shiny form. */
    public Optional<Look> drawnLook() {
        // A shown seasonal look wins; otherwise the shiny form, which is empty for beasts that
        // aren't shiny.
        Optional<Look> look = showsSeasonalLooks() ? seasonalLook() : Optional.empty();
        return look.isPresent() ? look : shinyForm();
    }

    /** Always on the server; on the client while previewing or when enabled in the config. */
    private boolean showsSeasonalLooks() {
        // The server always counts seasonal looks as shown, so server logic such as air-jump
        // trails sees the same look whatever a client's setting.
        return !method_73183().method_8608() || previewLooks
                || FantasyConfigs.client().get(FantasySettings.Client.SEASONAL_SHOW_LOOKS);
    }

    /** The bone prefix that matches {@link #drawnLook}, or {@code null} for the base look. */
    public String drawnLookPrefix() {
        // Mirrors drawnLook: a shown seasonal look gives the season's bone prefix, a shiny form
        // gives "shiny_".
        if (showsSeasonalLooks() && seasonalLook().isPresent()) {
            return season().map(Season::bonePrefix).orElse(null);
        }
        return shinyForm().isPresent() ? "shiny_" : null;
    }

    /** The escort seats of {@code look} to draw: those not taken by a passenger and shown in this state. */
    public List<String> shownEscorts(Look look) {
        // A look without escorts has nothing to hide.
        if (look.escorts().isEmpty()) {
            return List.of();
        }
        // Collects taken seat ids and whether any seated passenger sits in a driver seat;
        // escort.shows then decides by that and by tameness.
        Set<String> taken = new HashSet<>();
        boolean driven = false;
        for (class_1297 passenger : method_5685()) {
            Optional<Seat> seat = seatOf(passenger);
            if (seat.isPresent()) {
                taken.add(seat.get().id());
                driven |= seat.get().isDriver();
            }
        }
        List<String> shown = new ArrayList<>(look.escorts().size());
        for (Escort escort : look.escorts()) {
            if (!taken.contains(escort.seat()) && escort.shows(driven, isTame())) {
                shown.add(escort.seat());
            }
        }
        return shown;
    }

    /** The seasonal look's name when it is shown, wrapped as shiny when this beast is shiny. */
    @Override
    protected class_2561 method_23315() {
        // The season name is used only when its look is actually shown; the shiny wrapper is
        // applied whenever the flag is set, even without a shiny form.
        Optional<Season> season = showsSeasonalLooks() && seasonalLook().isPresent()
                ? season() : Optional.empty();
        class_2561 kind = season.isPresent()
                ? class_2561.method_43471(lookNameKey(mountType(), season.get()))
                : super.method_23315();
        return isShiny()
                ? class_2561.method_43469("entity.fantasy.shiny", new Object[]{kind})
                : kind;
    }

    public boolean isStanding() {
        return flag(FLAG_STANDING);
    }

    public MountCarry carry() {
        return carry;
    }

    public int carriedId() {
        return field_6011.method_12789(DATA_CARRIED);
    }

    void setCarriedId(int id) {
        field_6011.method_12778(DATA_CARRIED, id);
    }

    public int armorTint() {
        return field_6011.method_12789(DATA_ARMOR_TINT);
    }

    public ArmorMaterial armorMaterial() {
        return ArmorMaterial.byId(field_6011.method_12789(DATA_ARMOR_MATERIAL));
    }

    public boolean hasBodyArmor() {
        return flag(FLAG_ARMORED);
    }

    public boolean armorHidden() {
        return flag(FLAG_ARMOR_HIDDEN);
    }

    void setArmorHidden(boolean hidden) {
        setFlag(FLAG_ARMOR_HIDDEN, hidden);
    }

    /** Armour is worn and not hidden. */
    public boolean showsBodyArmor() {
        return hasBodyArmor() && !armorHidden();
    }

    public Saddlebags.Harness saddlebagHarness() {
        return Saddlebags.harness(field_6011.method_12789(DATA_SADDLEBAGS));
    }

    /** The fitted saddlebag containers - see {@link Saddlebags#fittedMask}. */
    public int saddlebagContainers() {
        return Saddlebags.fittedMask(field_6011.method_12789(DATA_SADDLEBAGS));
    }

    public String variantId() {
        return field_6011.method_12789(DATA_VARIANT);
    }

    public String markingId() {
        return field_6011.method_12789(DATA_MARKING);
    }

    /** Client-side preview of a season. Nothing is saved. */
    public void showSeason(Optional<Season> season) {
        // Client only; the server ignores previews, so nothing reaches the save.
        if (method_73183().method_8608()) {
            field_6011.method_12778(DATA_SEASON, season.map(Season::id).orElse(""));
            previewLooks = true; // seasonal looks show regardless of the client config
        }
    }

    /** Client-side preview of a variant and marking. */
    public void showLook(String variant, String marking) {
        // Client only; writes the local copies of variant and marking.
        if (method_73183().method_8608()) {
            field_6011.method_12778(DATA_VARIANT, variant);
            field_6011.method_12778(DATA_MARKING, marking);
        }
    }

    /** Re-parsed only when the synced text changes. */
    public Optional<UUID> ownerUuid() {
        // Reads the synced text and reuses the cached parse unless the String instance differs.
        String owner = field_6011.method_12789(DATA_OWNER);
        OwnerText seen = ownerText;
        if (seen == null || seen.text() != owner) {
            seen = new OwnerText(owner, parseOwner(owner));
            ownerText = seen;
        }
        return seen.uuid();
    }

    private static Optional<UUID> parseOwner(String owner) {
        // Empty text means unowned, and text that is not a UUID is treated as unowned rather than
        // thrown.
        if (owner.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(owner));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public boolean isOwner(class_1297 entity) {
        // Unowned beasts have no owner, so this is false for every entity.
        return ownerUuid().filter(entity.method_5667()::equals).isPresent();
    }

    public double babyScale() {
        // Half size when no definition is loaded.
        return definition == null ? 0.5 : definition.visuals().babyScale();
    }

    public double sizeScale() {
        // Age scale times method_55693: a baby with baby scale 0.5 and method_55693 of 2.0 gives
        // 1.0.
        double age = method_6109() ? babyScale() : 1.0;
        return age * method_55693();
    }

    /** Age scale: the baby scale for babies, otherwise 1. */
    @Override
    public float method_17825() {
        return method_6109() ? (float) babyScale() : 1.0F;
    }

    /** Culling margin: half the width, at least 1. */
    public double cullMargin() {
        // A width of 3 gives 1.5; anything 2 wide or narrower gives 1.
        return Math.max(1.0, method_17681() * 0.5);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // Registers every synced value with its default; -1 marks none for armour tint, carried
        // id, downed share and reviver.
        super.method_5693(builder);
        builder.method_56912(DATA_FLAGS, (byte) 0);
        builder.method_56912(DATA_VARIANT, "");
        builder.method_56912(DATA_MARKING, "");
        builder.method_56912(DATA_OWNER, "");
        builder.method_56912(DATA_MODE, (byte) 0);
        builder.method_56912(DATA_STAMINA, 0.0F);
        builder.method_56912(DATA_SEATS, "");
        builder.method_56912(DATA_ABILITIES, "");
        builder.method_56912(DATA_LIGHT, (byte) 0);
        builder.method_56912(DATA_ARMOR_TINT, -1);
        builder.method_56912(DATA_PART_IDS, "");
        builder.method_56912(DATA_TRUSTED, "");
        builder.method_56912(DATA_SURFACE, (byte) 0);
        builder.method_56912(DATA_SADDLEBAGS, (byte) 0);
        builder.method_56912(DATA_XP, 0);
        builder.method_56912(DATA_SKILLS, "");
        builder.method_56912(DATA_BASE_STATS, "");
        builder.method_56912(DATA_WILD, 0);
        builder.method_56912(DATA_SEASON, "");
        builder.method_56912(DATA_ARMOR_MATERIAL, (byte) 0);
        builder.method_56912(DATA_CARRIED, -1);
        builder.method_56912(DATA_GIFT, "");
        builder.method_56912(DATA_DOWNED, -1.0F);
        builder.method_56912(DATA_DOWNED_UNTIL, 0L);
        builder.method_56912(DATA_REVIVE, 0.0F);
        builder.method_56912(DATA_REVIVER, -1);
        builder.method_56912(DATA_RETURNED_AT, 0L);
        builder.method_56912(DATA_SICK_UNTIL, 0L);
    }

    private boolean flag(int f) {
        // With flags 0b00000101 and FLAG_CHEST (4) the masked value is 4, so the result is true.
        return (field_6011.method_12789(DATA_FLAGS) & f) != 0;
    }

    private void setFlag(int f, boolean value) {
        // Sets or clears one bit: flags 0b011 with FLAG_CHEST on gives 0b111, and off again gives
        // 0b011.
        byte flags = field_6011.method_12789(DATA_FLAGS);
        field_6011.method_12778(DATA_FLAGS, (byte) (value ? flags | f : flags & ~f));
    }

    /**
     * Cached so movementMode doesn't copy values() on each call.
     */
    private static final MovementMode[] MODES = MovementMode.values();
    /**
     * Horizontal offset of bankAhead's probe box.
     */
    private static final double BANK_STEP = 0.3;
    /**
     * A pending server correction blocks other moves from its driver for at most 60 ticks.
     */
    private static final long SERVER_MOVE_CONFIRM_TICKS = 60L;
    /**
     * A move within 0.01 blocks of the asserted position (0.0001 squared) confirms it.
     */
    private static final double SERVER_MOVE_CONFIRM_DISTANCE_SQR = 0.0001;
    /**
     * A former driver's moves are filtered for 60 ticks after the handover.
     */
    public static final long DRIVER_HANDOVER_TICKS = 60L;

    public MovementMode movementMode() {
        // An ordinal outside 0 to MODES.length - 1 falls back to GROUND.
        int i = field_6011.method_12789(DATA_MODE);
        return i >= 0 && i < MODES.length ? MODES[i] : MovementMode.GROUND;
    }

    public float staminaFraction() {
        // No definition: full.
        if (definition == null) {
            return 1.0F;
        }
        MovementSpec.Stamina stamina = movementSpec().flight().stamina();

        // The client reads the synced value, the server its live state.
        double value = method_73183().method_8608()
                ? field_6011.method_12789(DATA_STAMINA)
                : movementState.stamina();

        // Unlimited stamina shows full; otherwise the fraction is clamped to 0..1, so 30 of 120
        // gives 0.25.
        return stamina.unlimited()
                ? 1.0F
                : (float) Math.max(0.0, Math.min(1.0, value / stamina.max()));
    }

    public int emittedLight() {
        return field_6011.method_12789(DATA_LIGHT);
    }

    /** Keeps the highest light requested. */
    void setEmittedLight(int light) {
        // Several requesters in one tick: the brightest wins; serverTick resets the value from
        // wildLight each tick before abilities run.
        requestedLight = Math.max(requestedLight, light);
    }

    @Override
    public void method_5773() {
        // Refreshes the definition before anything in the tick reads it.
        definition();
        // Controls tick with the level time every tick on both sides.
        controls.tick(method_73183().method_75260());

        // Undriven movement is stepped before the super tick so the travel that follows sees the
        // updated state.
        if (!method_73183().method_8608() && definition != null && !(method_5642() instanceof class_1657)) {
            // No player drives: the server moves the beast itself.
            movement.tickUndriven(movementState, method_24828());
        }

        super.method_5773();
        // Runs after the super tick has moved the body.
        floatOnLava();
        // While carrying passengers, the body turns with the yaw.
        if (method_5782()) {
            // While carrying anyone, the body yaw follows the entity yaw.
            field_6283 = method_36454();
        }
        // Parts follow the body after it moved this tick.
        moveParts();

        if (method_73183() instanceof class_3218 server) {
            serverTick(server);
        } else {
            clientTick();
        }

        // The pose keeps ticking while not upright, so a mount that lost its crawler still eases
        // back upright.
        if (crawler != null || !crawlPose.upright()) {
            crawlPose.tick(movementState.surface(), crawlFacing(), method_17681(), method_17682());
        }
    }
    /** Pending gift offer. */
    private GiftOffer gift;
    private int pendingXpLoss;

    private void serverTick(class_3218 level) {
        // Motion tracking comes first, before anything this tick reads it.
        ports.trackMotion();
        // Per-tick seat bookkeeping from earlier dismounts is dropped: releasedSeats serves the
        // dismount spot of the same tick and leftThisTick a save made during it.
        releasedSeats.clear();
        leftThisTick.clear();
        // Legacy data is applied here because restoring equipment needs the server level; dropping
        // the pending tag lets later saves use the current format.
        if (pendingLegacy != null) {
            applyLegacy(pendingLegacy, level);
            pendingLegacy = null;
            pendingLegacyTag = null;
        }
        // Once-a-second work is staggered by entity id so mounts don't all run it on the same tick.
        if ((field_6012 + method_5628()) % 20 == 0) {
            // With entity id 7 this block runs when field_6012 is 13, 33, 53 and so on; the
            // location is recorded once a second.
            MountLocations.record(this);
        }
        // The body check also runs on the very first tick; it may remove the beast, which ends the
        // tick.
        if (isTame() && (field_6012 == 1 || (field_6012 + method_5628()) % 20 == 0)) {
            Revival.checkBody(this, level);
            if (method_31481()) {
                return;
            }
        }
        // Downed, sickness and gift ticks run even without a definition.
        if (downed()) {
            MountDowned.serverTick(this, level);
        }
        MountDowned.sicknessTick(this, level);
        if (gift != null) {
            MountGifts.tick(this, level);
        }
        // Everything below needs content.
        if (definition == null) {
            return;
        }
        Discovery.onMountTick(this);
        // Stats roll on the first tick with a definition when nothing rolled, loaded or bred them
        // earlier.
        if (!statsRolled) {
            rollStats();
        }
        // A mismatch between seated riders and passengers means someone boarded or left outside
        // seat assignment; seats of departed riders are freed and each unseated rider is seated or
        // put off.
        if (seats != null && seats.occupiedCount() != method_5685().size()) {
            seats.retainOnly(method_5685().stream().map(class_1297::method_5667).toList());
            seatEveryRider();
        }
        // Once-a-second housekeeping: overflow handover, driver rights, unwelcome creatures,
        // expired reservations and the whistle-follow check.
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
        // Driver changes are noted before movement so handingOverFrom is current for move packets.
        noteDriver(level);
        // A player driver supplies key input; otherwise wild steering, AI or idle input stands in.
        class_1657 driver = method_5642() instanceof class_1657 playerDriver ? playerDriver : null;
        RiderInput input = driver != null ? controls.toInput(driver.method_36454(), driver.method_36455())
                : wildRideInput();
        // Takeoff requests combine the detector for a player driver, the wild steering's takeoff
        // flag, and opening wings while falling with a driver.
        boolean takeoffRequest = driver != null && takeoff.update(movementSpec().flight().takeoff(),
                movementState.mode(), input.jump(), controls.jumpPressed(), input.ability1(), level.method_75260());
        boolean wildSteering = driver == null && steeringWild();
        takeoffRequest |= wildSteering && wildTakeOff;
        // An untamed, unridden beast that steers itself or is already airborne flies by wildCanFly
        // rather than the saddle, dimension and lock checks of mayFly.
        boolean wildFlight = !isTame() && driver == null && method_5685().isEmpty()
                && (wildSteering || movementState.mode().isAirborne());
        boolean mayFly = wildFlight ? wildCanFly() : mayFly(level);
        // Crawlers update their surface from the distance moved since last tick.
        if (crawler != null) {
            followSurface(level);
        }
        Environment env = environment();
        takeoffRequest |= driver != null && movement.opensWingsInFall(movementState, env);
        // Movement is stepped with the environment read now, then its result is applied to the
        // entity.
        movement.tick(movementState, env, input, takeoffRequest, mayFly);
        applyMovementMode();
        followAirJumps(level);
        AbilityContext ctx = abilityContext();
        // A jump press fires the JUMP ability key when one is bound or locked, so a locked one can
        // tell the player why.
        if (driver instanceof class_3222 player && (controls.jumpPressed()
                && (abilities.hasKey(AbilityKey.JUMP) || abilities.lockedFor(AbilityKey.JUMP).isPresent()))) {
            activateKey(AbilityKey.JUMP, ctx, player);
        }
        // Starts the light request from what wild behaviours asked for; abilities ticking next may
        // raise it.
        requestedLight = wildLight;
        wildLight = 0;
        abilities.tick(ctx, ports.riders());
        carry.serverTick(level);
        // The rider blow lands after abilities have ticked.
        landStrike(ctx);
        updateLight(level);
        training.serverTick(level);
        // A revival XP loss waits until progression exists, then is applied once.
        if (pendingXpLoss > 0 && training.progression().isPresent()) {
            training.loseLevelShare(pendingXpLoss);
            pendingXpLoss = 0;
        }
        // Ride taming: where the challenge forbids armour an armoured rider is thrown, otherwise
        // temper is tested.
        if (!isTame() && method_31483() instanceof class_1657 rider && tamedByRiding(rider)) {
            if (definition.taming().ridingAsksNoArmor(challengeOf(rider)) && wearsArmor(rider)) {
                throwArmoured(rider);
            } else {
                tickTamingRide(rider);
            }
        }
        // Underwater taming ticks while a player is the first passenger of an untamed beast with
        // that method.
        if (!isTame() && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && method_31483() instanceof class_1657 swimmer) {
            tickUnderwaterTaming(swimmer);
        }
        // onLand fires once per landing and is given field_6017.
        if (method_24828() && !wasOnGround) {
            abilities.onLand(ctx, field_6017);
        }
        wasOnGround = method_24828();
        checkMovementLimits(level);
        if (wildBrain != null) {
            wildBrain.observe(wildContext());
            // A running behaviour stops as soon as the beast is no longer free, for example once
            // ridden, leashed or following.
            if (wildBrain.running() && !wildStatus().free()) {
                stopWild();
            }
            // A hoarding wild beast takes its first grounded position as home if none was loaded.
            if (wildHome == null && wildHoards && !isTame() && method_24828()) {
                wildHome = method_73189();
            }
        }
        // Webs whose time has passed are taken down once a second.
        if (!webs.isEmpty() && (field_6012 + method_5628()) % 20 == 0) {
            takeDownWebs(level, false);
        }
        // Synced values are written last so they reflect this tick's work.
        syncState();
    }

    public void catchUpAbilities() {
        // Client only and at most once per change; the ticks since the server's stamp are passed
        // so cooldowns catch up to now.
        if (abilitySyncPending && definition != null && method_73183().method_8608()) {
            abilitySyncPending = false;
            AbilitySyncText.Decoded synced = AbilitySyncText.decode(field_6011.method_12789(DATA_ABILITIES));
            abilities.applySync(synced.sync(), synced.ticksSince(method_73183().method_75260()));
        }
    }

    private void clientTick() {
        MountDowned.clientTick(this);
        // A seat answer not seen within 60 ticks is no longer awaited, so the local player drives
        // again.
        if (seatAnswersAwaited != Integer.MIN_VALUE && field_6012 - seatRequestTick > 60) {
            seatAnswersAwaited = Integer.MIN_VALUE;
        }
        if (definition == null) {
            return;
        }
        catchUpAbilities();
        // Mode and stamina come from the server; so does the surface unless this side moves a
        // crawler itself.
        movementState.restore(movementMode(), field_6011.method_12789(DATA_STAMINA));
        if (crawler == null || !canMoveThisSide()) {
            movementState.setSurface(crawler != null ? syncedSurface() : Surface.FLOOR);
        }
        applyMovementMode();
        training.clientTick();
        abilities.tick(abilityContext(), ports.riders());
        if (canMoveThisSide()) {
            // Lunge offset from the ticks since the last strike event, only on the side that moves
            // the body.
            MountStrike.lunge(ports, field_6012 - clientStrikeTick);
        }
        tickClientWild();
        if (carriedId() >= 0) {
            MountCarry.noteCarrying(this);
        }
        // Look effects tick only while some look is drawn.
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
        // Water counts differently for water walkers; the tall-wall test applies only while
        // colliding sideways and climbing upright; wading means in water with eyes out and solid
        // ground below; a bank needs sideways collision in water or lava and free space ahead.
        boolean inWater = inWaterForMovement();
        boolean eyesInWater = ports.eyesInWater();
        return new Environment(method_24828(), inWater, eyesInWater, method_5771(), field_5976,
                field_5976 && climbsUpright()
                && SurfaceCrawler.tallWallAhead(ports, Vec3.fromYawPitch(method_36454(), 0.0), Attr.stepHeight(this)),
                ports.heightAboveGround(), method_23318(), inWater && !eyesInWater && solidBottomUnderFoot(),
                (inWater && !eyesInWater || method_5771()) && field_5976 && bankAhead());
    }

    /** Whether the space just ahead and a little up is free, i.e. a bank the swimmer can climb onto. */
    private boolean bankAhead() {
        // With yaw 0 the box moves 0.3 along +z and 1.2 up; method_8587 decides whether that space
        // is free.
        double yaw = Math.toRadians(method_36454());
        return method_73183()
                .method_8587(this, method_5829().method_989(-Math.sin(yaw) * BANK_STEP, 1.2, Math.cos(yaw) * BANK_STEP));
    }

    private boolean solidBottomUnderFoot() {
        // Grounded counts at once; otherwise the box is moved 0.5 down and shrunk by 0.001 on x
        // and z so walls at the sides don't register, and anything in it counts as solid.
        return method_24828() || !method_73183()
                .method_8587(this, method_5829().method_989(0.0, -0.5, 0.0).method_35580(0.001, 0.0, 0.001));
    }

    private boolean climbsUpright() {
        return movementSpec().climb().enabled() && movementSpec().climb().style() == ClimbStyle.UPRIGHT;
    }

    private boolean inWaterForMovement() {
        // A water walker stands on water, so it counts as in water only once its eyes are under.
        if (walksOnWater()) {
            return ports.eyesInWater();
        }
        return method_5799();
    }

    private AbilityContext abilityContext() {
        // The context is rebuilt when the mode changes; the random source is created only once.
        MovementMode mode = movementMode();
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
        // method_5875 is set to match self-propelled movement, and only touched when it differs.
        boolean selfPropelled = movement.movesItself(movementState, environment());
        if (method_5740() != selfPropelled) {
            method_5875(selfPropelled);
        }
        // Clinging to a wall or ceiling calls method_38785 every tick.
        if (movementState.surface() != Surface.FLOOR) {
            method_38785();
        }
        // Once stalled the flag stays until the mount is grounded in a non-airborne mode; airborne
        // beasts call method_38785 each tick unless stalled with stall fall damage enabled.
        if (movement.stalls(movementState)) {
            stalled = true;
        } else if (!mode.isAirborne() && method_24828()) {
            stalled = false;
        }
        if (mode.isAirborne() && (!stalled || !FantasyConfigs.RULES.fallDamageOnStall())) {
            method_38785();
        }
    }

    private boolean mayFly(class_3218 level) {
        // No definition: no flight.
        if (definition == null) {
            return false;
        }
        // A seasonal flier may fly only while its abilities grant flight now.
        boolean seasonal = abilities.has(BuiltinAbilities.SEASONAL_FLIGHT);
        boolean capable = movementSpec().canFly() && (!seasonal || abilities.grantsFlight(abilityContext()));
        // Flight also needs a saddle where one is required, flight enabled and allowed in this
        // dimension, and the lock time passed, whether set by combat or by a violation.
        return capable && hasSaddleIfNeeded() && FantasyConfigs.RULES.flightEnabled()
                && FantasyConfigs.RULES.flightAllowedIn(Levels.dimensionId(level))
                && level.method_75260() >= flightLockedUntil;
    }

    private void syncState() {
        // Stats are re-encoded only when a new stats object was assigned.
        if (publishedStats != rolledStats) {
            publishedStats = rolledStats;
            field_6011.method_12778(DATA_BASE_STATS, encodeStats(rolledStats));
        }
        // Mode and surface are written every tick; wild state only when it changes.
        field_6011.method_12778(DATA_MODE, (byte) movementState.mode().ordinal());
        int wild = wildBrain != null ? wildBrain.encodedState() : 0;
        if (wild != field_6011.method_12789(DATA_WILD)) {
            field_6011.method_12778(DATA_WILD, wild);
        }
        syncStamina();
        field_6011.method_12778(DATA_SURFACE, (byte) movementState.surface().ordinal());
        // Seats are encoded when assignments changed or a seat request was answered, so even a
        // refused switch reaches the waiting client.
        if (seats != null && (seats.revision() != lastSyncedSeatRevision || seatAnswers != lastSyncedSeatAnswers)) {
            lastSyncedSeatRevision = seats.revision();
            lastSyncedSeatAnswers = seatAnswers;
            field_6011.method_12778(DATA_SEATS, SeatSync.encode(seats, this, seatAnswers));
        }
        // Counts ticks since the last publish for method_5837's staleness check.
        abilitySyncTicks += 1L;
        publishAbilities();
    }

    public void publishAbilities() {
        // Publishes only on a new revision; the stamp and tick count restart so clients can age
        // cooldowns from it.
        if (abilities.revision() != lastAbilityRevision) {
            lastAbilityRevision = abilities.revision();
            abilitySyncStampedAt = method_73183().method_75260();
            abilitySyncTicks = 0L;
            field_6011.method_12778(DATA_ABILITIES,
                    AbilitySyncText.encode(++abilitySyncSequence, method_73183().method_75260(), abilities.sync()));
        }
    }

    /** Sends stamina only once it has moved by a hundredth of the maximum, or hit empty or full. */
    private void syncStamina() {
        // With a maximum of 100 the step is 1: synced 50 and live 50.6 send nothing, 51.0 sends,
        // and reaching 0 or 100 always sends. Unlimited stamina has a step of 0, so any change
        // sends.
        float stamina = (float) movementState.stamina();
        float synced = field_6011.method_12789(DATA_STAMINA);
        if (stamina == synced) {
            return;
        }
        MovementSpec.Stamina spec = movementSpec().flight().stamina();
        double step = spec.unlimited() ? 0.0 : spec.max() / 100.0;
        if (Math.abs(stamina - synced) >= step || stamina <= 0.0F || !spec.unlimited() && stamina >= spec.max()) {
            field_6011.method_12778(DATA_STAMINA, stamina);
        }
    }

    /** Keeps a light block at the mount's eyes; one that couldn't be removed is retried later. */
    private void updateLight(class_3218 level) {
        // The requested level is synced every tick, even when mount light is disabled in the
        // config.
        field_6011.method_12778(DATA_LIGHT, (byte) requestedLight);
        // A stale position in another dimension is forgotten rather than removed from here.
        if (staleLightPos != null && staleLightDim != null && !staleLightDim.equals(Levels.dimensionId(level))) {
            staleLightPos = null;
            staleLightDim = null;
        }
        // Removal succeeds once the chunk is loaded, and the stale entry is then cleared.
        if (staleLightPos != null && removeLightAt(level, staleLightPos)) {
            staleLightPos = null;
            staleLightDim = null;
        }
        // Target is the block at eye height when light is requested and mount light is enabled;
        // otherwise null, which removes any placed light below.
        class_2338 target = requestedLight > 0 && FantasyConfigs.mountLight()
                ? class_2338.method_49637(method_23317(), method_23320(), method_23321()) : null;
        // The current light is kept while near the target, loaded and still a field_31037 block.
        boolean stillNear = target != null && lightPos != null && lightPos.method_19771(target, LIGHT_FOLLOW_DISTANCE)
                && level.method_22340(lightPos) && level.method_8320(lightPos).method_27852(class_2246.field_31037);
        // Otherwise it is removed; if its chunk is unloaded it becomes the stale position, unless
        // one is already pending.
        if (lightPos != null && !stillNear) {
            if (!removeLightAt(level, lightPos) && staleLightPos == null) {
                staleLightPos = lightPos;
                staleLightDim = Levels.dimensionId(level);
            }
            lightPos = null;
        }
        // A new light goes only where method_26215 holds, with the level clamped to 1..15, so a
        // request of 20 places level 15; flag 2 is passed to method_8652.
        if (target != null && lightPos == null && level.method_8320(target).method_26215()) {
            level.method_8652(target,
                    class_2246.field_31037.method_9564()
                    .method_11657(class_6089.field_31187, class_3532.method_15340(requestedLight, 1, 15)), 2);
            lightPos = target;
        }
    }

    /** @return false when the position isn't loaded, so nothing could be removed */
    private static boolean removeLightAt(class_1937 level, class_2338 pos) {
        // An unloaded position reports failure so the caller keeps it for later.
        if (!level.method_22340(pos)) {
            return false;
        }
        // Only a field_31037 block is cleared; anything else there is left in place, and true is
        // still returned.
        if (level.method_8320(pos).method_27852(class_2246.field_31037)) {
            level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }
        return true;
    }

    private void clearLight() {
        // Forgets the position whether or not removal worked.
        if (lightPos != null) {
            removeLightAt(method_73183(), lightPos);
        }
        lightPos = null;
    }

    @Override
    protected void onLeftLevel() {
        clearLightOnRemoval();
        class_1297.class_5529 reason = method_35049();
        if (!webs.isEmpty() && reason != null && reason != class_1297.class_5529.field_27000
                && reason != class_1297.class_5529.field_27001 && method_73183() instanceof class_3218 serverLevel) {
            takeDownWebs(serverLevel, true);
        }
    }

    private void clearLightOnRemoval() {
        // Server only. For a reason other than field_27000 the light is cleared now; with that
        // reason or none it becomes the stale position, which the save writes so a later load can
        // clear it.
        if (!method_73183().method_8608() && lightPos != null) {
            class_1297.class_5529 reason = method_35049();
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
        // Lift applied by the server since the last check is taken and reset each tick.
        double lift = serverLift;
        serverLift = 0.0;
        // Without a definition nothing is judged and the window starts fresh.
        if (definition == null) {
            checkWindow.reset();
            movementViolations = 0;
            return;
        }
        // Milliseconds since class load from the monotonic clock.
        long now = (System.nanoTime() - CLOCK_START) / 1000000L;
        double millisPerTick = Levels.millisPerTick(level);
        if (method_5642() instanceof class_3222 driver) {
            // Upward pushes the server itself gave are allowed for in the window.
            if (lift > 0.0) {
                checkWindow.pushedUp(movementSpec(), lift);
            }
            // Driver latency in ticks widens the window.
            checkWindow.roundTrip(ports.driverLatencyTicks());
            // The allowed speed is the larger of the abilities' propel speed and the strike
            // allowance at this time.
            MovementWindow.Finished window = checkWindow.tick(EntityView.toCore(method_73189()), movementState.mode(),
                    movementState.mode() == MovementMode.GROUND && touchesDown(), method_5799() && !ports.eyesInWater(),
                    Math.max(abilities.propelSpeed(abilityContext()), riderStrike.allowance(level.method_75260())), now,
                    millisPerTick);
            judgeMovement(level, window, driver);
            return;
        }
        // With no player driver any open window is finished and judged without a driver, then the
        // window idles and violations reset.
        judgeMovement(level, checkWindow.finish(now, millisPerTick), null);
        checkWindow.idle(movementState.mode(), method_24828() || method_5799() || method_5771());
        movementViolations = 0;
    }

    /**
     * Judge a closed movement window. Legal movement lowers the violation count; illegal
     * movement raises it and sends the mount with its riders back to the window's start.
     */
    private void judgeMovement(class_3218 level, MovementWindow.Finished window, class_3222 driver) {
        // No finished window this tick: nothing to judge.
        if (window == null) return;
        var violation = MovementLimits.check(movementSpec(), window, method_23318(),
                mayFly(level), FantasyConfigs.RULES.flightMaxSpeed(), FantasyConfigs.RULES.flightMaxAltitude());
        if (violation == MovementLimits.Violation.NONE) {
            // Clean movement pays back one point, never below 0, and settles the window with the
            // travel time the limits allow.
            movementViolations = Math.max(0, movementViolations - 1);
            checkWindow.settle(window, MovementLimits.travelTicks(
                    movementSpec(), window, FantasyConfigs.RULES.flightMaxSpeed()));
            return;
        }

        // Illegal movement costs two points and counts a correction.
        movementViolations += 2;
        movementCorrections++;
        if (window.mode().isAirborne()) {
            // Keep flight locked for a while after an airborne violation.
            flightLockedUntil = Math.max(flightLockedUntil, level.method_75260() + VIOLATION_FLIGHT_LOCK_TICKS);
        }
        // Mount and riders go back to the window's start; with a player driver this also opens the
        // confirmation wait.
        teleportWithRiders(EntityView.toMc(window.start()));

        // A driver who keeps violating while on the ground is dropped from the saddle.
        if (driver != null && movementViolations > MAX_MOVEMENT_VIOLATIONS && method_24828()) {
            // Only grounded drivers are put off, and the score restarts at 0 afterwards.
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
        // Water and lava always count.
        if (method_5799() || method_5771()) return true;
        if (!method_24828()) return false;
        // A 0.1-thick slab right under the box; if it is not free, something solid is underfoot.
        class_238 box = method_5829();
        class_238 shelf = new class_238(box.field_1323, box.field_1322 - 0.1, box.field_1321,
                box.field_1320, box.field_1322, box.field_1324);
        return !method_73183().method_8587(this, shelf);
    }

    public int movementCorrections() { return movementCorrections; }

    @Override public void method_18799(class_243 motion) {
        // The previous vertical speed is read before the super call; only on the server with a
        // player driver, and only for increases above both it and the highest lift recorded this
        // tick.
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
        // Position first, then each passenger through method_24201, then the window restarts from
        // here.
        method_5859(target.field_1352, target.field_1351, target.field_1350);
        for (class_1297 passenger : method_5685()) method_24201(passenger);
        checkWindow.reset();
        // A player driver is told, and the asserted position is held as unconfirmed for 60 ticks.
        if (method_5642() instanceof class_3222 server) {
            unconfirmedMove = new ServerMove(server.method_5667(), method_73189(),
                    method_73183().method_75260() + SERVER_MOVE_CONFIRM_TICKS);
            Players.correctVehicle(server, this);
        }
    }

    /** Whether a move from this driver is accepted while a server correction may be pending. */
    public boolean acceptsDriverMove(class_3222 driver, class_243 to) {
        // No pending correction: accept.
        ServerMove pending = unconfirmedMove;
        if (pending == null) return true;
        // The pending correction is cleared and the move accepted when another driver sends it,
        // the wait has expired, or the move lands within 0.01 blocks of the asserted spot; any
        // other move is refused.
        if (!pending.driver().equals(driver.method_5667())
                || method_73183().method_75260() > pending.waitUntil()
                || to.method_1025(pending.to()) <= SERVER_MOVE_CONFIRM_DISTANCE_SQR) {
            unconfirmedMove = null;
            return true;
        }
        return false;
    }

    /** Open the confirmation window when vanilla corrects the driver's vehicle. */
    public static void vanillaCorrectedVehicle(class_3222 driver) {
        // Only for the player actually driving one of these mounts.
        if (driver.method_5668() instanceof FantasyBeast mount && mount.method_5642() == driver) {
            mount.unconfirmedMove = new ServerMove(driver.method_5667(), mount.method_73189(),
                    mount.method_73183().method_75260() + SERVER_MOVE_CONFIRM_TICKS);
        }
    }

    public boolean awaitingDriverConfirmation() {
        // Pending and not yet expired.
        return unconfirmedMove != null && method_73183().method_75260() <= unconfirmedMove.waitUntil();
    }

    /** Whether a vehicle move packet for this mount should be dropped before vanilla handles it. */
    public static boolean dropsVehicleMove(class_3222 player, class_2833 packet) {
        // A player not riding one of these mounts is never filtered.
        if (!(player.method_5668() instanceof FantasyBeast mount)) return false;
        boolean driving = mount.method_5642() == player;
        class_243 to = Players.vehicleMoveTarget(packet);
        // Only a move away from the pending correction counts as new movement.
        ServerMove pending = driving ? mount.unconfirmedMove : null;
        // The check window notes each kept driver move except one that just confirms the pending
        // correction; pending is read before dropsMoveTo may clear it.
        boolean drop = mount.dropsMoveTo(player, driving, to);
        if (driving && !drop && (pending == null || to.method_1025(pending.to()) > SERVER_MOVE_CONFIRM_DISTANCE_SQR)) {
            mount.checkWindow.noteMove();
        }
        return drop;
    }

    private boolean dropsMoveTo(class_3222 player, boolean driving, class_243 to) {
        // Nothing to filter without a pending correction or a recent handover.
        if (driving ? unconfirmedMove == null : !handingOverFrom(player)) return false;
        // Non-finite targets are left to vanilla.
        if (Double.isFinite(to.field_1352) && Double.isFinite(to.field_1351) && Double.isFinite(to.field_1350)) {
            // For a driver, refused moves are dropped; for a non-driving player that
            // handingOverFrom still matches, every finite move is dropped.
            return !driving || !acceptsDriverMove(player, to);
        }
        return false;
    }

    /** Track driver changes so the previous driver gets a short handover period. */
    private void noteDriver(class_3218 level) {
        // On a change, the previous driver becomes formerDriver together with the time of the
        // change.
        UUID now = method_5642() instanceof class_3222 player ? player.method_5667() : null;
        if (driverSeen != null && !driverSeen.equals(now)) {
            formerDriver = driverSeen;
            handedOverAt = level.method_75260();
        }
        driverSeen = now;
    }

    /** Whether this player drives now or drove within the last 60 ticks. */
    private boolean handingOverFrom(class_3222 rider) {
        // With a handover at time 1000, moves are filtered up to 1060 inclusive.
        UUID id = rider.method_5667();
        return id.equals(driverSeen)
                || (id.equals(formerDriver)
                    && method_73183().method_75260() - handedOverAt <= DRIVER_HANDOVER_TICKS);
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
        // A player still held by the quest's riding gate may not drive.
        return !EarnedMounts.held(player, type, QuestGate.RIDING);
    }

    private boolean permitted(class_1657 player) {
        // The server setting decides how ownership and trust combine into a right to drive.
        DrivePermission permission = FantasyConfigs.server().get(FantasySettings.Server.RIDER_PERMISSION);
        return permission.allows(isOwner(player), isTrusted(player));
    }

    /** A saddle-requiring mount needs a saddle; everything else passes. */
    private boolean hasSaddleIfNeeded() {
        return definition == null || !definition.equipment().saddle() || hasSaddle();
    }

    /** How many riders this body admits — the configured per-type cap, clamped to what its layout offers. */
    private int riderCap() {
        // With a cap of 2 and a 4-seat layout the result is 2; with no cap configured (0) it is 4;
        // the client always uses the layout size.
        int seatsAvailable = seats == null ? 0 : seats.layout().size();
        int cap = method_73183().method_8608() ? 0 : FantasyConfigs.maxRiders(type);
        return cap > 0 ? Math.min(cap, seatsAvailable) : seatsAvailable;
    }

    @Override protected boolean method_5818(class_1297 passenger) {
        // Refuses while downed, when full, and for class_1569 passengers.
        if (downed()) return false;
        if (seats == null || method_5685().size() >= riderCap()) return false;
        if (passenger instanceof class_1569) return false;
        if (method_73183().method_8608()) return true; // optimistic; the server decides for real
        // Non-player passengers must pass welcomesCreature.
        boolean player = passenger instanceof class_1657;
        if (!player && !welcomesCreature(passenger)) return false;

        // Accepts if any free seat may be used by this passenger, as a player and as a driver
        // where that is allowed.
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
        // Players and class_1569 never count as creatures here, and no creature is welcome while
        // the server disables non-player passengers.
        if (creature instanceof class_1657 || creature instanceof class_1569
                || !FantasyConfigs.server().get(FantasySettings.Server.NON_PLAYER_PASSENGERS)) return false;
        // Pets must be tamed by method_6181 and, like villagers, narrower than the mount by
        // method_17681.
        boolean pet = creature instanceof class_1321 tamable && tamable.method_6181();
        boolean villager = VILLAGER.equals(Lookup.id(
                class_7923.field_41177.method_10221(creature.method_5864())));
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
        // The list is copied because dismounting changes it; living passengers are handed to
        // SafeLanding.setDown.
        boolean any = false;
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
        // Skips the scan when nobody rides.
        if (!method_5685().isEmpty()) setDownCreatures(creature -> !welcomesCreature(creature));
    }

    @Override protected void method_5627(class_1297 passenger) {
        // first is read before the super call, which adds the passenger.
        boolean first = method_5685().isEmpty();
        super.method_5627(passenger);
        // Client: the local first rider is turned to the body heading.
        if (method_73183().method_8608() && first && passenger instanceof class_1657 player
                && player.method_7340()) {
            // Align the local first rider with the body's heading.
            player.method_36456(field_6283);
            player.field_5982 = field_6283;
            player.method_5847(field_6283);
        }
        // Seat assignment happens only on the server and only with a seat controller.
        if (method_73183().method_8608() || seats == null) return;

        // A single passenger makes the entity face the body's heading.
        if (method_5685().size() == 1) {
            method_36456(field_6283);
        }

        boolean player = passenger instanceof class_1657;
        boolean driver = passenger instanceof class_1657 candidate && mayDrive(candidate);

        // Prefer a reserved seat, then the seat nearest the click that brought the rider here.
        OptionalInt seat = OptionalInt.empty();
        // A reservation being restored wins if that seat is still free and usable; otherwise the
        // seat nearest the clicked point, for the same player who clicked.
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
        // The click is used once, whether it chose a seat or not.
        pendingSeatHit = null;
        pendingSeatRider = null;
        // With no seat found the passenger stays unseated; serverTick's seat check then seats them
        // or puts them off.
        if (seat.isPresent()) seats.assign(passenger.method_5667(), seat.getAsInt());
        // Boarding uses up any reservation the passenger held.
        seatReservations.remove(passenger.method_5667());
    }

    @Override protected void method_5793(class_1297 passenger) {
        // Whether they drove must be read before the super call removes them.
        boolean driver = !method_73183().method_8608() && method_5642() == passenger;
        super.method_5793(passenger);
        headroom.forget(passenger);
        if (driver) controls.release(); // their bindings must not outlive the saddle
        // The whistle stay is let go once the last passenger is off.
        if (!method_73183().method_8608() && method_5685().isEmpty()) stay.letGo();
        // A pending correction belonging to the leaving driver is dropped.
        if (!method_73183().method_8608() && unconfirmedMove != null
                && unconfirmedMove.driver().equals(passenger.method_5667())) {
            unconfirmedMove = null;
        }
        if (seats != null && !method_73183().method_8608()) {
            // The freed seat is remembered for the dismount spot this tick and for a save made
            // this tick.
            seats.release(passenger.method_5667()).ifPresent(index -> {
                releasedSeats.put(passenger.method_5667(), seats.layout().seat(index));
                leftThisTick.put(index, passenger.method_5667());
            });
        }
        // Leaving an underwater-taming ride forfeits that player's progress.
        if (!method_73183().method_8608() && !isTame()
                && definition != null
                && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && passenger
                instanceof class_1657) {
            challengeProgress.remove(passenger.method_5667());
        }
    }

    /** Remember the seat this player holds so they may return to it. */
    public void reserveSeat(class_1657 player) {
        // Only a seated player gets a reservation, stamped with the level time.
        seatOf(player).ifPresent(seat -> seatReservations.put(player.method_5667(),
                new SeatReservation(seat.id(), method_73183().method_75260())));
    }

    /**
     * Put the player back into their reserved seat if it is still free and they are within
     * 16 blocks horizontally. Returns whether a live reservation existed.
     */
    public boolean restoreReservedSeat(class_3222 player) {
        // The reservation is used up in every case; expired ones, or mounts without seats, give
        // false.
        SeatReservation reservation = seatReservations.remove(player.method_5667());
        if (reservation == null || reservation.expired(method_73183().method_75260()) || seats == null) return false;
        // Already riding counts as restored.
        if (method_5626(player)) return true;
        OptionalInt index = seats.layout().indexOf(reservation.seat());
        double dx = player.method_23317() - method_23317();
        double dz = player.method_23321() - method_23321();
        // With the player 10 blocks east and 10 south, 100 + 100 = 200 is under 256, so they
        // board; at 12 and 12, 288 is too far, nothing happens, yet true is returned.
        if (index.isPresent() && seats.isFree(index.getAsInt()) && dx * dx + dz * dz < SEAT_RESERVATION_REACH * SEAT_RESERVATION_REACH) {
            // reservedSeatRider steers method_5627 during this single boarding call and is cleared
            // after it.
            reservedSeatRider = player.method_5667();
            reservedSeatIndex = index.getAsInt();
            player.method_5804(this);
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
        // A stamp at 5000 aged by 2000 becomes 3000, so it expires 2000 ticks sooner.
        seatReservations.replaceAll((player, reservation) -> reservation.since() == Long.MIN_VALUE ? reservation
                : new SeatReservation(reservation.seat(), reservation.since() - ticks));
    }

    private void expireSeatReservations(class_3218 level) {
        if (seatReservations.isEmpty()) return;
        long now = level.method_75260();
        seatReservations.values().removeIf(reservation -> reservation.expired(now));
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
        // On the server the controller is authoritative.
        if (!method_73183().method_8608()) {
            OptionalInt index = seats.seatOf(passenger.method_5667());
            return index.isPresent() ? Optional.of(seats.layout().seat(index.getAsInt())) : Optional.empty();
        }
        // On the client the decoded synced seats are keyed by entity id.
        if (syncedSeats == null) {
            syncedSeats = SeatSync.decode(field_6011.method_12789(DATA_SEATS));
        }
        OptionalInt synced = SeatSync.seatIndexFor(syncedSeats, passenger.method_5628());
        // With no synced entry the passenger's list position may stand in, so the second passenger
        // takes seat 1; out-of-range indices give empty.
        int index = synced.orElse(orPassengerOrder ? method_5685().indexOf(passenger) : -1);
        return index >= 0 && index < seats.layout().size() ? Optional.of(seats.layout().seat(index)) : Optional.empty();
    }

    /** The player in a driver's seat, if the mount can be driven at all. */
    @Override public class_1309 method_5642() {
        // No driver without seats or a required saddle, and none while a player rides an untamed
        // beast, so ride taming gives the rider no control.
        if (seats == null || !hasSaddleIfNeeded() || (!isTame() && method_31483() instanceof class_1657)) return null;
        for (class_1297 passenger : method_5685()) {
            // The first player found in a driver seat drives; seatOf with false never falls back
            // on passenger order.
            if (passenger instanceof class_1657 player
                    && seatOf(passenger, false).filter(Seat::isDriver).isPresent()) {
                // The local player does not drive while a seat answer is still awaited.
                return seatAnswersAwaited != Integer.MIN_VALUE && player.method_7340() ? null : player;
            }
        }
        return null;
    }

    /** Start waiting for the server's answer to a seat request from the local driver. */
    public void awaitSeatAnswer(class_1657 player) {
        // Waits for the answer after the current count, e.g. synced 4 awaits 5; only the current
        // driver starts a wait, and only one at a time.
        if (seatAnswersAwaited == Integer.MIN_VALUE && method_5642() == player) {
            seatAnswersAwaited = SeatSync.answers(field_6011.method_12789(DATA_SEATS)) + 1;
            seatRequestTick = field_6012;
        }
    }

    /**
     * Move a driver who may no longer drive to a free passenger seat, or set them down if
     * there is none.
     */
    void enforceDriverRights() {
        // Server only; nothing to do unless a player drives a tame mount and has lost the right.
        if (method_73183().method_8608() || seats == null || !isTame()
                || !(method_5642() instanceof class_3222 driver) || mayDrive(driver)) return;
        controls.release(); // their keys must not keep steering
        // Looks for the next free passenger seat for the driver.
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
        // Resolves the UUID in this level; an absent, dead or spectating player fails.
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
        // Does nothing while someone drives.
        if (method_5642() != null) return;
        setDownCreatures(creature -> true);
        for (class_1297 passenger : List.copyOf(method_5685())) {
            // Players who may manage the mount stay aboard.
            if (passenger instanceof class_1657 stranger && !mayManage(stranger)) {
                stranger.method_5848();
                SafeLanding.setDown(stranger);
                Players.actionBar(stranger, class_2561.method_43471("fantasy.whistle.called_away"));
            }
        }
    }

    @Override public void method_5837(class_3222 player) {
        // If the level time since the last stamp exceeds the ticks syncState counted by more than
        // 1 (stamped at 1000, 30 counted, now 1040), the stamp is out of date and the next publish
        // resends.
        super.method_5837(player);
        // Force an ability resync when the last sync is stale.
        if (method_73183().method_75260() - abilitySyncStampedAt - abilitySyncTicks > 1) {
            lastAbilityRevision = Integer.MIN_VALUE;
        }
    }

    /** Whether this tame carries passengers but nobody drives it. */
    public boolean isParked() {
        return !method_5685().isEmpty() && method_5642() == null && isTame();
    }

    // Immobile also while parked or downed.
    @Override public boolean method_6062() {
        // A parked or downed beast is also immobile.
        return super.method_6062() || isParked() || downed();
    }

    /* ================================================================== *
     *  Riders
     * ================================================================== */

    @Override
    protected void method_5865(class_1297 passenger, class_1297.class_4738 moveFunction) {
        // Unseated passengers, or those not yet aboard, use the inherited placement.
        Optional<Seat> seat = seatOf(passenger);
        if (seat.isEmpty() || !method_5626(passenger)) {
            super.method_5865(passenger, moveFunction);
            return;
        }

        // Seat offsets scale with the mount's current size.
        double scale = sizeScale();
        // The sit offset is subtracted from the seat position in every branch below.
        class_243 sit = Riders.sitOffset(passenger, this);
        // Crawling poses place riders their own way and bypass headroom.
        if (!crawlPose.upright()) {
            headroom.forget(passenger);
            positionCrawlingRider(passenger, moveFunction, seat.get(), scale, sit);
            return;
        }
        // With reduced camera motion on the client there is no seat sway, rearing pitch or
        // standing lift.
        boolean steady = method_73183().method_8608()
                && FantasyConfigs.client().get(FantasySettings.Client.REDUCE_CAMERA_MOTION);
        // Client sway from clientSeatCarry is added to the seat before scaling and turning by yaw.
        SeatMotion carried = method_73183().method_8608() && !steady
                ? clientSeatCarry.apply(this, seat.get()) : SeatMotion.NONE;
        if (!carried.isNone()) {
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
        // A level body uses the plain seat offset; a reared body pitches the scaled seat with the
        // lift scaled too, then turns it by yaw.
        Vec3 offset = pitch == 0.0
                ? SeatMath.localOffset(seat.get(), method_36454(), scale)
                : SeatMath.reared(seat.get().pos().scale(scale), pitch,
                                  abilities.bodyLift() * scale, method_17681(),
                                  method_17682()).rotateYaw(method_36454());
        // A standing mount lifts riders by 0.15.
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
        // The headroom sink is subtracted from y only.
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
        // Only living passengers in seats with a yaw limit under 180 degrees are clamped; their
        // body yaw is set to the mount's first.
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
        // The crawl pose derives the offset from the scaled seat, the sit offset and the
        // passenger's method_5751; looks are clamped only on the floor.
        Vec3 offset = crawlPose.riderOffset(seat.pos().scale(scale),
                new Vec3(sit.field_1352, sit.field_1351, sit.field_1350),
                passenger.method_5751());
        moveFunction.accept(passenger, method_23317() + offset.x(), method_23318() + offset.y(),
                method_23321() + offset.z());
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
        Vec3 offset = SeatMath.localOffset(seat.get(), method_36454(), scale);
        return new class_243(offset.x(), offset.y(), offset.z());
    }

    @Override
    public class_243 method_24829(class_1309 passenger) {
        // Dismount spot from the seat the rider left.
        Seat released = releasedSeats.remove(passenger.method_5667());
        // A seat released this tick is taken and used once; otherwise the current seat.
        Optional<Seat> seat = released != null ? Optional.of(released) : seatOf(passenger);
        if (seat.isPresent()) {
            // Searches for a free spot around the seat; when none is found the inherited spot is
            // used.
            Optional<Vec3> spot = DismountPlanner.find(ports, seat.get(), sizeScale(),
                    EntityView.toCore(method_73189()), method_36454(),
                    method_17681(), method_17682(),
                    passenger.method_17681(), passenger.method_17682());
            if (spot.isPresent()) {
                return EntityView.toMc(spot.get());
            }
        }
        return super.method_24829(passenger);
    }

    /* ================================================================== *
     *  Underwater
     * ================================================================== */

    public boolean method_49693() {
        // Without a definition this returns true; otherwise the swim spec's dismountUnderwater.
        return definition == null || movementSpec().swim().dismountUnderwater();
    }

    public boolean floatsUpInWater() {
        // True when a class_1347 goal is registered, which registerMountGoals adds only for swim
        // modes other than underwater.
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
        // Controls from anyone else, such as a rider in a rear seat, are ignored.
        if (method_5642() == sender
                || (!isTame() && method_31483() == sender)) {
            controls.apply(payload);
        }
    }

    /** At most four actions per rider per tick. */
    private boolean withinActionBudget(class_1657 rider) {
        // The per-rider counts reset on each new level tick; a rider's fifth action in the same
        // tick is refused.
        long now = method_73183().method_75260();
        if (now != actionTick) {
            actionTick = now;
            actionsThisTick.clear();
        }
        return actionsThisTick.merge(rider.method_5667(), 1, Integer::sum)
                <= MAX_ACTIONS_PER_TICK;
    }

    /** At most four profile requests per tick. */
    private boolean withinProfileBudget() {
        // The budget is shared: the fifth profile request in one tick, from any player, is
        // refused.
        long now = method_73183().method_75260();
        if (now != profileTick) {
            profileTick = now;
            profileRequestsThisTick = 0;
        }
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
        // Only riders of this mount with a definition, within their action budget.
        if (definition == null || !method_5626(sender)) return;
        if (!withinActionBudget(sender)) return;
        AbilityContext ctx = abilityContext();

        // A stunned mount or rider fires no ability.
        boolean ability = action == MountNetwork.Action.ABILITY_1
                || action == MountNetwork.Action.ABILITY_2
                || action == MountNetwork.Action.ABILITY_3
                || action == MountNetwork.Action.GUNNER;

        // A stun on the mount or the sender blocks abilities; seat switches still go through.
        if (ability && (ModEffects.isStunned(this) || ModEffects.isStunned(sender))) {
            return;
        }

        switch (action) {
            case ABILITY_1, ABILITY_2, ABILITY_3 -> {
                // Ability keys belong to the driver alone.
                if (method_5642() != sender) return;
                AbilityKey key = switch (action) {
                    case ABILITY_1 -> AbilityKey.ABILITY_1;
                    case ABILITY_2 -> AbilityKey.ABILITY_2;
                    default -> AbilityKey.ABILITY_3;
                };
                activateKey(key, ctx, sender);
            }
            case GUNNER -> {
                // A gunner seat's ability fires only on a tame mount, and only if the gunner may
                // drive or the current driver is permitted.
                seatOf(sender).ifPresent(seat -> seat.ability().ifPresent(id -> {
                    boolean commanded = mayDrive(sender)
                            || (method_5642() instanceof class_1657 driver && permitted(driver));
                    if (!isTame() || !commanded) {
                        Players.actionBar(sender, class_2561.method_43471("fantasy.seat.gunner_not_yours"));
                        return;
                    }
                    // The spec is read before activating so training can credit a fired ability.
                    Optional<AbilitySpec> spec = abilities.unlocked(id);
                    AbilityController.Activation result =
                            abilities.activate(id, seat.id(), ctx, new EntityView(sender));
                    if (result == AbilityController.Activation.FIRED) {
                        spec.ifPresent(training::onAbilityUsed);
                    } else if (result == AbilityController.Activation.LOCKED) {
                        // A locked gunner ability is reported from the first matching slot.
                        abilities.slots().stream().filter(slot -> slot.id().equals(id)).findFirst()
                                .ifPresent(slot -> reportLocked(sender, slot));
                    } else reportActivation(sender, result);
                }));
            }
            // SWITCH_SEAT moves forward, SWITCH_SEAT_PREVIOUS back.
            case SWITCH_SEAT, SWITCH_SEAT_PREVIOUS -> switchSeat(sender, action == MountNetwork.Action.SWITCH_SEAT);
            case ATTACK -> {
                // Only the driver strikes.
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
        // The bound spec is read before activation so a fired ability credits training.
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
        // No blow while stunned or while an ability holds the mount.
        if (ModEffects.isStunned(this) || abilities.holdsMount()) return;
        boolean struck = riderStrike.strike(ctx, new EntityView(driver),
                (float) Attr.attackDamage(this));
        if (struck) {
            // An 18-tick swing, event 101 to clients, and a sound pitched lower for wider bodies.
            strikeAnimationTicks = 18;
            method_19540(true);
            method_73183().method_8421(this, (byte) 101);
            // heft is 8% of the width up to 0.3: width 2 gives 0.16, width 5 gives 0.3; the pitch
            // is 0.85 minus heft plus up to 0.15 at random.
            float heft = (float) Math.min(0.3, method_17681() * 0.08);
            playBoundSound(class_3417.field_14706, method_5634(),
                    1.0F, 0.85F - heft + field_5974.method_43057() * 0.15F);
            playAngrySound();
        }
    }

    /** Lands the rider blow once its wind-up has elapsed. */
    private void landStrike(AbilityContext ctx) {
        // Nothing while no blow is landing.
        if (!riderStrike.landing()) return;
        Optional<EntityRef> driver = method_5642() instanceof class_1657 rider
                ? Optional.of(new EntityView(rider)) : Optional.empty();
        // ownStrike makes damageFactor return 1 while the blow lands, and finally resets it even
        // if the tick throws.
        ownStrike = true;
        try {
            riderStrike.tick(ctx, driver);
        } finally {
            ownStrike = false;
        }
    }

    /** The camera kick for a rider blow, on the client. */
    public float strikeKick() {
        return MountStrike.cameraKick(field_6012 - clientStrikeTick);
    }

    /** A shockwave ahead plus a dust puff, so the impact reads on the body. */
    private void showStrike() {
        // Facing vector from yaw: yaw 0 points along +z, yaw 90 along -x.
        double yaw = Math.toRadians(method_36454());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // The shockwave sits half the width plus 0.6 ahead at 70% of the height, with eight
        // particles within ±0.3 thrown forward.
        double reach = method_17681() / 2.0 + 0.6;
        double x = method_23317() + fx * reach;
        double y = method_23318() + method_17682() * 0.7;
        double z = method_23321() + fz * reach;

        method_73183().method_8406(class_2398.field_11227,
                x, y, z, 0.0, 0.0, 0.0);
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
            // Only on the ground: six particles 40% of the width behind the body, drifting
            // backward.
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
        // Only a cooldown is reported; other results stay silent.
        switch (result) {
            case ON_COOLDOWN -> Players.actionBar(player, class_2561.method_43471("fantasy.ability.cooldown"));
            default -> { }
        }
    }

    private void reportLocked(class_3222 player, AbilitySpec ability) {
        // Disabled abilities stay silent.
        if (training.rules().disabledAbilities().contains(ability.id())) return;
        class_2561 name = MountTraining.abilityName(ability.display());
        // With level locking on and an unlock level above the mount's, the level message;
        // otherwise the skill message.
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
        // The answer count rises for every request, found or not, so the client waiting in
        // awaitSeatAnswer stops waiting.
        seatAnswers++;
        OptionalInt next = forward
                ? seats.nextFreeSeat(player.method_5667(), true, mayDrive(player))
                : seats.previousFreeSeat(player.method_5667(), true, mayDrive(player));
        // Controls are released if the player drove before or drives now, so held keys don't carry
        // across seats.
        boolean wasDriving = method_5642() == player;
        if (next.isPresent()
                && seats.switchTo(player.method_5667(), next.getAsInt(), true, mayDrive(player))) {
            if (wasDriving || method_5642() == player) {
                controls.release();
            }
            // The seat name uses a translation key with the raw id as fallback.
            Players.actionBar(player, class_2561.method_43469("fantasy.seat.switched",
                    class_2561.method_48321("fantasy.seat." + seats.layout().seat(next.getAsInt()).id(),
                            seats.layout().seat(next.getAsInt()).id())));
        } else {
            Players.actionBar(player, class_2561.method_43471("fantasy.seat.none_free"));
        }
    }

    /** Spend or reset skill points, checked on the server. */
    public void receiveSkill(class_3222 sender, MountNetwork.SkillOp op, SkillAllocation ranks) {
        // The sender must be allowed to train and within the shared profile budget.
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
        // Dead beasts and spectating players are ignored.
        if (!method_5805() || player.method_7325()) {
            return;
        }
        // Needs reach, inventory rights and profile budget.
        if (training.withinReach(player) && mayOpenInventory(player)
                && withinProfileBudget()) {
            method_6722(player);
        }
    }

    /** Blocks flight for the configured combat lockout. */
    public void onRiderHurtByPlayer() {
        // With 10 seconds configured flight is locked for 200 ticks from now.
        flightLockedUntil =
                method_73183().method_75260() + 20L * FantasyConfigs.RULES.flightCombatLockoutSeconds();
    }

    /* ================================================================== *
     *  Movement
     * ================================================================== */

    @Override
    public void method_6091(class_243 input) {
        // A crawler that handled the tick ends travel here; on the floor it falls through.
        if (crawler != null && definition != null && canMoveThisSide() && crawl()) {
            return;
        }
        MovementMode mode = movementState.mode();
        // Self-propelled modes compute their own velocity on the side that moves the mount and
        // move by it directly.
        if (definition != null && movement.movesItself(movementState, environment()) && canMoveThisSide()) {
            class_1657 driver = method_5642() instanceof class_1657 player ? player : null;
            // Input is wild or AI input without a player driver, idle while an ability holds the
            // mount, else the driver's.
            RiderInput rider = driver == null ? wildRideInput()
                    : abilities.holdsMount() ? RiderInput.idle(method_36454()) : riderInput(driver);
            // Control style comes from the client setting; the server assumes LOOK.
            ControlStyle style = method_73183().method_8608()
                    ? FantasyConfigs.client().get(FantasySettings.Client.FLIGHT_CONTROLS) : ControlStyle.LOOK;
            double speedCap = FantasyConfigs.RULES.flightMaxSpeed();
            double ceiling = FantasyConfigs.RULES.flightMaxAltitude();
            Vec3 velocity = movement.velocity(movementState, environment(), EntityView.toCore(method_18798()), rider,
                    style, speedCap, ceiling);
            // Abilities may add propulsion on top.
            velocity = abilities.propel(abilityContext(), velocity, rider, style);
            class_243 motion = EntityView.toMc(velocity);
            method_18799(motion);
            method_5784(class_1313.field_6308, motion);
            // A riderless flier faces where it is going.
            if (driver == null && mode.isAirborne() && motion.method_37268() > 0.0001) {
                // The angle of (-x, z) is converted from radians to degrees; only with real motion
                // (squared length over 0.0001).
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
            // Forward input while wading may raise the vertical speed to climb out; otherwise
            // motion is left as it is.
            double up = env.wading() ? MovementController.climbOut(env, (float) input.field_1350, motion.field_1351)
                    : motion.field_1351;
            if (up != motion.field_1351) {
                method_18800(motion.field_1352, up, motion.field_1350);
            }
        }
        // Everything else uses the inherited travel.
        super.method_6091(input);
    }

    /** A player driver moves the mount on its own side; otherwise only the server does. */
    boolean canMoveThisSide() {
        // With a player driver method_66247 decides; without one only the server moves it.
        class_1309 driver = method_5642();
        if (driver instanceof class_1657) {
            return method_66247();
        }
        return !method_73183().method_8608();
    }

    private RiderInput riderInput(class_1657 driver) {
        // Client input also carries the player's field_6250 and field_6212.
        return heldInPlace(driver,
                controls.toInput(driver.method_36454(), driver.method_36455(), driver.field_6250, driver.field_6212));
    }

    public RiderInput driverInput(class_1657 driver) {
        // The server builds input from keys alone.
        return method_73183().method_8608() ? riderInput(driver)
                : heldInPlace(driver, controls.toInput(driver.method_36454(), driver.method_36455()));
    }

    private RiderInput heldInPlace(class_1657 driver, RiderInput input) {
        // Webbed or stunned gives idle input facing the driver's yaw.
        return heldInPlace() ? RiderInput.idle(driver.method_36454()) : input;
    }

    /** Webbed or stunned mounts ignore rider input. */
    private boolean heldInPlace() {
        return ModEffects.isWebbed(this) || ModEffects.isStunned(this);
    }

    // ------------------------------------------------------------------------ walking on lava
    /** The surface a lava-walker stands on, in a block's own terms. */
    private static final class_265 LAVA_SURFACE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);

    public boolean walksOnLava() {
        return definition != null && movementSpec().lava().mode() == LavaMode.WALK;
    }

    public boolean walksOnWater() {
        return definition != null && movementSpec().ground().walkOnWater();
    }

    @Override
    public boolean method_26319(class_3610 fluid) {
        // Lava for lava walkers and water for water walkers count; otherwise the inherited answer.
        return fluid.method_15767(class_3486.field_15518) && walksOnLava()
                || fluid.method_15767(class_3486.field_15517) && walksOnWater() || super.method_26319(fluid);
    }

    /** Whether feet at {@code feetY} are above the lava surface this mount can walk on. */
    boolean standsOnFluid(class_2338 pos, class_3610 below, double feetY) {
        // Needs a fluid that passes method_15771 and that this mount walks on, with the feet above
        // the surface: at block y 64 they must be above 64 + SURFACE_TOP - 0.00001.
        return below.method_15771()
                && method_26319(below)
                && feetY > pos.method_10264() + SURFACE_TOP - SURFACE_TOLERANCE;
    }
    /** {@link #LAVA_SURFACE} as a fraction of the block it sits in. */
    private static final double SURFACE_TOP =
            LAVA_SURFACE.method_1105(class_2350.class_2351.field_11052);
    /** Margin for floating-point error when comparing the feet to the surface. */
    private static final double SURFACE_TOLERANCE = 1.0e-5;
    /** Distance crawled between step sounds. */
    private static final double CRAWL_STEP = 1.6;
    /**
     * Air jumps used since last grounded; reset on landing or when no player drives.
     */
    private int airJumpsUsed;

    /** Keeps a lava-walker on top of lava, lifting it while it is submerged. */
    private void floatOnLava() {
        // Only lava walkers in lava, not climbing, on the side that moves them.
        if (!walksOnLava() || !method_5771() || climbing() || !canMoveThisSide()) return;

        // On the surface shape with no lava above means grounded; otherwise velocity is halved and
        // 0.05 added upward each tick until it surfaces.
        boolean onIt = class_3726.method_16195(this)
                .method_16192(LAVA_SURFACE, method_24515(), true)
                && !method_73183().method_8316(method_24515().method_10084())
                    .method_15767(class_3486.field_15518);
        if (onIt) method_24830(true);
        else      method_18799(method_18798().method_1021(0.5).method_1031(0, 0.05, 0));
    }

    // ------------------------------------------------------------------ surface walkers

    /**
     * Attaches to a surface and moves along it. Returns {@code true} when the crawl handled this
     * tick's movement, {@code false} when the mount is on the floor.
     */
    private boolean crawl() {
        // The attach step uses intent, ground contact, velocity, height and step height; the tick
        // is recorded so followSurface doesn't attach again.
        CrawlIntent intent = crawlIntent();
        Surface from = movementState.surface();
        SurfaceCrawler.Attachment att = crawler.attach(movementState, intent, ports,
                method_24828(), EntityView.toCore(method_18798()),
                ports.heightAboveGround(), Attr.stepHeight(this));
        Surface to = att.surface();
        movementState.setSurface(to);
        surfaceTick = method_73183().method_75260();

        // Adjust motion when cresting an edge or letting go of a wall.
        if (att.crested()) {
            method_18799(EntityView.toMc(SurfaceCrawler.crestMotion(
                    from, EntityView.toCore(method_18798()))));
        } else if (from != Surface.FLOOR && to == Surface.FLOOR) {
            method_18799(EntityView.toMc(SurfaceCrawler.releaseMotion(
                    EntityView.toCore(method_18798()))));
        }
        // Modes are reapplied after the surface may have changed.
        applyMovementMode();

        if (to == Surface.FLOOR) return false; // normal movement takes over

        // Clinging movement uses the crawler's velocity and moves the body directly.
        class_243 v = EntityView.toMc(crawler.velocity(
                to, EntityView.toCore(method_18798()), att.intent(), ports));
        method_18799(v);
        method_5784(class_1313.field_6308, v);
        method_29242(true);
        return true;
    }

    /**
     * Updates the surface from the distance moved since the last call and plays a step sound
     * every {@link #CRAWL_STEP} blocks while on a surface.
     */
    private void followSurface(class_3218 level) {
        // Distance moved since the previous call, zero the first time.
        class_243 p = method_73189();
        class_243 moved = lastCrawlPos != null ? p.method_1020(lastCrawlPos) : class_243.field_1353;
        lastCrawlPos = p;

        // Attach only if the crawl has not already done so this tick.
        if (surfaceTick != level.method_75260()) {
            // Here the moved vector stands in for velocity.
            SurfaceCrawler.Attachment att = crawler.attach(movementState, crawlIntent(), ports,
                    method_24828(), EntityView.toCore(moved),
                    ports.heightAboveGround(), Attr.stepHeight(this));
            movementState.setSurface(att.surface());
        }

        Surface s = movementState.surface();
        // On the floor, or after a jump of more than 2 blocks in one tick (4 squared), the step
        // distance resets.
        if (s == Surface.FLOOR || moved.method_1027() > 4.0) {
            crawlStepDistance = 0;
            return;
        }

        // Step sounds every 1.6 blocks crawled: three ticks of 0.6 reach 1.8 and play one.
        crawlStepDistance += moved.method_1033();
        if (crawlStepDistance > CRAWL_STEP) {
            crawlStepDistance = 0;
            // The sound block is probed from the box centre toward the surface, half the width for
            // walls or half the height otherwise, plus 0.5.
            double reach = (s.isWall() ? method_17681() : method_17682()) * 0.5 + 0.5;
            class_2338 peg = class_2338.method_49638(
                    method_5829().method_1005().method_1019(EntityView.toMc(s.towards().scale(reach))));
            method_5712(peg, level.method_8320(peg));
        }
    }

    /** What the crawl should do this tick: follow the driver, hold still, or head toward the move target. */
    private CrawlIntent crawlIntent() {
        // A player driver steers; an ability holding the mount freezes it; jump counts only when
        // not held in place.
        if (method_5642() instanceof class_1657 rider) {
            if (abilities.holdsMount()) return CrawlIntent.HOLD;
            return new CrawlIntent.Rider(driverInput(rider), controls.jumpPressed() && !heldInPlace());
        }
        // Any other passenger holds it still.
        if (method_5782()) return CrawlIntent.HOLD;
        // Server AI heads toward the move control target when it has speed and the target is more
        // than 0.01 squared away.
        if (!method_73183().method_8608() && field_6250 > 0) {
            class_243 toward = new class_243(method_5962().method_6236() - method_23317(),
                    method_5962().method_6235() - method_23318(),
                    method_5962().method_6237() - method_23321());
            if (toward.method_1027() > 1.0e-4) return new CrawlIntent.Toward(EntityView.toCore(toward));
        }
        return CrawlIntent.IDLE;
    }

    /** Which way the head points: the yaw on the floor, the direction of travel on a wall. */
    private Vec3 crawlFacing() {
        // On floor or ceiling the head follows the yaw and the wall facing resets.
        Surface s = movementState.surface();
        if (!s.isWall()) {
            wallFacing = Vec3.ZERO;
            wallFacingOn = s;
            return Vec3.fromYawPitch(method_36454(), 0);
        }
        // On a wall the head follows the movement since last tick, the previous wall facing if
        // still on the same surface, and a player driver's yaw.
        Vec3 moved = new Vec3(method_23317() - field_6014, method_23318() - field_6036,
                method_23321() - field_5969);
        // A facing from another surface is not carried over.
        Vec3 last = wallFacingOn == s ? wallFacing : Vec3.ZERO;
        double heading = method_5642() instanceof class_1657 rider ? rider.method_36454() : Double.NaN;
        wallFacing = CrawlIntent.headFirst(moved, last, s, heading);
        wallFacingOn = s;
        return wallFacing;
    }

    /** The surface reported by the synced data. */
    private Surface syncedSurface() {
        return Surface.byOrdinal(field_6011.method_12789(DATA_SURFACE));
    }

    /** The surface this creature clings to. */
    public Surface surface() {
        return movementState.surface();
    }

    public CrawlPose crawlPose() {
        return crawlPose;
    }

    public boolean climbing() {
        // A crawler climbs when off the floor; other mounts go by their movement mode.
        return crawler != null ? movementState.surface() != Surface.FLOOR : movementMode() == MovementMode.CLIMBING;
    }

    // ------------------------------------------------------------------------ movement spine

    @Override
    protected class_243 method_49482(class_1657 player, class_243 input) {
        // No definition: no rider movement.
        if (definition == null) return class_243.field_1353;
        // A standing mount doesn't slide unless a jump is pending or sliding was allowed.
        if (method_24828() && playerJumpPendingScale == 0.0F && isStanding()
                && !allowStandSliding) return class_243.field_1353;
        // An ability holding the mount blocks input.
        if (abilities.holdsMount()) return class_243.field_1353;
        // The ground model turns input into horizontal travel; the vertical part is dropped.
        Vec3 travel = GroundModel.travelInput(riderInput(player), movementSpec().ground());
        return new class_243(travel.x(), 0, travel.z());
    }

    @Override
    protected float method_49485(class_1657 player) {
        // At the swimming surface: 60% of ground speed but never below the swim speed; ground 0.3
        // with swim 0.1 gives 0.18, swim 0.25 gives 0.25.
        float speed = (float) Attr.movementSpeed(this);
        if (definition != null && movementMode() == MovementMode.SWIMMING_SURFACE) {
            speed = (float) Math.max(speed * 0.6, movementSpec().swim().speed());
        }
        return speed;
    }

    @Override
    protected void method_49481(class_1657 player, class_243 input) {
        super.method_49481(player, input);

        // The mount takes the rider's yaw and half the pitch; head and body yaw follow.
        method_5710(player.method_36454(), player.method_36455() * 0.5f);
        field_6241 = method_36454();
        field_6283 = field_6241;
        field_5982 = field_6241;

        if (input.field_1350 <= 0.0) gallopSoundCounter = 0;

        // Jumps only on the side that moves the mount.
        if (!canMoveThisSide()) return;

        if (method_24828()) {
            // A charged jump fires on the ground unless field_6282 is set or the mount is held;
            // pending power and air jumps reset either way.
            if (playerJumpPendingScale > 0 && !field_6282 && !heldInPlace()) {
                executeRidersJump(playerJumpPendingScale, input);
            }
            playerJumpPendingScale = 0;
            airJumpsUsed = 0;
        } else if (definition != null && controls.jumpPressed() && !heldInPlace()
                && GroundModel.airJump(movementSpec().ground(), movementMode(), false, airJumpsUsed)) {
            // Midair, each press gives an air jump while the ground model allows another; the
            // client draws its own trail.
            airJumpsUsed++;
            executeAirJump();
            if (method_73183().method_8608()) showAirJump();
        }
    }

    /** Launches upward in midair, keeping horizontal motion. */
    private void executeAirJump() {
        // Keeps horizontal speed, sets vertical to the spec's air-jump velocity, then calls
        // method_38785.
        class_243 v = method_18798();
        method_18800(v.field_1352, movementSpec().ground().airJumpVelocity(), v.field_1350);
        method_38785();
    }

    /**
     * Server side: counts air jumps of a ridden mount while airborne, with particles, sound and
     * the trail event; resets the count otherwise.
     */
    private void followAirJumps(class_3218 level) {
        // Server counter beside the driver's air jumps; it plays particles and sound, and sends
        // event 102 for looks with a trail.
        MovementSpec.Ground g = movementSpec().ground();
        // Mounts without air jumps skip it.
        if (g.airJumps() == 0) return;
        if (method_24828() || !(method_5642() instanceof class_1657)) {
            airJumpsUsed = 0;
            return;
        }
        if (controls.jumpPressed()
                && GroundModel.airJump(g, movementMode(), false, airJumpsUsed)) {
            airJumpsUsed++;
            method_38785();
            // 14 particles at the feet, spread by 40% of the width.
            level.method_65096(class_2398.field_11204, method_23317(), method_23318() + 0.1, method_23321(),
                    14, method_17681() * 0.4, 0.05, method_17681() * 0.4, 0.02);
            method_5783(sound(definition.sounds().jump(), class_3417.field_14831), 0.5f, 1.4f);
            // Seasonal and shiny looks with a trail get entity event 102.
            if (seasonalLook().flatMap(Look::airJumpTrail).isPresent()
                    || shinyForm().flatMap(Look::airJumpTrail).isPresent()) {
                level.method_8421(this, (byte) 102);
            }
        }
    }

    private void executeRidersJump(float scale, class_243 input) {
        // Jump velocity from jump strength and charge; Players.syncVelocity sends it out.
        double jumpBase = Attr.jumpStrength(this);
        double v = GroundModel.jumpVelocity(jumpBase, scale, method_23313(), 0);
        class_243 out = method_18798();
        method_18800(out.field_1352, v, out.field_1350);
        Players.syncVelocity(this);

        // Moving forward adds a forward leap boost.
        if (input.field_1350 > 0) {
            // Forward boost scaled by the spec's leap boost, 1 without a definition.
            Vec3 boost = GroundModel.jumpForwardBoost(scale, method_36454(),
                    definition != null ? movementSpec().ground().leapBoost() : 1.0);
            method_18799(method_18798().method_1031(boost.x(), 0, boost.z()));
        }
    }

    // ---------------------------------------------------------------- player-mount protocol (jump bar)

    /** Stores the charged jump power; a non-negative amount also allows sliding while standing. */
    public void method_6154(int jumpAmount) {
        // Ignored while the bar is unavailable; a negative amount becomes 0 without enabling
        // sliding.
        if (!method_6153()) return;
        if (jumpAmount < 0) jumpAmount = 0;
        else this.allowStandSliding = true;
        this.playerJumpPendingScale = (float) GroundModel.jumpPower(jumpAmount);
    }

    /** Whether the charged-jump bar is available. */
    public boolean method_6153() {
        // Needs a charged-jump spec, a saddle where required, a mode that isn't self-propelled,
        // and ground contact only when the mount has air jumps.
        return this.definition != null && movementSpec().ground().chargedJump()
                && hasSaddleIfNeeded() && !movementMode().selfPropelled()
                && (method_24828() || movementSpec().ground().airJumps() == 0);
    }

    /** Start of a charged jump: allows sliding and plays the jump sound. */
    public void method_6155(int jumpPower) {
        this.allowStandSliding = true;
        method_5783(this.definition != null ? sound(this.definition.sounds().jump(), class_3417.field_14831)
                : class_3417.field_14831, 0.4f, 1.0f);
    }

    /**
     * Empty body.
     */
    public void method_6156() {}

    // ------------------------------------------------------------------------------- riding

    /** Remembers where on the model the player clicked, for choosing a seat. */
    @Override
    public class_1269 method_5664(class_1657 player, class_243 location, class_1268 hand) {
        // The click point in body space is kept for seat choice when this player boards next.
        pendingSeatHit = toModelSpace(location);
        pendingSeatRider = player.method_5667();
        return super.method_5664(player, location, hand);
    }

    private class_243 toModelSpace(class_243 relative) {
        // Converted by undoing body yaw and size scale.
        Vec3 local = SeatMath.toModelSpace(EntityView.toCore(relative), Vec3.ZERO, field_6283, sizeScale());
        return EntityView.toMc(local);
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Without a definition, or with the type disabled, the inherited interaction runs.
        if (definition == null || !FantasyConfigs.enabled(type)) return super.method_5992(player, hand);

        // A downed beast has its own interactions.
        if (downed()) return MountDowned.interact(this, player, hand);

        class_1799 stack = player.method_5998(hand);
        boolean client = method_73183().method_8608();

        // Server players are reported to Discovery.onContact on every interaction.
        if (player instanceof class_3222 sp) Discovery.onContact(sp, this);

        // A whistle registering on this beast ends the interaction with field_5811.
        if (stack.method_7909() instanceof MountWhistleItem
                && MountWhistleItem.registersOn(stack, this, player)) return class_1269.field_5811;

        // Order matters from here: reset items, bond items, sneaking actions, challenge and taming
        // items, food, gear, saddlebags, led mobs, then riding.
        if (isTame() && MountTraining.isResetItem(stack)) {
            return training.feedResetItem(player, stack, client);
        }

        // Bond items need the owner and pass the BOND_ITEMS quest gate on the server.
        if (isTame() && isOwner(player) && stack.method_7909() instanceof BondExperienceItem bond) {
            if (!client && EarnedMounts.refuse(player, this, type, QuestGate.BOND_ITEMS)) {
                return class_1269.field_21466;
            }
            return training.feedBondItem(player, stack, bond.size().xp(), client);
        }

        OptionalInt bag = saddlebagLookedAt(player);

        // Sneaking with creatures aboard sets them down.
        if (!method_6109() && isTame() && (player.method_21823() && !method_5626(player)) && mayManage(player) && carriesCreatures()) {
            // The client reports success without dismounting; the server sets every creature down.
            if (!client) setDownCreatures(mob -> true);
            return success(client);
        }

        // Sneaking opens the inventory.
        if (!method_6109() && isTame() && player.method_21823() && mayManage(player)) {
            openInventory(player, bag.orElse(-1));
            return success(client);
        }

        // A rider clicking the mount they ride gets field_5811.
        if (method_5782() && method_5626(player)) return class_1269.field_5811;

        // An untamed beast that is not a baby refuses anyone foalKeepers.mayTame rejects.
        if (!isTame() && !method_6109() && !mayTame(player)) {
            if (!client) Players.actionBar(player, class_2561.method_43471("fantasy.taming.not_your_foal"));
            return success(client);
        }

        if (!stack.method_7960()) {
            // The challenge item tames before it is treated as food or gear.
            if (!isTame() && definition.taming().challengeOpen(challengeOf(player))
                    && definition.taming().challenge().map(spec -> matches(stack, spec.item())).orElse(false)) {
                // A challenge item goes to taming first while the challenge is open; if that
                // passes, it is tried as food and gear.
                class_1269 offered = tryItemTaming(player, stack, client);
                if (offered != class_1269.field_5811) return offered;
            }
            // Each step returns field_5811 when it did not apply, letting the next one try.
            class_1269 fed = tryFeed(player, stack, client);
            if (fed != class_1269.field_5811) return fed;
            class_1269 equipped = tryEquip(player, stack, client);
            if (equipped != class_1269.field_5811) return equipped;
            class_1269 tamed = tryItemTaming(player, stack, client);
            if (tamed != class_1269.field_5811) return tamed;
        }

        // Looking at a fitted saddlebag opens it.
        if (bag.isPresent()) {
            openInventory(player, bag.getAsInt());
            return success(client);
        }

        // Babies go no further than the inherited interaction.
        if (method_6109()) return super.method_5992(player, hand);

        // A manager leading mobs boards them instead of riding.
        if (isTame() && mayManage(player) && boardLedMobs(player, client)) return success(client);

        // Untamed beasts not yet ready for ride taming refuse riders, except the underwater-taming
        // kind.
        if (!isTame() && !tamedByRiding(player) && definition.taming().method() != TamingSpec.Method.RIDE_UNDERWATER) {
            playAngrySound();
            return success(client);
        }
        if (!isTame() && definition.taming().ridingAsksNoArmor(challengeOf(player)) && wearsArmor(player)) {
            playAngrySound();
            if (!client) Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_armor"));
            return success(client);
        }
        if (!client) {
            // EarnedMounts.refuse is called for the RIDING gate before boarding a driverless tame;
            // its result doesn't stop boarding, and mayDrive applies the gate to driver seats.
            if (isTame() && method_5642() == null && permitted(player)) EarnedMounts.refuse(player, this, type, QuestGate.RIDING);
            // The player is turned to the body heading before boarding.
            player.method_36456(field_6283);
            player.method_36457(method_36455());
            player.method_5804(this);
        }
        return success(client);
    }

    /**
     * Boards the mobs the player leads within 10 blocks; tamed pets only if they belong to the player.
     *
     * @return on the client, whether any mob could board; on the server, whether any did
     */
    private boolean boardLedMobs(class_1657 player, boolean client) {
        // Candidates within 10 blocks: not this beast, welcome as creatures, and class_1321 pets
        // only when their owner is the player.
        List<class_1308> led = Leads.ledBy(player, 10.0).stream()
                .filter(candidate -> candidate != this && welcomesCreature(candidate)
                        && (!(candidate instanceof class_1321 pet)
                                || !WorldActions.ownerOf(pet).filter(player.method_5667()::equals).isEmpty()))
                .toList();
        // The client only predicts whether anyone could board.
        if (client) return !led.isEmpty();
        boolean boarded = false;
        for (class_1308 mob : led) {
            // Leads of mobs that boarded are released.
            if (mob.method_5804(this)) {
                Leads.release(mob);
                boarded = true;
            }
        }
        return boarded;
    }

    private static class_1269 success(boolean client) {
        // The client answers field_5812, the server field_21466.
        return client ? class_1269.field_5812 : class_1269.field_21466;
    }

    /**
     * Whether the held item is refused: a lead, saddle or (on a saddled mount) carrot on a stick
     * from someone who may not manage a tame mount, or a lead from a non-owner while it carries
     * someone else. Tells the player on the server.
     */
    public boolean refusesHeldItem(class_1657 player, class_1799 stack) {
        boolean lead = stack.method_31574(class_1802.field_8719);
        // Refused for a tame mount and a non-manager holding field_8719, field_8448, or field_8868
        // while method_60953 holds; or field_8719 in the hands of a non-owner while others ride.
        boolean refused = isTame() && !mayManage(player)
                && (lead || stack.method_31574(class_1802.field_8448)
                        || stack.method_31574(class_1802.field_8868) && method_60953())
                || lead && method_5782() && !method_5626(player) && !isOwner(player);
        if (refused && !method_73183().method_8608()) Players.actionBar(player, class_2561.method_43471("fantasy.mount.not_yours"));
        return refused;
    }

    /** Owner or trusted player. */
    public boolean mayManage(class_1657 player) {
        return isOwner(player) || isTrusted(player);
    }

    @Override
    public boolean method_70984(class_1657 player) {
        // Tame beasts deny non-managers and a null player.
        if (isTame() && (player == null || !mayManage(player))) return false;
        return super.method_70984(player);
    }

    /** Whether the rider may open the mount screen: a manager sitting in the driver's seat. */
    public boolean opensMountScreenFor(class_1657 rider) {
        // Judged by the controller or synced data, not passenger order.
        return isTame() && mayManage(rider) && seatOf(rider, false).filter(Seat::isDriver).isPresent();
    }

    @Override
    protected boolean method_5860(class_1297 passenger) {
        // Always false.
        return false;
    }

    // ------------------------------------------------------------------------- who may ride

    public boolean isTrusted(class_1297 rider) {
        // Trust only counts while the server enables it.
        return trustEnabled() && trusted.contains(rider.method_5667());
    }

    public static boolean trustEnabled() {
        return FantasyConfigs.server().get(FantasySettings.Server.TRUSTED_RIDERS);
    }

    /**
     * Handles an owner's request to add a player by name or remove one by id. Only a living,
     * tame mount within range of its owner accepts it.
     */
    public void receiveTrust(class_3222 owner, boolean trusting, String name, UUID who) {
        // Requires the setting, a living tame beast, and a non-spectating owner within 8 blocks.
        if (!trustEnabled() || !method_5805() || owner.method_7325()
                || !isTame() || !isOwner(owner) || owner.method_5858(this) > TRUST_REACH * TRUST_REACH) return;

        if (!trusting) {
            // Removal is by id; driver rights are checked again because the removed player may be
            // driving.
            if (who != null && trusted.remove(who)) {
                syncTrusted();

                // Riders who lost their trust may lose their seats.
                enforceDriverRights();
            }
            return;
        }
        // Only online players can be added.
        class_3222 partner = name == null ? null
                : owner.method_51469().method_8503().method_3760().method_14566(name);
        // Names are looked up among online players; an unknown name is reported back to the owner.
        if (partner == null) {
            Players.actionBar(owner, class_2561.method_43469("fantasy.trust.not_online", name == null ? "" : name));
            return;
        }
        trustPlayer(owner, partner);
    }

    /** Adds a player to the trust list and tells the owner the outcome. */
    public void trustPlayer(class_3222 owner, class_3222 partner) {
        if (!trustEnabled() || !isTame() || !isOwner(owner)) return;
        String name = Players.name(partner);
        // ADDED syncs the list; FULL reports a limit of 16; OWNER rejects the owner; other results
        // are silent.
        switch (trusted.add(partner.method_5667(), name, owner.method_5667())) {
            case ADDED  -> {
                syncTrusted();

                Players.actionBar(owner, class_2561.method_43469("fantasy.trust.added", name));
            }
            case FULL   -> Players.actionBar(owner, class_2561.method_43469("fantasy.trust.full", 16));
            case OWNER  -> Players.actionBar(owner, class_2561.method_43471("fantasy.trust.self"));
            default     -> {}
        }
    }

    public List<TrustList.Entry> trustedPlayers() {
        return trusted.entries();
    }

    /** The synced trust list text. */
    public String trustedText() {
        return field_6011.method_12789(DATA_TRUSTED);
    }

    private void syncTrusted() {
        // Ids only; names reach clients separately through learnTrustedNames.
        field_6011.method_12778(DATA_TRUSTED, trusted.encodeIds());
    }

    /** Client: stores the names of trusted players sent by the server. */
    public void learnTrustedNames(List<TrustList.Entry> names) {
        trusted.learnNames(names);
    }

    /** Decoded-offer cache keyed on the synced string, so {@link #giftOffer} isn't a per-frame decode. */
    private String giftText = "";
    /**
     * Decoded offer for the text in giftText.
     */
    private Optional<GiftOffer> giftRead = Optional.empty();

    /**
     * A ghost answers false in method_5863 and method_5810.
     */
    private boolean ghost;

    /** What, if anything, the player has offered us. The server reads the field;
     *  clients decode the synced string. */
    public java.util.Optional<GiftOffer> giftOffer() {
        // Client: decoded only when the synced text changes.
        if (method_73183().method_8608()) {
            String encoded = field_6011.method_12789(DATA_GIFT);
            if (!encoded.equals(giftText)) {
                giftText = encoded;
                giftRead = GiftOffer.decode(encoded);
            }
            return giftRead;
        }
        return java.util.Optional.ofNullable(gift);
    }

    public void setGiftOffer(GiftOffer offer) {
        // The server field and the synced text change together; null clears both.
        gift = offer;
        field_6011.method_12778(DATA_GIFT, offer == null ? "" : offer.encode());
    }

    static double ownerReach() {
        // Fixed 8 blocks.
        return 8.0;
    }

    /** Hands the beast to a new owner. */
    void giveAway(class_3222 newOwner) {
        // Release a lead held by anyone other than the new owner.
        if (method_60953() && method_60952() != newOwner) Leads.release(this);
        // Following stops, ownership passes, the old trust list is wiped and synced, driver rights
        // are checked and event 7 is sent.
        follow.stop();
        becomeOwnedBy(newOwner);
        // Trust granted by the old owner does not carry over.
        if (!trusted.isEmpty()) {
            trusted.clear();
            syncTrusted();
        }
        enforceDriverRights();
        MountLocations.record(this);
        method_73183().method_8421(this, (byte) 7);
    }

    private class_1269 tryFeed(class_1657 player, class_1799 stack, boolean client) {
        // Only foods in the taming spec count, matched by id or by tag.
        Optional<FoodEffect> food = definition.taming().foods()
                .find(Lookup.itemId(stack), id -> Lookup.itemIn(stack, id));
        if (food.isEmpty()) return class_1269.field_5811;
        // Love can be blocked outright, or held back until the player has earned breeding.
        boolean loveBlocked = method_6479()
                || !FantasyConfigs.breedingAllowed(type)
                || isTame() && !mayManage(player);
        // A breeding quest gate only matters when love isn't blocked already.
        Optional<QuestDefinition> unearned = loveBlocked
                ? Optional.empty()
                : EarnedMounts.heldBy(player, type, QuestGate.BREEDING);
        // Probe the feed without the hold-back to tell the player when love is withheld.
        boolean refused = unearned.isPresent() && Feeding
                .feed(definition.taming(), food.get(), new FeedState(
                        isTame(), method_5618(), false,
                        method_6032(), method_6063(), temper),
                        challengeOf(player))
                .startLove();
        // The player is told which quest holds love back.
        if (refused) {
            EarnedMounts.tell(player, this,
                    QuestGate.BREEDING, unearned.get());
        }
        // The real feed blocks love in both cases.
        FeedState state = new FeedState(isTame(), method_5618(),
                loveBlocked || unearned.isPresent(),
                method_6032(), method_6063(), temper);
        FeedOutcome out = Feeding.feed(definition.taming(), food.get(),
                state, challengeOf(player));
        // Not eaten: success if the player was told about the quest, otherwise pass.
        if (!out.consumed()) return refused ? success(client) : class_1269.field_5811;

        if (!client) {
            // Healing scales by the food-healing setting.
            if (out.heal() > 0) method_6025((float) (out.heal() * FantasyConfigs.foodHealing()));
            if (out.growth() > 0 && method_6109()) {
                method_5615(out.growth());
            }
            if (out.temperDelta() > 0) {
                // Temper gain is scaled by taming speed and capped at the definition's maximum.
                temper = Math.min(definition.taming().maxTemper(), temper
                        + TemperTaming.scaledGain(out.temperDelta(), FantasyConfigs.tamingSpeed()));
            }
            if (out.startLove()) method_6480(player);
            // Creative players keep their stack whole.
            if (!player.method_31549().field_7477) stack.method_7934(1);
            training.onFed();
            // Pitch randomised within about ±0.2 around 1.
            method_5783(sound(definition.sounds().eat(), class_3417.field_15099), 1.0F,
                    1.0F + (field_5974.method_43057() - field_5974.method_43057()) * 0.2F);
        } else {
            // Client-side feedback particle.
            method_73183().method_8406(class_2398.field_11211,
                    method_23322(1.0), method_23319() + 0.5, method_23325(1.0),
                    0.0, 0.0, 0.0);
        }
        return success(client);
    }

    private class_1269 tryEquip(class_1657 player, class_1799 stack, boolean client) {
        // Only managers of tame adults equip.
        if (!isTame() || method_6109() || !mayManage(player)) return class_1269.field_5811;
        // Saddle: a creative player's stack is copied, anyone else gives up one item.
        if (definition.equipment().saddle() && !hasSaddle() && MountInventory.isSaddle(stack)) {
            if (!client) {
                inventory.setSaddle(player.method_31549().field_7477 ? stack.method_46651(1) : stack.method_7971(1));
                training.onTended();
            }
            return success(client);
        }
        // The chest item matches by id, only with chest rows and no chest fitted yet.
        if (inventory.chestRows() > 0 && !hasChest()
                && definition.equipment().chestItem().map(id -> Lookup.itemId(stack).equals(id)).orElse(false)) {
            if (!client) {
                if (!player.method_31549().field_7477) stack.method_7934(1);
                setFlag(FLAG_CHEST, true);
                method_5783(class_3417.field_14598, 1.0F, 1.0F);
                training.onTended();
            }
            return success(client);
        }
        // Armour opens the inventory for the player to place it there.
        if (definition.equipment().bodyArmor() && MountInventory.isArmor(stack)) {
            method_6722(player);
            return success(client);
        }
        if (definition.equipment().saddlebags()) return tryEquipSaddlebags(player, stack, client);
        return class_1269.field_5811;
    }

    /** Harness and saddlebag-container gestures. */
    private class_1269 tryEquipSaddlebags(class_1657 player, class_1799 stack, boolean client) {
        boolean isHarness = MountInventory.isHarness(stack);
        if (!isHarness && !MountInventory.isSaddlebagContainer(stack)) return class_1269.field_5811;
        // The client claims the gesture without knowing the outcome.
        if (client) return class_1269.field_5812;
        // In creative mode a copy is fitted, leaving the held stack untouched.
        class_1799 one = player.method_31549().field_7477 ? stack.method_46651(1) : stack;
        // A harness that doesn't fit opens the inventory; a container that doesn't fit is
        // explained by the current harness.
        boolean mounted = isHarness ? inventory.fitHarness(one) : inventory.fitContainer(one) >= 0;
        if (mounted) {
            training.onTended();
        } else if (isHarness) {
            this.method_6722(player);
        } else if (player instanceof class_3222 serverPlayer) {
            // Tell the player why the container did not fit.
            String why = switch (inventory.harness()) {
                case NONE -> "fantasy.saddlebags.no_harness";
                case BASIC -> "fantasy.saddlebags.full";
                case HEAVY -> "fantasy.saddlebags.full_heavy";
            };
            Players.actionBar(serverPlayer, class_2561.method_43471(why));
        }
        // Consume the gesture even when nothing was fitted.
        return class_1269.field_21466;
    }

    private class_1269 tryItemTaming(class_1657 player, class_1799 stack, boolean client) {
        TamingSpec taming = definition.taming();
        // Only untamed adults.
        if (isTame() || method_6109()) return class_1269.field_5811;

        if (taming.method() == TamingSpec.Method.ITEM
                && taming.item().map(spec -> matches(stack, spec.item())).orElse(false)) {
            if (!client) {
                if (!player.method_31549().field_7477) stack.method_7934(1);
                // Each attempt draws a fresh random seeded from the entity's source and scaled by
                // taming speed; failure sends event 6.
                if (taming.item().get().attempt(Rng.of(new Random(field_5974.method_43055())),
                        FantasyConfigs.tamingSpeed())) {
                    tameBy(player);
                } else {
                    method_73183().method_8421(this, (byte) 6);
                }
            }
            return success(client);
        }

        if (taming.method() == TamingSpec.Method.CHALLENGE
                && taming.challenge().map(spec -> matches(stack, spec.item())).orElse(false)) {
            // A closed challenge passes the item on.
            if (!taming.challengeOpen(challengeOf(player))) return class_1269.field_5811;
            if (client) return success(client);
            // The offer steps the player's progress; armour may reject it.
            ChallengeProgress.Step step = ChallengeProgress.offer(taming.challenge().get(),
                    challengeOf(player), wearsArmor(player));
            setChallenge(player, step.progress());
            // COMPLETED consumes the item and either tames or, for thenRide challenges, asks for a
            // ride; PROGRESS consumes it and reports what remains.
            switch (step.status()) {
                case COMPLETED -> {
                    if (!player.method_31549().field_7477) stack.method_7934(1);
                    if (taming.challenge().get().thenRide()) {
                        Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_then_ride"));
                    } else {
                        tameBy(player);
                    }
                }
                case PROGRESS -> {
                    if (!player.method_31549().field_7477) stack.method_7934(1);
                    Players.actionBar(player, class_2561.method_43469("fantasy.taming.challenge_progress",
                            step.remaining()));
                }
                case REJECTED_ARMOR ->
                        Players.actionBar(player, class_2561.method_43471("fantasy.taming.challenge_armor"));
                default -> {
                }
            }
            return success(client);
        }

        return class_1269.field_5811;
    }

    private static boolean matches(class_1799 stack, IdRef ref) {
        // A tag reference matches by tag membership, otherwise by exact id.
        return ref.tag() ? Lookup.itemIn(stack, ref.id()) : Lookup.itemId(stack).equals(ref.id());
    }

    private static boolean wearsArmor(class_1657 player) {
        // Any of four equipment slots not empty counts as armour.
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            if (!player.method_6118(slot).method_7960()) return true;
        }
        return false;
    }

    public boolean gallopingOnSurface() {
        // Only while underwater-swimming with a definition.
        if (definition == null || movementMode() != MovementMode.SWIMMING_UNDERWATER) return false;
        class_1657 driver = this.method_5642() instanceof class_1657 p ? p : null;
        // On the client another player's input isn't known, so idle input stands in for it.
        if (driver != null && method_73183().method_8608() && !driver.method_7340()) {
            // Another player's input is unknown on the client, so idle input with KEYS style
            // stands in.
            return movement.gallopsOnSurface(environment(), RiderInput.idle(method_36454()),
                    ControlStyle.KEYS);
        }
        RiderInput input = driver != null ? riderInput(driver) : wildRideInput();
        var style = method_73183().method_8608()
                ? FantasyConfigs.client()
                        .get(FantasySettings.Client.FLIGHT_CONTROLS)
                : ControlStyle.LOOK;
        return movement.gallopsOnSurface(environment(), input, style);
    }

    private RiderInput wildRideInput() {
        // Server, riderless: wild steering first, then AI input for swimmers and wild flyers, then
        // a glide for airborne non-flyers.
        if (!method_73183().method_8608() && method_5685().isEmpty()) {
            if (steeringWild()) return wildSteer;
            // The AI drives swimming beasts and wild flyers.
            boolean aquaticOrAir = movementState.mode() == MovementMode.SWIMMING_UNDERWATER
                    || movementState.mode() == MovementMode.SWIMMING_LAVA
                    || (!isTame() && type.navigation() == MountType.Navigation.FLYER);
            RiderInput ai = aquaticOrAir ? aiRideInput() : null;
            if (ai != null) return ai;
            if (!isTame() && movementState.mode().isAirborne()
                    && type.navigation() != MountType.Navigation.FLYER) {
                if (wildGlide == null || wildGlide.yaw() != method_36454()) {
                    // Glide: 0.35 forward, descending, pitch 35.
                    wildGlide = new RiderInput(0.35F, 0.0F, false, true, false,
                            method_36454(), 35.0F);
                }
                return wildGlide;
            }
        }

        // A wild beast ridden for underwater taming dives; otherwise it idles.
        boolean diving = divingWithWildRider();
        // Cached idle or diving input, rebuilt when yaw or diving changes; diving is 0.7 forward,
        // descending, pitch 25.
        if (wildInput == null || wildInput.yaw() != method_36454()
                || wildInput.descend() != diving) {
            wildInput = diving
                    ? new RiderInput(0.7F, 0.0F, false, true, false, method_36454(), 25.0F)
                    : RiderInput.idle(method_36454());
        }
        return wildInput;
    }

    /** The AI's ride intent while it navigates: steer toward the move-control target. Cached
     *  for the tick. {@code null} when there is no target. */
    private RiderInput aiRideInput() {
        // Null on the client, without speed in field_6250, or without an active path.
        if (method_73183().method_8608() || field_6250 <= 0) return null;
        var nav = method_5942();
        if (!nav.method_23966()) return null;       // no live travel target
        long now = method_73183().method_75260();
        // Computed once per tick.
        if (aiInputTick == now) return aiInput;
        aiInputTick = now;
        aiInput = computeAiRideInput();
        return aiInput;
    }

    private RiderInput computeAiRideInput() {
        // Within 0.3 horizontally and vertically gives null, so the caller falls back.
        double dx = method_5962().method_6236() - method_23317();
        double dy = method_5962().method_6235() - method_23318();
        double dz = method_5962().method_6237() - method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.3 && Math.abs(dy) < 0.3) return null;     // arrived — let it drift
        // Positive pitch descends: the vertical error becomes a downward-positive pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Clamped to ±50: a target 5 up and 5 across gives -45, a rise; 5 down gives +45.
        float pitch = (float) Math.max(-50, Math.min(50, -Math.toDegrees(Math.atan2(
                dy, Math.max(0.01, horizontal)))));
        // A move speed of 1.0 gives 0.7, see AI_CRUISE.
        float forward = (float) Math.max(0.2, Math.min(1.0, method_5962().method_6242() * AI_CRUISE));
        // Only wild beasts rise on their own.
        boolean ascend = !isTame() && dy > 1.0;
        // Descends when the target is more than 1.5 below.
        return new RiderInput(forward, 0, ascend, dy < -1.5, false, yaw, pitch);
    }

    /** AI movement pace is scaled by the beast's base movement speed; ridden beasts are
     *  unaffected. */
    @Override
    public void method_6125(float speedModifier) {
        // Only an unridden beast on the server.
        if (!method_73183().method_8608() && method_5685().isEmpty()) {
            // Recompute the pace factor only when the base speed changes.
            double base = Attr.base(this, StatKey.MOVEMENT_SPEED);
            // AiPace.of runs once per distinct base speed and its result is reused.
            if (base != aiPaceBase) {
                aiPaceBase = base;
                aiPace = (float) AiPace.of(base);
            }
            speedModifier *= aiPace;
        }
        super.method_6125(speedModifier);
    }

    private boolean divingWithWildRider() {
        return !isTame()
                && definition != null
                && definition.taming().method() == TamingSpec.Method.RIDE_UNDERWATER
                && method_31483() instanceof class_1657 && method_5799();
    }

    private void tickUnderwaterTaming(class_1657 rider) {
        // The diving beast wobbles its yaw by up to 4 degrees along a sine of field_6012 / 30.
        if (divingWithWildRider()) {
            method_36456(method_36454()
                    + (float) Math.sin(field_6012 / 30.0) * 4.0F);
            field_6283 = method_36454();
        }
        // Seconds to ticks: 10 seconds need 200.
        int required = definition.taming().underwaterSeconds() * 20;
        UnderwaterRideTaming.Step step =
                UnderwaterRideTaming.tick(challengeOf(rider),
                        required, method_5799(), ports.eyesInWater(), rider.method_5669() > 0);
        // Progress is stored per rider whatever the outcome.
        int held = step.progressTicks();
        setChallenge(rider, held);
        switch (step.result()) {
            case TAMED -> tameBy(rider);
            case THROWN -> {
                method_5772();
                playAngrySound();
                method_73183().method_8421(this, (byte) 6);
                Players.actionBar(rider, class_2561.method_43471("fantasy.taming.underwater_thrown"));
            }
            case PROGRESS -> {
                // Every 20 ticks the remaining seconds are shown, rounded up: required 200 and
                // held 20 show 9.
                if (held % 20 == 0) {
                    Players.actionBar(rider, class_2561.method_43469(
                            "fantasy.taming.underwater_hold", (required - held + 19) / 20));
                }
            }
            default -> {}
        }
    }

    /** Whether this player's challenge progress lets riding complete the taming. */
    private boolean tamedByRiding(class_1657 player) {
        return definition.taming().tamedByRiding(challengeOf(player));
    }

    /** The player's own progress or the progress credited to anyone, whichever is greater. */
    private int challengeOf(class_1657 player) {
        // Own progress 3 and ANYONE 5 gives 5.
        return Math.max(challengeProgress.getOrDefault(
                player.method_5667(), 0), challengeProgress.getOrDefault(ANYONE, 0));
    }

    private void setChallenge(class_1657 player, int progress) {
        // Any update drops the ANYONE credit and the player's old entry; a positive value is
        // reinserted at the end, so order tracks recency.
        challengeProgress.remove(ANYONE);
        challengeProgress.remove(player.method_5667());
        if (progress > 0) {
            challengeProgress.put(player.method_5667(), progress);
            // Past 16 players the oldest entry goes.
            while (challengeProgress.size() > MAX_TAMERS) {
                challengeProgress.remove(challengeProgress.keySet().iterator().next());
            }
        }
    }

    public boolean mayTame(class_1657 player) {
        return foalKeepers.mayTame(player.method_5667(), trustEnabled());
    }

    private void throwArmoured(class_1657 rider) {
        // Throws the rider, sends event 6 and rears for 20 ticks.
        method_5772();
        playAngrySound();
        method_73183().method_8421(this, (byte) 6);
        standUp();
        Players.actionBar(rider, class_2561.method_43471("fantasy.taming.challenge_armor"));
    }

    private void tickTamingRide(class_1657 rider) {
        // 50 is passed as the check value to TemperTaming.tick on each ride tick.
        int check = 50;
        TemperTaming.RideResult result = TemperTaming.tick(temper, definition.taming().maxTemper(), check,
                Rng.of(new Random(field_5974.method_43055())));
        switch (result) {
            case TAMED -> tameBy(rider);
            // A buck lowers temper through temperAfterBuck, throws the rider and rears.
            case BUCKED -> {
                temper = TemperTaming.temperAfterBuck(temper, definition.taming().maxTemper(),
                        FantasyConfigs.tamingSpeed());
                method_5772();
                playAngrySound();
                method_73183().method_8421(this, (byte) 6);
                standUp();
            }
            default -> {
            }
        }
    }

    public void tameBy(class_1657 rider) {
        // Captured before ownership changes, since isWildShiny needs the beast untamed.
        boolean wasShiny = !method_73183().method_8608() && isWildShiny();
        becomeOwnedBy(rider);
        if (rider instanceof class_3222 sp) {
            Players.triggerTame(sp, this);
            Discovery.onTamed(sp, type, wasShiny);
        }
        // Event 7 to clients, then driver rights are checked.
        method_73183().method_8421(this, (byte) 7);
        enforceDriverRights();
    }

    /**
     * Ownership only: no tame trigger, event or driver check.
     */
    public void giveTo(class_1657 owner) { becomeOwnedBy(owner); }
    /** Restore ownership to a player who is absent. */
    public void giveToAbsentOwner(UUID owner) {
        becomeOwnedBy(owner);
        enforceDriverRights();
    }

    private void becomeOwnedBy(class_1657 owner) { becomeOwnedBy(owner.method_5667()); }
    /** Sets the owner directly, without a player object. */
    public void ownForTests(UUID owner) { becomeOwnedBy(owner); }

    private void becomeOwnedBy(UUID owner) {
        // The tame flag comes first; then a wild carried item drops on the server, home and stay
        // are forgotten, the owner is synced, and taming progress, keepers and any gift offer are
        // dropped.
        setFlag(FLAG_TAME, true);
        // Drop what the beast carried while wild, on the server only.
        if (!carried.method_7960() && !method_73183().method_8608()) {
            Drops.drop(this, carried);
            carried = class_1799.field_8037;
        }
        wildHome = null;
        follow.forgetStay();
        field_6011.method_12778(DATA_OWNER, owner.toString());
        // Taming progress no longer matters once the beast is owned.
        challengeProgress.clear();
        foalKeepers.clear();
        // Withdraw any pending gift offer.
        if (!method_73183().method_8608() && gift != null) setGiftOffer(null);
    }
    @Override
    public void method_5711(byte id) {
        // 101 records the strike tick and draws the shockwave; 102 draws the air-jump trail unless
        // this side moved the mount.
        if (id == 101) { clientStrikeTick = field_6012; showStrike(); return; }
        if (id == 102) { if (!canMoveThisSide()) showAirJump(); return; }
        // 103 spawns five field_11201 particles and twelve rising field_11207 particles.
        if (id == 103) {
            for (int i = 0; i < 5; i++) method_73183().method_8406(class_2398.field_11201, method_23322(0.8), method_23318() + method_17682() * (0.6 + field_5974.method_43058() * 0.4), method_23325(0.8), 0.0, 0.0, 0.0);
            for (int i = 0; i < 12; i++) method_73183().method_8406(class_2398.field_11207, method_23322(0.9), method_23318() + field_5974.method_43058() * method_17682(), method_23325(0.9), 0.0D, 0.04D + field_5974.method_43058() * 0.04D, 0.0D);
            return;
        }
        // 100 spawns 24 particles in a ring (24 steps of this angle make a full turn) at 60% of
        // the width plus 0.3, thrown outward and up, plus ten field_11207.
        if (id == 100) {
            for (int i = 0; i < 24; i++) {
                double angle = i * 0.2617993877991494, radius = method_17681() * 0.6 + 0.3;
                method_73183().method_8406(class_2398.field_11220, method_23317() + Math.cos(angle) * radius, method_23318() + 0.2 + field_5974.method_43058() * method_17682(), method_23321() + Math.sin(angle) * radius, Math.cos(angle) * 0.08, 0.18 + field_5974.method_43058() * 0.12, Math.sin(angle) * 0.08);
            }
            for (int i = 0; i < 10; i++) method_73183().method_8406(class_2398.field_11207, method_23322(0.8), method_23318() + method_17682() * (0.5 + field_5974.method_43058() * 0.6), method_23325(0.8), 0.0, 0.05, 0.0);
            return;
        }
        // 6 and 7 spawn seven particles, field_11201 for 7 and field_11251 for 6; other ids go to
        // the super handler.
        if (id != 7 && id != 6) { super.method_5711(id); return; }
        for (int i = 0; i < 7; i++) method_73183().method_8406(id == 7 ? class_2398.field_11201 : class_2398.field_11251, method_23322(1.0), method_23319() + 0.5, method_23325(1.0), 0.0, 0.0, 0.0);
    }
    private void standUp() {
        // Standing for 20 ticks.
        setFlag(FLAG_STANDING, true);
        standCounter = 20;
    }
    @Override
    public void method_6007() {
        super.method_6007();
        // Counters run on the server; the swing flag clears after the strike animation unless a
        // class_1366 goal is running.
        if (!method_73183().method_8608() && standCounter > 0 && --standCounter == 0) setFlag(FLAG_STANDING, false);
        if (!method_73183().method_8608() && strikeAnimationTicks > 0 && --strikeAnimationTicks == 0 && !meleeGoalRunning()) method_19540(false);
    }
    public FollowState follow() { return follow; }
    /**
     * Following needs the target to carry this beast's whistle; otherwise following stops, the
     * beast stays and the player is told.
     */
    private void followOnlyWithItsWhistle(class_3218 level) {
        java.util.Optional<java.util.UUID> target = follow.target();
        if (target.isEmpty()) return;
        java.util.Optional<class_3222> player = Players.connected(level.method_8503(), target.get());
        // Offline targets are left alone.
        if (player.isEmpty() || MountWhistleItem.carriedBy(player.get(), method_5667())) return;
        follow.stop();
        stayHere();
        Players.actionBar(player.get(), class_2561.method_43469("fantasy.whistle.dropped", method_5477()));
    }
    WhistleStay stay() { return stay; }
    public void stayHere() { stay.stayHere(); }
    public void stayAtForTests(class_243 at, String dimension) { follow.stayAt(new StayPoint(at.field_1352, at.field_1351, at.field_1350, dimension)); }

    public WildBrain wildBrain() { return wildBrain; }
    /**
     * Created once; the random source is shared with abilities.
     */
    WildContext wildContext() {
        if (wildContext == null) {
            if (abilityRng == null) abilityRng = Rng.of(new java.util.Random(method_59922().method_43055()));
            wildContext = new WildContext(ports, ports, wildPorts, wildPorts, ports, FantasyConfigs.RULES, abilityRng);
        }
        return wildContext;
    }
    WildBrain.Status wildStatus() {
        // Free only with a definition, alive, no passengers, and none of method_5765,
        // method_60953, following, a target, method_6479 or pending legacy data.
        boolean free = definition != null && method_5805() && method_5685().isEmpty()
            && !method_5765() && !method_60953() && !follow.active()
            && method_5968() == null && !method_6479() && pendingLegacy == null;
        return new WildBrain.Status(isTame(), method_6109(), free);
    }
    boolean wildIdle() { return wildBrain != null && !wildBrain.running() && wildStatus().free(); }
    public java.util.Optional<String> wildRunningName() { return wildRunning(); }
    java.util.Optional<String> wildRunning() {
        return wildBrain == null ? java.util.Optional.empty()
            : wildBrain.run().map(run -> run.entry().name());
    }
    boolean wildJoin(String behavior, java.util.UUID partner, int delayTicks) {
        return wildBrain != null && wildBrain.join(wildContext(), behavior, partner, delayTicks, wildStatus());
    }
    /**
     * Returns a reason when it can't: no brain, the brain's problems joined with "; ", or nothing
     * to run here; empty on success.
     */
    public java.util.Optional<String> forceWild(String name, double pace) {
        if (wildBrain == null) return java.util.Optional.of("the mount has no definition yet");
        List<String> problems = wildBrain.check(wildContext(), name, wildStatus());
        if (!problems.isEmpty()) return java.util.Optional.of(String.join("; ", problems));
        if (wildBrain.force(wildContext(), name, pace, wildStatus()).isEmpty()) {
            return java.util.Optional.of("its kind found nothing to do it with here");
        }
        return java.util.Optional.empty();
    }
    public void triggerWander() {
        // Restarts each class_1379 goal through method_6304.
        field_6201.method_35115().forEach(wrapped -> {
            class_1352 goal = wrapped.method_19058();
            if (goal instanceof class_1379 stroll) stroll.method_6304();
        });
    }
    public boolean wandering() {
        return field_6201.method_35115().stream().anyMatch(wrapped -> wrapped.method_19056()
            && wrapped.method_19058() instanceof class_1379);
    }
    /**
     * Anonymous goal classes have an empty simple name, so the superclass name is used.
     */
    public java.util.List<String> runningGoals() {
        java.util.List<String> names = new java.util.ArrayList<>();
        field_6201.method_35115().forEach(wrapped -> {
            if (wrapped.method_19056()) {
                String name = wrapped.method_19058().getClass().getSimpleName();
                names.add(name.isEmpty() ? wrapped.method_19058().getClass().getSuperclass().getSimpleName() : name);
            }
        });
        return names;
    }
    public int wildPacked() { return field_6011.method_12789(DATA_WILD); }
    public WildState wildState() { return WildState.decode(field_6011.method_12789(DATA_WILD)); }
    public boolean wildHidden() { return WildState.hidden(field_6011.method_12789(DATA_WILD)); }
    public java.util.Optional<String> wildBehaviorName() { return wildBehaviorName(wildState()); }
    /**
     * Names the running entry by its index in the wild spec.
     */
    public java.util.Optional<String> wildBehaviorName(WildState state) {
        if (!state.active() || definition == null) return java.util.Optional.empty();
        return definition.wild().entry(state.index()).map(WildEntry::name);
    }
    /**
     * 50 ticks into a phase is 2.5 seconds.
     */
    public double wildPhaseSeconds() { return Math.max(0, field_6012 - clientWildPhaseStart) / 20.0D; }
    void setWildSteering(RiderInput input, boolean takeOff) {
        // Valid for this tick and the next.
        wildSteer = input;
        wildTakeOff = takeOff;
        wildSteerTick = method_73183().method_75260();
    }
    void clearWildSteering() { wildSteer = null; wildTakeOff = false; wildSteerTick = Long.MIN_VALUE; }
    void stopWild() {
        // Interrupts a running behaviour, stops navigation and drops steering.
        if (wildBrain != null && wildBrain.running()) wildBrain.interrupt(wildContext());
        method_5942().method_6340();
        clearWildSteering();
    }
    private boolean steeringWild() {
        // Set at tick 100: honoured at 100 and 101, not at 102.
        return wildSteer != null && method_73183().method_75260() - wildSteerTick <= 1L;
    }
    /**
     * True for mounts without seasonal flight.
     */
    public boolean flightInSeason() {
        return !abilities.has(BuiltinAbilities.SEASONAL_FLIGHT)
            || abilities.grantsFlight(abilityContext());
    }
    boolean wildCanFly() {
        // Wild flight needs an adult able to fly, not a glider, and in season.
        return definition != null && !method_6109() && movementSpec().canFly()
            && movementSpec().flight().mode() != FlightMode.GLIDE
            && (!abilities.has(BuiltinAbilities.SEASONAL_FLIGHT)
            || abilities.grantsFlight(abilityContext()));
    }
    /** Starts the strike animation and tells clients to show it. */
    void swingForWild() {
        // The same 18-tick swing as a rider blow, never shortening one already running.
        method_19540(true);
        strikeAnimationTicks = Math.max(strikeAnimationTicks, 18);
        method_73183().method_8421(this, (byte) 101);
    }
    class_1799 carried() { return carried; }
    void setCarried(class_1799 stack) { carried = stack; }
    class_243 wildHome() {
        if (wildHome == null) wildHome = method_73189();
        return wildHome;
    }
    private boolean savedHere(SaveReader record) {
        return record.getString("Dim").map(dim -> dim.equals(Levels.dimensionId(method_73183()))).orElse(true);
    }
    void rememberWeb(class_2338 pos, long until) {
        webs.remove(pos); webs.put(pos.method_10062(), until);
        while (webs.size() > Math.min(MAX_WEBS, FantasyConfigs.maxWebsPerSpider()) && method_73183() instanceof class_3218 serverLevel) {
            class_2338 oldest = webs.keySet().iterator().next();
            removeWeb(serverLevel, oldest); webs.remove(oldest);
        }
    }
    private void takeDownWebs(class_3218 level, boolean all) {
        long now = level.method_75260();
        webs.entrySet().removeIf(web -> {
            if (!all && web.getValue() > now) return false;
            if (!level.method_22340(web.getKey())) return all;
            removeWeb(level, web.getKey()); return true;
        });
    }
    private static void removeWeb(class_3218 level, class_2338 pos) {
        if (level.method_22340(pos) && level.method_8320(pos).method_27852(class_2246.field_10343)) level.method_8650(pos, false);
    }
    void requestWildLight(int light) { wildLight = Math.max(wildLight, light); }
    private void tickClientWild() {
        int packed = field_6011.method_12789(DATA_WILD);
        if (WildState.withoutHidden(packed) != clientWildPacked) {
            clientWildPhaseStart = field_6012;
            clientWildPacked = WildState.withoutHidden(packed);
        }
        if ((packed & 0xff) == 0) return;
        WildState state = WildState.decode(packed);
        java.util.Optional<WildEntry> running = definition.wild().entry(state.index());
        if (running.isEmpty()) return;
        WildEntry entry = running.get();
        if (state.phase() >= entry.behavior().phases().size()) return;
        if (abilityRng == null) abilityRng = Rng.of(new java.util.Random(method_59922().method_43055()));
        try {
            entry.behavior().clientTick(new WildView(ports, ports, wildPorts, ports, abilityRng,
                state.phase(), field_6012 - clientWildPhaseStart, state.hidden()));
        } catch (RuntimeException e) {
            if (clientWildFailures.add(entry.name())) Fantasy.LOGGER.error("A {}'s wild behaviour {} failed to draw", type.name(), entry.name(), e);
        }
    }
    @Override public boolean method_5863() { return !ghost && !wildHidden() && super.method_5863(); }
    @Override public boolean method_5810() { return !ghost && !wildHidden() && !downed() && super.method_5810(); }
    @Override public boolean method_5931() { return !downed() && super.method_5931(); }
    private float ghostAlpha = 1.0F;
    public boolean isGhost() { return ghost; }
    public void makeGhost() { this.ghost = true; }
    /** How see-through a ghost draws. */
    public float ghostAlpha() { return ghostAlpha; }
    public void ghostAlpha(float alpha) { this.ghostAlpha = alpha; }
    private int ghostTint = 0xFFFFFF;
    private boolean ghostGlows;
    float downedPool;
    float downedLeft;
    /** RGB tint for a ghost; white by default. */
    public int ghostTint() { return ghostTint; }
    public boolean ghostGlows() { return ghostGlows; }
    public void ghostTint(int rgb, boolean glows) { ghostTint = rgb; ghostGlows = glows; }
    /** A projection carries the beast's real breed and look. */
    public void ghostLooks(String variant, String marking, boolean shiny, String season) {
        field_6011.method_12778(DATA_VARIANT, variant == null ? "" : variant);
        field_6011.method_12778(DATA_MARKING, marking == null ? "" : marking);
        setFlag(FLAG_SHINY, shiny);
        field_6011.method_12778(DATA_SEASON, cleanSeason(season == null ? "" : season));
    }
    /** Server tick the beast went down. */
    long downedAt = Long.MIN_VALUE;
    private int life;
    final ReviveHold reviveHold = new ReviveHold();
    private boolean finishing;
    /** How far the client tips the model while downed; downedLeanO is the previous tick's value. */
    float downedLean;
    float downedLeanO;
    private boolean snapshotting;
    public boolean downed() { return field_6011.method_12789(DATA_DOWNED) >= 0.0F; }
    public float downedShare() { return Math.max(0.0F, field_6011.method_12789(DATA_DOWNED)); }
    public long downedUntil() { return field_6011.method_12789(DATA_DOWNED_UNTIL); }
    public float reviveProgress() { return field_6011.method_12789(DATA_REVIVE); }
    public int reviverId() { return field_6011.method_12789(DATA_REVIVER); }
    /** Server time the beast left the spirit world. */
    public long returnedAt() { return field_6011.method_12789(DATA_RETURNED_AT); }
    public long sickUntil() { return field_6011.method_12789(DATA_SICK_UNTIL); }
    void setSickUntil(long until) { field_6011.method_12778(DATA_SICK_UNTIL, until); }
    /** How far the client should currently tip the model, eased between ticks. */
    public float downedLean(float partialTick) {
        return downedLeanO + (downedLean - downedLeanO) * partialTick;
    }
    public int life() { return life; }
    void setDownedState(float share, long until) {
        field_6011.method_12778(DATA_DOWNED, share);
        field_6011.method_12778(DATA_DOWNED_UNTIL, until);
    }
    void setReviveProgress(float progress, int reviver) {
        field_6011.method_12778(DATA_REVIVE, progress);
        field_6011.method_12778(DATA_REVIVER, reviver);
    }
    void playHurtSoundFor(class_1282 source) {
        class_3414 sound = method_6011(source);
        if (sound != null) method_5783(sound, method_6107(), method_6017());
    }
    /** A saved copy of the whole mount, without its passengers. */
    public class_2487 snapshot() {
        snapshotting = true;
        try { class_2487 tag = EntityIO.save(this); tag.method_10551("Passengers"); return tag; }
        finally { snapshotting = false; }
    }
    boolean snapshotting() { return snapshotting; }
    /** Ends the beast for good, clearing its downed state first. */
    public void finishOff(class_3218 level) {
        finishing = true;
        setDownedState(-1.0F, 0L);
        reviveHold.cancel();
        WorldActions.hurt(this, level, level.method_48963().method_51847(), Float.MAX_VALUE);
        if (method_5805()) method_31472();
    }
    /** Brings the beast back from the spirit world at full health; its gear is left untouched. */
    public void returnFromSpirit(int newLife, int xpLossPercent, long now) {
        life = newLife;
        setDownedState(-1.0F, 0L);
        downedAt = Long.MIN_VALUE;
        reviveHold.cancel();
        setReviveProgress(0.0F, -1);
        pendingXpLoss = Math.max(0, xpLossPercent);
        field_6011.method_12778(DATA_RETURNED_AT, now);
        method_6033(method_6063()); training.restoreHealth(Float.MAX_VALUE);
        method_5646();
    }
    public void dropGear() { inventory.dropAll(); dropChestItem(); }
    /** The looks recorded in a mount's saved form, read from the saved NBT. */
    public record SavedLooks(String variant, String marking, boolean shiny, String season) {}
    public static SavedLooks savedLooks(class_2487 save) {
        if (!(save.method_10580("FantasyMount") instanceof class_2487 mount)) {
            return new SavedLooks("", "", false, "");
        }
        return new SavedLooks(text(mount, "Variant"), text(mount, "Marking"),
            mount.method_10580("Shiny") instanceof class_2514 shiny && Nbt.intValue(shiny) != 0,
            text(mount, "Season"));
    }
    private static String text(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2519 value ? Nbt.stringValue(value) : "";
    }
    public void restoreDowned(long until, long since) {
        if (method_73183() instanceof class_3218 level) MountDowned.restore(this, level, until, since);
    }
    /** Copies another beast's changed synced values, leaving the entity flags alone. */
    public void copyLooksFrom(FantasyBeast source) {
        java.util.List<class_2945.class_7834<?>> values = source.method_5841().method_46357();
        if (values == null) return;
        int flags = field_5990.comp_2327();
        java.util.List<class_2945.class_7834<?>> looks = values.stream()
            .filter(value -> value.comp_1115() != flags).toList();
        if (!looks.isEmpty()) field_6011.method_12779(looks);
        method_32317(0);
    }
    @Override public boolean method_5851() {
        return super.method_5851() || method_73183().method_8608() && clientGlowingVision.test(this);
    }
    public EffectSink effectSink() { return ports; }
    public WorldQuery worldQuery() { return ports; }

    public List<WorldQuery.OreSighting> rememberedOres() {
        return ports.rememberedOres();
    }

    MountPorts ports() { return ports; }

    private void registerMountGoals(MountDefinition def) {
        field_6201.method_35113(g -> true);
        field_6185.method_35113(g -> true);

        MountDefinition.Temperament temperament = def.behavior().temperament();
        boolean underwater = movementSpec().swim().mode()
                == SwimMode.UNDERWATER;
        double wander = def.behavior().wanderSpeed();

        field_6189.method_6354(!underwater);
        if (!underwater) {
            field_6201.method_6277(0, new class_1347(this) {
                @Override public boolean method_6264() {
                    return super.method_6264()
                            && (!walksOnLava() || !method_5771() || method_5799())
                            && (type.navigation() != MountType.Navigation.AMPHIBIOUS
                                || wildBrain == null || !wildBrain.running());
                }
            });
        }
        if (temperament == MountDefinition.Temperament.PASSIVE) {
            field_6201.method_6277(1, new class_1374(this, 1.3D));
        } else {
            double chase = temperament == MountDefinition.Temperament.HOSTILE ? 1.0D : 1.25D;
            field_6201.method_6277(1, new class_1366(this, chase, true));
        }
        field_6201.method_6277(2, new class_1341(this, 1.0D));
        field_6201.method_6277(0, new StayGoal(this));
        field_6201.method_6277(3, new FollowWhistleGoal(this));
        field_6201.method_6277(4, new class_1353(this, 1.0D));
        field_6201.method_6277(3, new LureVisitGoal(this));
        field_6201.method_6277(5, new WildGoal(this));
        if (type.navigation() == MountType.Navigation.FLYER) {
            field_6201.method_6277(6, new class_1395(this, wander));
        } else if (underwater) {
            field_6201.method_6277(6, new class_1378(this, wander, 40));
            field_6201.method_6277(7, new class_1394(this, wander));
        } else {
            field_6201.method_6277(6, new class_1394(this, wander));
        }
        field_6201.method_6277(8, new class_1361(this, class_1657.class, 6.0F));
        field_6201.method_6277(9, new class_1376(this));

        if (temperament != MountDefinition.Temperament.PASSIVE) {
            field_6185.method_6277(1, new class_1399(this));
        }
        if (temperament == MountDefinition.Temperament.DEFENSIVE) {
            field_6185.method_6277(2, new DefendOwnerGoal(this));
        }
        if (temperament == MountDefinition.Temperament.HOSTILE) {
            field_6185.method_6277(2, new HuntPlayersGoal(this));
        }
    }

    public boolean huntsPlayers() {
        return definition != null
                && definition.behavior().temperament() == MountDefinition.Temperament.HOSTILE
                && !isTame() && !method_6109() && !method_5782()
                && foalKeepers.isEmpty()
                && method_73183().method_8407() != class_1267.field_5801;
    }

    /** An untamed hostile beast holds off players who have a challenge in progress. */
    private boolean spares(class_1297 target) {
        return definition != null
            && definition.behavior().temperament()
                == MountDefinition.Temperament.HOSTILE
            && !isTame()
            && target instanceof class_1657 player
            && challengeProgress.containsKey(player.method_5667());
    }

    @Override
    public boolean method_6121(class_3218 level, class_1297 target) {
        /** Training counts the health the target actually lost. */
        float before = target instanceof class_1309 living ? living.method_6032() : 0;
        boolean hit = super.method_6121(level, target);
        if (hit && target instanceof class_1309 living) {
            training.onDamageDealt(Math.max(0, before - living.method_6032()));
        }
        return hit;
    }

    private boolean meleeGoalRunning() {
        for (class_4135 goal : field_6201.method_35115()) {
            if (goal.method_19056()
                    && goal.method_19058() instanceof class_1366) return true;
        }
        return false;
    }

    @Override
    public boolean method_18395(class_1309 target) {
        return !isOwner(target)
                && !method_5626(target)
                && !isTrusted(target)
                && !spares(target)
                && super.method_18395(target)
                && (!isTame() || PlayerHarm.mayHarm(this, target, true));
    }

    public void moveToPosition(double x, double y, double z, float yaw) {
        method_5808(x, y, z, yaw, 0.0F);
    }

    /** Restores this beast from the data kept in its rebirth egg. */
    public void hatchFrom(class_2487 egg, class_3218 level) {
        method_5971();
        egg = SaveSteps.upToDate(egg, Rebirth.SAVE_STEPS, "phoenix egg");
        SaveMigrations migrations = Migrations.current();
        if (egg.method_10580("Variant") instanceof class_2519 v) {
            String saved = Nbt.stringValue(v);
            field_6011.method_12778(DATA_VARIANT, migrations.map(
                            type.id(), SaveMigrations.Kind.VARIANT, saved)
                    .orElse(saved));
        }
        if (egg.method_10580("Marking") instanceof class_2519 mk) {
            String saved = Nbt.stringValue(mk);
            field_6011.method_12778(DATA_MARKING, migrations.map(
                            type.id(), SaveMigrations.Kind.MARKING, saved)
                    .orElse(saved));
        }
        if (egg.method_10580("Shiny") instanceof class_2514 d) {
            setFlag(FLAG_SHINY, Nbt.doubleValue(d) != 0);
        }
        if (egg.method_10580("Season") instanceof class_2519 season) {
            field_6011.method_12778(DATA_SEASON, cleanSeason(Nbt.stringValue(season)));
        }
        if (egg.method_10580("Owner") instanceof class_2495 own
                && own.method_10588().length == 4) {
            field_6011.method_12778(DATA_OWNER, class_4844.method_26276(own.method_10588()).toString());
            setFlag(FLAG_TAME, true);
        }
        if (egg.method_10580("Progression") instanceof class_2487 p) {
            training.fromTag(p);
        }
        if (egg.method_10580("Stats") instanceof class_2487 s) {
            Map<StatKey, Double> values = new LinkedHashMap<>();
            for (StatKey key : StatKey.values()) {
                if (s.method_10580(key.jsonName()) instanceof class_2514 d) {
                    double value = Nbt.doubleValue(d);
                    if (Double.isFinite(value)) values.put(key, value);
                }
            }
            keptStats = RolledStats.of(values);
            rolledStats = keptStats;
            preservedStats = Preserved.unknown(s, STAT_KEYS);
            statsRolled = !keptStats.isEmpty();
            fitStatsToDefinition();
            Attr.apply(this, rolledStats);
            method_6033(method_6063());
        }
        if (egg.method_10580("Cooldowns") instanceof class_2487 cds) {
            Map<String, Integer> saved = new LinkedHashMap<>();
            for (String id : Nbt.keys(cds)) {
                if (cds.method_10580(id) instanceof class_2514 ticks) {
                    saved.put(id, Nbt.intValue(ticks));
                }
            }
            restoreCooldowns(saved, migrations);
        }
        if (egg.method_10580("Name") instanceof class_2519 n) {
            method_5665(class_2561.method_43470(
                    Nbt.stringValue(n)));
        }
        /** Hatches as a young beast. */
        method_5614(-FantasyConfigs.growUpTicks());
        if (!statsRolled) onFirstSpawn();
    }

    public MountInventory inventory() { return inventory; }

    void onEquipmentChanged(boolean saddled, boolean armored, int armorTint,
                            ArmorMaterial material, byte saddlebags) {
        boolean wasSaddled = hasSaddle();
        Saddlebags.Harness wasHarness = saddlebagHarness();
        int hadContainers = saddlebagContainers();
        setFlag(FLAG_SADDLED, saddled);
        setFlag(FLAG_ARMORED, armored);
        field_6011.method_12778(DATA_ARMOR_TINT, armorTint);
        field_6011.method_12778(DATA_ARMOR_MATERIAL, (byte) material.ordinal());
        field_6011.method_12778(DATA_SADDLEBAGS, saddlebags);
        /** No equip sounds during the first ticks of the entity's life. */
        if (field_6012 <= 20) return;
        Saddlebags.Harness harness = Saddlebags.harness(saddlebags);
        if ((!wasSaddled && saddled) || (harness != wasHarness && harness != Saddlebags.Harness.NONE)) {
            method_5783(Sounds.saddle(), 0.5F, 1.0F);
        }
        if ((Saddlebags.fittedMask(saddlebags) & ~hadContainers) != 0) {
            method_5783(class_3417.field_14598, 1.0F, 1.0F);
        }
    }

    /** Opens the inventory without picking a container. */
    @Override
    public void method_6722(class_1657 player) {
        openInventory(player, -1);
    }

    private void openInventory(class_1657 player, int container) {
        if (method_73183().method_8608()) return;
        if (!(player instanceof class_3222 serverPlayer) || !mayOpenInventory(player)) return;
        int openedAt = MountMenu.openedAt(this, container);
        training.onTended();
        Services.PLATFORM.openMenu(serverPlayer, new class_747(
                (id, playerInventory, opener) -> new MountMenu(
                        ModMenus.MOUNT.get(), id, playerInventory, this, openedAt),
                method_5476()), buf -> MountMenu.writeOpenData(buf, this, openedAt,
                isOwner(player)));
        if (openedAt != -1) {
            method_5783(inventory.containerSound(openedAt, true), 0.5F,
                    field_5974.method_43057() * 0.1F + 0.9F);
        }
    }

    /** Tame and manageable; a rider needs the mount screen, anyone else an unridden beast. */
    public boolean mayOpenInventory(class_1657 player) {
        if (!isTame() || !mayManage(player)) return false;
        if (method_5626(player)) return opensMountScreenFor(player);
        return !method_5782();
    }

    /** Which fitted saddlebag the player is looking at, or empty. */
    public OptionalInt saddlebagLookedAt(class_1657 player) {
        int fitted = saddlebagContainers();
        if (fitted == 0 || seats == null || method_6109()
                || !isTame() || method_5782() || !mayManage(player)) {
            return OptionalInt.empty();
        }
        Vec3 eye = SeatMath.toModelSpace(EntityView.toCore(player.method_33571()),
                EntityView.toCore(method_73189()), field_6283, 1.0);
        Vec3 look = Vec3.fromYawPitch(player.method_36454(), player.method_36455())
                .rotateYaw(-field_6283);
        return Saddlebags.pick(seats.layout().saddlebags(), fitted, eye, look, 8.0);
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        if (TamedImmortality.absorb(this, level, source)) return false;
        if (downed()) return MountDowned.hurt(this, level, source, amount);
        return super.method_64397(level, source, modifyDamage(source, amount));
    }

    private float modifyDamage(class_1282 source, float amount) {
        if (wildBrain != null && wildBrain.running() && amount > 0) {
            wildBrain.interrupt(wildContext());
        }
        /** A spared challenger who attacks loses their challenge progress. */
        if (spares(source.method_5529())) {
            setChallenge((class_1657) source.method_5529(), 0);
        }
        if (TamedImmortality.protects(this, source)) return 0.0F;
        if (definition == null || source.method_48789(class_8103.field_42242)) return amount;
        if (follow.immune() && !method_5782() && followTargetHere()) return 0.0F;
        return abilities.modifyIncomingDamage(abilityContext(), DamageKinds.of(source), amount);
    }

    @Override
    public boolean method_5747(double distance, float multiplier, class_1282 source) {
        if (fallImmune()) return false;
        /** The height of its own full jump does not count toward fall damage. */
        return super.method_5747(Math.max(0, distance - ownJumpHeight()), multiplier, source);
    }

    /** Apex of this beast's own full jump. */
    private double ownJumpHeight() {
        if (definition == null || stalled) return 0;
        double velocity = Attr.fullJumpVelocity(this, movementSpec().ground().chargedJump());
        return GroundModel.jumpApex(velocity, Attr.gravity(this));
    }

    private boolean fallImmune() {
        if (definition == null) return false;
        if (stalled && FantasyConfigs.RULES.fallDamageOnStall()) return false;
        return abilities.modifyIncomingDamage(abilityContext(), DamageKind.FALL, 1.0F) <= 0.0F;
    }

    @Override
    public void method_6078(class_1282 source) {
        if (method_73183() instanceof class_3218) carry.release(false);
        if (method_73183() instanceof class_3218 level && !webs.isEmpty()) {
            takeDownWebs(level, true);
        }
        if (method_73183() instanceof class_3218 level
                && !finishing && MountDowned.tryDown(this, level, source)) {
            return;
        }
        MountLocations.recordDeath(this);
        if (method_73183() instanceof class_3218 && definition != null) {
            int slowFall = 20 * FantasyConfigs.server().get(FantasySettings.Server.FLIGHT_DEATH_SLOW_FALL).intValue();
            if (movementMode().isAirborne() && slowFall > 0) {
                for (class_1297 passenger : method_5685()) {
                    if (passenger instanceof class_1309 living) {
                        living.method_6092(Effects.instance(EffectKind.SLOW_FALLING, slowFall, 0));
                    }
                }
            }
            Optional<Id> takeover = abilities.onDeath(abilityContext());
            if (takeover.filter(BuiltinAbilities.REBIRTH::equals).isPresent()
                    && Rebirth.perform(this)) return;
        }
        super.method_6078(source);
    }

    /** Drops the chest item, if fitted, and clears the chest flag. */
    void dropChestItem() {
        if (!hasChest() || definition == null) return;
        definition.equipment().chestItem()
                .flatMap(Lookup::item)
                .ifPresent(item -> Drops.drop(this, new class_1799(item)));
        setFlag(FLAG_CHEST, false);
    }

    @Override
    protected void method_16078(class_3218 level) {
        super.method_16078(level);
        inventory.dropAll();
        dropChestItem();
        if (!carried.method_7960()) {
            Drops.drop(this, carried);
            carried = class_1799.field_8037;
        }
    }

    private class_3414 sound(Optional<Id> id, class_3414 fallback) {
        return id.flatMap(Lookup::sound).orElse(fallback);
    }

    protected class_3414 method_5994() {
        if (definition == null || wildHidden()) return null;
        return definition.sounds().ambient().flatMap(Lookup::sound).orElse(null);
    }

    protected class_3414 method_6011(class_1282 source) {
        return definition == null ? class_3417.field_14940
                : sound(definition.sounds().hurt(), class_3417.field_14940);
    }

    protected class_3414 method_6002() {
        if (!method_73183().method_8608() && !finishing
                && MountDowned.wouldDown(this)) {
            return null;
        }
        return definition == null ? class_3417.field_14732
                : sound(definition.sounds().death(), class_3417.field_14732);
    }

    private void playAngrySound() {
        if (definition == null) return;
        definition.sounds().angry().flatMap(Lookup::sound).ifPresent(s -> method_5783(s, 1.0F, 1.0F));
    }

    @Override
    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (method_5701()) return;
        if (method_29504()) {
            super.method_5783(sound, volume, pitch);
        } else {
            playBoundSound(sound, method_5634(), volume, pitch);
        }
    }

    /** Plays a sound attached to this entity in the given category. */
    public void playBoundSound(class_3414 sound, class_3419 source, float volume, float pitch) {
        method_73183().method_43129(null, this, sound, source, volume, pitch);
    }

    /** True when the point lies within the body's box grown by 1.5 blocks. */
    boolean soundsFromBody(Vec3 at) {
        return method_5829().method_1014(1.5).method_1008(at.x(), at.y(), at.z());
    }

    @Override
    protected void method_5712(class_2338 pos, class_2680 block) {
        if (definition == null || hasAbility(BuiltinAbilities.SILENT_STEPS) || block.method_51176()) return;
        if (method_5782() && definition.sounds().gallop().isPresent()) {
            gallopSoundCounter += 1;
            if (gallopSoundCounter > 5 && gallopSoundCounter % 3 == 0) {
                method_5783(sound(definition.sounds().gallop(), class_3417.field_14987), 0.15F, 1.0F);
                return;
            }
        }
        Optional<class_3414> step = definition.sounds().step().flatMap(Lookup::sound);
        if (step.isPresent()) method_5783(step.get(), 0.15F, 1.0F);
        else super.method_5712(pos, block);
    }

    @Override
    public boolean method_21749() {
        return hasAbility(BuiltinAbilities.SILENT_STEPS) || super.method_21749();
    }

    /**
     * Whether the stack is a food that puts this beast in love.
     */
    public boolean method_6481(class_1799 stack) {
        if (definition == null || !FantasyConfigs.breedingAllowed(type)) return false;
        return definition.taming().foods().find(Lookup.itemId(stack), name -> Lookup.itemIn(stack, name))
            .map(FoodEffect::love)
            .orElse(false);
    }

    /** Both tame, of the same type, not ridden and in love. */
    public boolean method_6474(class_1429 other) {
        if (other == this) return false;
        return other instanceof FantasyBeast mate
            && mate.type == type
            && isTame() && mate.isTame()
            && !method_5782() && !mate.method_5782()
            && method_6479() && mate.method_6479();
    }

    public class_1296 method_5613(class_3218 level, class_1296 partner) {
        if (!(partner instanceof FantasyBeast mate) || definition == null) return null;

        FantasyBeast child = ModEntities.create(type, level);
        if (child == null) return null;

        if (mate == this) {
            // Breeding with itself gives a freshly rolled foal.
            child.onFirstSpawn();
            child.keepIfNotWild(false);
            return child;
        }

        Rng rng = Rng.of(new Random(field_5974.method_43055()));

        child.rolledStats = Breeding.inherit(definition.stats(), rolledStats, mate.rolledStats, rng);
        child.keptStats = child.rolledStats;
        child.statsRolled = true;
        Attr.apply(child, child.rolledStats);
        child.method_6033(child.method_6063());

        // Variant, marking and shininess are inherited from the parents.
        MountData.get(false).variantSet(definition.variants()).ifPresent(set -> {
            child.field_6011.method_12778(DATA_VARIANT, set.inheritVariant(variantId(), mate.variantId(), rng).id());
            child.field_6011.method_12778(DATA_MARKING, set.inheritMarking(markingId(), mate.markingId(), rng).id());
            child.setFlag(FLAG_SHINY, set.shiny().isPresent() && Look.inherit(isShiny(), mate.isShiny(), rng,
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_ODDS),
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_BREEDING_ODDS),
                    FantasyConfigs.server().get(FantasySettings.Server.SHINY_PARENT_ODDS)));
        });

        // Mark as bred.
        child.setFlag(FLAG_BRED, true);
        return child;
    }

    /**
     * Puts both parents on cooldown and sets the foal up.
     */
    @Override
    public void method_49794(class_3218 level, class_1429 partner, class_1296 offspring) {
        super.method_49794(level, partner, offspring);

        int rest = FantasyConfigs.breedingCooldownTicks();
        method_5614(rest);
        if (partner instanceof FantasyBeast) partner.method_5614(rest);

        if (offspring instanceof FantasyBeast foal) {
            foal.method_5614(-FantasyConfigs.growUpTicks());
            foal.method_5971();
            foal.keepFor(this, partner);
        }

        // Breeding counts toward both parents' training.
        if (offspring != null) {
            training.onBred();
            if (partner instanceof FantasyBeast mate && mate != this) mate.training.onBred();
        }
    }

    /**
     * Records who may keep the foal: the breeder, both owners and everyone they trust.
     */
    private void keepFor(FantasyBeast mother, class_1429 partner) {
        foalKeepers.clear();
        foalKeepers.addKeeper(mother.breederOf(partner));
        mother.ownerUuid().ifPresent(foalKeepers::addKeeper);
        FantasyBeast mate = partner instanceof FantasyBeast other && other != mother ? other : null;
        if (mate != null) mate.ownerUuid().ifPresent(foalKeepers::addKeeper);

        mother.trusted.entries().forEach(e -> foalKeepers.addTrusted(e.id()));
        if (mate != null) mate.trusted.entries().forEach(e -> foalKeepers.addTrusted(e.id()));
    }

    /** The shared owner if both parents have the same one, else the player who caused the breeding, else this owner. */
    private UUID breederOf(class_1429 partner) {
        Optional<UUID> owner = ownerUuid();
        if (owner.isPresent() && partner instanceof FantasyBeast mate && owner.equals(mate.ownerUuid())) {
            return owner.get();
        }
        class_3222 loving = method_6478();
        return loving != null ? loving.method_5667() : owner.orElse(null);
    }

    @Override
    public class_1315 method_5943(class_5425 level, class_1266 difficulty, class_3730 reason, class_1315 data) {
        onFirstSpawn();

        boolean generating = reason == class_3730.field_16472;
        boolean wild = reason == class_3730.field_16459 || generating;
        keepIfNotWild(wild);

        class_1315 group = super.method_5943(level, difficulty, reason, data);

        // Wild spawns bring companions unless they were brought along themselves.
        if (wild && !brought) MountSpawning.bringCompanions(this, level, difficulty, generating, group);

        return group;
    }

    // lure

    /**
     * Sends this beast to a lure bowl until the given time.
     */
    public void headForLure(class_2338 bowl, long until) {
        if (!bowl.equals(lureBowl)) atLure = false;
        lureBowl = bowl.method_10062();
        lureUntil = until;
    }

    /** Forgets the lure. */
    public void leaveLure() {
        lureBowl = null;
        atLure = false;
    }

    /** Marks this beast as at the bowl if that bowl is its current lure. */
    void markAsNearAsItCan(class_2338 bowl) {
        atLure = bowl.equals(lureBowl);
    }

    /**
     * Whether this beast has reached the given bowl while its lure is still active.
     */
    public boolean cameAsNearAsItCan(class_2338 bowl, long now) {
        return atLure && lureBowl(now).filter(bowl::equals).isPresent();
    }

    Optional<class_2338> lureBowl(long now) {
        if (lureBowl != null && now > lureUntil) lureBowl = null;
        return Optional.ofNullable(lureBowl);
    }

    /** Marks this beast as brought along by another beast's spawn. */
    void broughtByAnother() {
        brought = true;
    }

    private void keepIfNotWild(boolean wild) {
        wildBorn = wild;
        if (!wild) method_5971();
    }

    private void onFirstSpawn() {
        rollStats();
        if (definition != null && variantId().isEmpty()) {
            MountData.get(false).variantSet(definition.variants()).ifPresent(this::pickVariant);
        }
    }

    // Variant

    /**
     * Particle tint from the drawn look, else from the variant.
     */
    public OptionalInt particleTint() {
        if (definition == null) return OptionalInt.empty();
        String variant = variantId();
        Look look = drawnLook().orElse(null);
        // Recompute only when the definition, variant or look changed.
        if (definition != tintDefinition || !variant.equals(tintVariant) || look != tintLook) {
            var set = MountData.get(method_73183().method_8608()).variantSet(definition.variants());
            if (set.isEmpty()) return OptionalInt.empty();

            Optional<Color> color = look == null ? Optional.empty() : look.particleTint();
            if (color.isEmpty()) color = set.get().variant(variant).flatMap(Variant::particleTint);
            tint = color.map(c -> OptionalInt.of(c.rgb())).orElse(OptionalInt.empty());
            tintDefinition = definition;
            tintVariant = variant;
            tintLook = look;
        }
        return tint;
    }

    private void pickVariant(VariantSet set) {
        Rng rng = Rng.of(new Random(field_5974.method_43055()));
        field_6011.method_12778(DATA_VARIANT, set.pickVariant(rng).id());
        field_6011.method_12778(DATA_MARKING, set.pickMarking(rng).id());
        setFlag(FLAG_SHINY, set.shiny().isPresent() && Look.roll(rng, FantasyConfigs.server().get(FantasySettings.Server.SHINY_ODDS)));

        // At most one seasonal look, and only where the set has one for that season.
        for (Season season : Season.values()) {
            if (set.look(season).isPresent()
                    && FantasyConfigs.seasonSpawns(season)
                    && Look.roll(rng, FantasyConfigs.seasonOdds(season))) {
                setSeason(Optional.of(season));
                break;
            }
        }
    }

    // Stats

    private void rollStats() {
        if (definition == null) return;
        rolledStats = StatRoller.roll(definition.stats(), Rng.of(new Random(field_5974.method_43055())));
        keptStats = rolledStats;
        statsRolled = true;
        Attr.apply(this, rolledStats);
        method_6033(method_6063());
    }

    public RolledStats rolledStats() {
        return rolledStats;
    }

    public RolledStats keptStats() {
        return keptStats;
    }

    /**
     * A copy of the preserved stat data.
     */
    class_2487 preservedStats() {
        return preservedStats.method_10553();
    }

    /**
     * Only untamed, unridden beasts that carry nothing and have no challenge progress despawn.
     */
    public boolean method_5974(double distanceSquared) {
        return (FantasyConfigs.despawnFarAway() || type.spawnCategory().movesOn())
            && !isTame() && !method_5782() && !method_60953()
            && carried.method_7960()
            && challengeProgress.isEmpty();
    }

    @Override
    public boolean method_17326() {
        return super.method_17326() || type.spawnCategory().movesOn() && (isTame() || !challengeProgress.isEmpty());
    }

    @Override
    public float method_6144(class_2338 pos, class_4538 level) {
        return switch (type.spawnCategory()) {
            case CREATURE -> super.method_6144(pos, level);
            case CAVE_CREATURE -> 0;
            case MONSTER -> -level.method_42309(pos);
        };
    }

    @Override
    public boolean method_5979(class_1936 level, class_3730 reason) {
        if (type.spawnCategory() == MountType.SpawnCategory.CREATURE && goesByItsSpec(level, method_24515())) return true;
        return super.method_5979(level, reason);
    }

    private boolean goesByItsSpec(class_1936 level, class_2338 pos) {
        if (inFluid(type.placement()) || !level.method_8597().comp_642()) return true;
        Optional<SpawnSpec> spec = MountData.get(false).spawn(type.id());
        if (spec.isEmpty()) return false;
        if (level.method_8314(class_1944.field_9284, pos) > 0) return spec.get().conditions().time() == SpawnSpec.Time.NIGHT;
        // Without sky light, the spawn must be in one of the cave biomes.
        class_6880<class_1959> biome = level.method_23753(pos);
        return java.util.stream.Stream.concat(spec.get().caveBiomes().stream(), spec.get().optionalCaveBiomes().stream())
            .anyMatch(entry -> LevelPlace.biomeIs(biome, entry))
            || IntegrationSpawns.inCaves(biome, type);
    }

    @Override
    public boolean method_5957(class_4538 level) {
        return inFluid(type.placement()) ? level.method_8606(this) : super.method_5957(level);
    }

    private static boolean inFluid(MountType.SpawnPlacement placement) {
        return placement == MountType.SpawnPlacement.IN_WATER || placement == MountType.SpawnPlacement.IN_LAVA;
    }

    // Snapshot save/load

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        MountLocations.record(this);

        // Legacy data not yet read is written back unchanged.
        if (pendingLegacyTag != null) {
            output.method_71468(PENDING_LEGACY_KEY, class_2487.field_25128, pendingLegacyTag);
            return;
        }

        save(SaveIO.writer(output).child("FantasyMount"));

        if (!snapshotting) MountDowned.onSaved(this);
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);

        // Current saves use the FantasyMount child; anything else is read as legacy data.
        Optional<class_11368> ours = input.method_71420("FantasyMount");
        if (ours.isPresent()) {
            load(SaveIO.reader(ours.get()));
            return;
        }

        Optional<class_2487> pending = input.method_71426(PENDING_LEGACY_KEY, class_2487.field_25128);
        readLegacy(pending.orElseGet(() -> SaveIO.wholeCompound(input)));
    }

    private void save(SaveWriter out) {
        // Keys this build does not read are written back as they were.
        Preserved.write(out, preservedKeys);

        out.putInt("Schema", 1);
        out.putInt("DataVersion", 2);
        out.putString("Variant", variantId());
        out.putString("Marking", markingId());
        out.putBoolean("Tame", isTame());
        out.putBoolean("Bred", isBred());
        out.putBoolean("Shiny", isShiny());
        out.putBoolean("ArmorHidden", armorHidden());
        if (!field_6011.method_12789(DATA_SEASON).isEmpty()) out.putString("Season", field_6011.method_12789(DATA_SEASON));
        out.putBoolean("WildBorn", wildBorn);
        out.putBoolean("Chest", hasChest());
        ownerUuid().ifPresent(owner -> out.putUuid("Owner", owner));
        out.putInt("Temper", temper);
        // Highest progress of any tamer.
        out.putInt("ChallengeProgress", challengeProgress.values().stream().mapToInt(Integer::intValue).max().orElse(0));
        // Progress per tamer.
        SaveWriter tamers = out.child("ChallengeProgressBy");
        int t = 0;
        for (var entry : challengeProgress.entrySet()) {
            if (entry.getKey().equals(ANYONE)) continue;
            tamers.putUuid("P" + t, entry.getKey());
            tamers.putInt("N" + t, entry.getValue());
            t++;
        }
        tamers.putInt("Count", t);
        foalKeepers.breeder().ifPresent(breeder -> out.putUuid("BredBy", breeder));
        if (!foalKeepers.isEmpty()) {
            // Who may keep the foal.
            SaveWriter keepers = out.child("BredKeepers");
            List<UUID> owners = foalKeepers.keepers();
            for (int k = 0; k < owners.size(); k++) keepers.putUuid("K" + k, owners.get(k));
            keepers.putInt("Keepers", owners.size());
            List<UUID> friends = foalKeepers.trusted();
            for (int k = 0; k < friends.size(); k++) keepers.putUuid("T" + k, friends.get(k));
            keepers.putInt("Trusted", friends.size());
        }
        out.putString("Mode", movementState.mode().name());
        out.putFloat("Stamina", (float) movementState.stamina());
        // The floor surface is the default and is not written.
        if (movementState.surface() != Surface.FLOOR) out.putString("Surface", movementState.surface().name());
        out.putBoolean("StatsRolled", statsRolled);

        // Preserved stat data plus the kept stats.
        SaveWriter stats = out.child("Stats");
        Preserved.write(stats, preservedStats);
        for (StatKey key : keptStats.keys()) {
            keptStats.get(key).ifPresent(value -> stats.putFloat(key.jsonName(), (float) value));
        }

        SaveWriter trust = out.child("Trusted");
        int i = 0;
        for (TrustList.Entry entry : trusted.entries()) {
            // The name is saved with the id.
            trust.putUuid("T" + i, entry.id());
            trust.putString("N" + i, entry.name());
            i++;
        }
        trust.putInt("Count", i);

        if (seats != null) {
            SaveWriter seatMap = out.child("Seats");
            java.util.Map<String, UUID> occupied = seats.snapshot();
            // Riders who left this tick still get their seat saved.
            leftThisTick.forEach((index, rider) -> {
                if (index < seats.layout().size() && !occupied.containsValue(rider)) {
                    occupied.putIfAbsent(seats.layout().seat(index).id(), rider);
                }
            });
            occupied.forEach(seatMap::putUuid);
        }

        // The live light position, else the stale one.
        class_2338 light = lightPos != null ? lightPos : staleLightPos;
        if (light != null) {
            SaveWriter lightOut = out.child("Light");
            lightOut.putInt("X", light.method_10263());
            lightOut.putInt("Y", light.method_10264());
            lightOut.putInt("Z", light.method_10260());
            lightOut.putString("Dim", lightPos == null && staleLightDim != null ? staleLightDim
                : com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
        }

        SaveWriter reserved = out.child("ReservedSeats");
        int r = 0;
        for (var entry : seatReservations.entrySet()) {
            reserved.putUuid("P" + r, entry.getKey());
            reserved.putString("S" + r, entry.getValue().seat());
            if (entry.getValue().since() != SeatReservation.UNHELD) {
                reserved.putLong("T" + r, entry.getValue().since());
            }
            r++;
        }
        reserved.putInt("Count", r);
        SaveWriter cooldowns = out.child("Cooldowns");
        abilities.saveCooldowns().forEach((id, ticks) -> cooldowns.putInt(id.toString(), ticks));

        SaveWriter crew = out.child("CrewCooldowns");
        abilities.saveCrewCooldowns().forEach(crew::putInt);

        out.putItems("Inventory", inventory.items());
        if (!inventory.overflow().isEmpty()) out.putItems("Overflow", inventory.overflow());
        // Item data that could not be read is kept as it was.
        out.putCompounds("PreservedItems", inventory.unreadable());
        if (inventory.hasSaddlebags()) out.putString("Cargo", CARGO_SADDLEBAGS);
        follow.save(out);
        if (!carried.method_7960()) out.putItems("Hoard", java.util.List.of(carried));
        if (!webs.isEmpty()) {
            SaveWriter webList = out.child("Webs");
            webList.putString("Dim", com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
            int n = 0;
            for (var web : webs.entrySet()) {
                webList.putInt("X" + n, web.getKey().method_10263());
                webList.putInt("Y" + n, web.getKey().method_10264());
                webList.putInt("Z" + n, web.getKey().method_10260());
                webList.putLong("T" + n, web.getValue());
                n++;
            }
            webList.putInt("Count", n);
        }
        if (wildHome != null) {
            SaveWriter home = out.child("Home");
            home.putString("Dim", com.galvomex.fantasy.compat.Levels.dimensionId(method_73183()));
            home.putFloat("X", (float) wildHome.field_1352);
            home.putFloat("Y", (float) wildHome.field_1351);
            home.putFloat("Z", (float) wildHome.field_1350);
        }
        training.save(out.child("Progression"));
        out.putFloat("Health", method_6032());
        out.putInt("Life", life);
        MountDowned.save(this, out);
        if (pendingXpLoss > 0) out.putInt("RevivalXpLoss", pendingXpLoss);
    }

    private SaveReader upToDate(SaveReader saved) {
        int version = SaveVersion.of(saved.getInt("DataVersion", 1));
        if (version < SAVE_STEPS.latest()) {
            return SaveIO.readerOf(SAVE_STEPS.upgrade(saved.whole(), version), method_73183().method_30349());
        }
        if (SaveVersion.isNewer(version) && SaveSteps.firstNewer("mounts")) {
            Fantasy.LOGGER.info(
                    "This world was saved by a newer Fantasy Mounts (mount save data version {}, "
                            + "this build writes {}): what this build doesn't know is kept as it is",
                    version, 2);
        }
        return saved;
    }

    private void load(SaveReader saved) {
        SaveReader in = upToDate(saved);
        // Keys this build doesn't know are kept for the next save.
        preservedKeys = Preserved.unknown(in, SAVE_KEYS);
        SaveMigrations renames = Migrations.current();
        Id me = type.id();
        in.getString("Variant").ifPresent(v -> field_6011.method_12778(DATA_VARIANT,
                renames.map(me, SaveMigrations.Kind.VARIANT, v).orElse(v)));
        in.getString("Marking").ifPresent(v -> field_6011.method_12778(DATA_MARKING,
                renames.map(me, SaveMigrations.Kind.MARKING, v).orElse(v)));
        setFlag(FLAG_TAME, in.getBoolean("Tame", false));
        setFlag(FLAG_BRED, in.getBoolean("Bred", false));
        setFlag(FLAG_SHINY, in.getBoolean("Shiny", false));
        setFlag(FLAG_ARMOR_HIDDEN, in.getBoolean("ArmorHidden", false));
        field_6011.method_12778(DATA_SEASON,
                in.getString("Season").map(FantasyBeast::cleanSeason).orElse(""));
        wildBorn = in.getBoolean("WildBorn", !method_5947());
        setFlag(FLAG_CHEST, in.getBoolean("Chest", false));
        field_6011.method_12778(DATA_OWNER, in.getUuid("Owner").map(UUID::toString).orElse(""));
        life = Math.max(0, in.getInt("Life", 0));
        MountDowned.load(this, in);
        pendingXpLoss = Math.max(0, in.getInt("RevivalXpLoss", 0));
        temper = Math.max(0, in.getInt("Temper", 0));
        // Per-tamer challenge progress; an older save's single count is kept for anyone.
        challengeProgress.clear();
        in.child("ChallengeProgressBy").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            for (int i = 0; i < n && i < MAX_TAMERS; i++) {
                Optional<UUID> who = m.getUuid("P" + i);
                int left = m.getInt("N" + i, 0);
                if (who.isPresent() && left > 0) challengeProgress.put(who.get(), left);
            }
        });
        int legacyChallenge = in.getInt("ChallengeProgress", 0);
        if (legacyChallenge > challengeProgress.values().stream()
                .mapToInt(Integer::intValue).max().orElse(0)) {
            challengeProgress.put(ANYONE, legacyChallenge);
        }
        // Foal keepers: up to 3 keepers and 32 trusted players.
        foalKeepers.clear();
        in.getUuid("BredBy").ifPresent(foalKeepers::addKeeper);
        in.child("BredKeepers").ifPresent(m -> {
            int n = Math.min(m.getInt("Keepers", 0), 3);
            for (int i = 0; i < n; i++)
                m.getUuid("K" + i).ifPresent(foalKeepers::addKeeper);
            int t = Math.min(m.getInt("Trusted", 0), 32);
            for (int i = 0; i < t; i++)
                m.getUuid("T" + i).ifPresent(foalKeepers::addTrusted);
        });
        // A tame beast keeps no foal keepers.
        if (isTame()) foalKeepers.clear();
        try {
            movementState.restore(
                    MovementMode.valueOf(in.getString("Mode").orElse("GROUND")),
                    in.getFloat("Stamina", 0));
        } catch (IllegalArgumentException e) {
            movementState.restore(MovementMode.GROUND,
                    in.getFloat("Stamina", 0));
        }
        // Only crawlers restore a saved surface; other mounts stay on the floor.
        movementState.setSurface(crawler != null
                ? Surface.byName(in.getString("Surface").orElse(""))
                : Surface.FLOOR);
        statsRolled = in.getBoolean("StatsRolled", false);
        // Keys this build has no stat for are kept beside the values.
        in.child("Stats").ifPresent(s -> {
            Map<StatKey, Double> values = new LinkedHashMap<>();
            for (StatKey stat : StatKey.values()) {
                float value = s.getFloat(stat.jsonName(), Float.NaN);
                if (Float.isFinite(value)) values.put(stat, (double) value);
            }
            keptStats = RolledStats.of(values);
            rolledStats = keptStats;
            preservedStats = Preserved.unknown(s, STAT_KEYS);
        });
        fitStatsToDefinition();
        trusted.clear();
        in.child("Trusted").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            for (int i = 0; i < n && i < 16; i++) {
                String name = m.getString("N" + i).orElse("");
                m.getUuid("T" + i).ifPresent(id -> trusted.add(id, name, null));
            }
        });
        syncTrusted();
        if (seats != null) in.child("Seats").ifPresent(m -> {
            Map<String, UUID> savedSeats = new LinkedHashMap<>();
            for (String savedName : m.keys()) {
                String now = renames.map(me, SaveMigrations.Kind.SEAT, savedName)
                        .orElse(savedName);
                // The first entry for a seat wins when two saved names map to the same seat.
                m.getUuid(savedName).ifPresent(id -> savedSeats.putIfAbsent(now, id));
            }
            seats.restore(savedSeats);
        });
        staleLightPos = in.child("Light").map(l -> new class_2338(
                l.getInt("X", 0), l.getInt("Y", 0), l.getInt("Z", 0))).orElse(null);
        staleLightDim = in.child("Light").flatMap(l -> l.getString("Dim")).orElse(null);
        seatReservations.clear();
        in.child("ReservedSeats").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            for (int i = 0; i < n && i < 8; i++) {
                Optional<UUID> who = m.getUuid("P" + i);
                Optional<String> seat = m.getString("S" + i);
                if (who.isPresent() && seat.isPresent()) {
                    // A reservation saved without its time never expires.
                    long since = m.getLong("T" + i, Long.MIN_VALUE);
                    seatReservations.put(who.get(), new SeatReservation(renames.map(me,
                            SaveMigrations.Kind.SEAT, seat.get())
                            .orElse(seat.get()), since));
                }
            }
        });
        in.child("Cooldowns").ifPresent(m -> {
            Map<String, Integer> byAbility = new LinkedHashMap<>();
            for (String ability : m.keys()) byAbility.put(ability, m.getInt(ability, 0));
            restoreCooldowns(byAbility, renames);
        });
        in.child("CrewCooldowns").ifPresent(m -> {
            Map<String, Integer> seatDays = new LinkedHashMap<>();
            for (String seat : m.keys())
                seatDays.put(renames.map(me,
                        SaveMigrations.Kind.SEAT, seat).orElse(seat),
                        m.getInt(seat, 0));
            abilities.restoreCrewCooldowns(seatDays);
        });
        SavedItems overflow = in.readItems("Overflow");
        SavedItems hoard = in.readItems("Hoard");
        // Entries that can't be read as items are kept to be written back on the next save.
        List<class_2487> unreadable = new ArrayList<>(in.getCompounds("PreservedItems"));
        for (class_2487 lost : overflow.unreadable())
            unreadable.add(SavedItems.entry(-1, SavedItems.itemOf(lost)));
        for (class_2487 lost : hoard.unreadable())
            unreadable.add(SavedItems.entry(-1, SavedItems.itemOf(lost)));
        inventory.load(in.readItems("Inventory"), List.copyOf(overflow.stacks().values()), unreadable, in::parseItem);
        // A save not written with saddlebag cargo has its chest rows moved into the saddlebags.
        if (inventory.hasSaddlebags() && in.getString("Cargo").filter(CARGO_SADDLEBAGS::equals).isEmpty()) {
            inventory.convertChestRowsToSaddlebags(hasChest());
            setFlag(FLAG_CHEST, false);
        }
        follow.load(in);
        stay.loaded(FollowState.savedStay(in));
        carried = hoard.stacks().isEmpty() ? class_1799.field_8037
                : hoard.stacks().get(hoard.stacks().firstKey());
        // Home and webs are only restored in the place they were saved.
        wildHome = in.child("Home")
                .filter(this::savedHere)
                .flatMap(m -> {
                    float hx = m.getFloat("X", Float.NaN), hy = m.getFloat("Y", Float.NaN),
                            hz = m.getFloat("Z", Float.NaN);
                    return Float.isFinite(hx) && Float.isFinite(hy) && Float.isFinite(hz)
                            ? Optional.of(new class_243(hx, hy, hz))
                            : Optional.empty();
                }).orElse(null);
        webs.clear();
        in.child("Webs")
                .filter(this::savedHere)
                .ifPresent(m -> {
                    int n = Math.min(MAX_WEBS, m.getInt("Count", 0));
                    for (int i = 0; i < n; i++) {
                        int x = m.getInt("X" + i, Integer.MIN_VALUE);
                        int y = m.getInt("Y" + i, Integer.MIN_VALUE);
                        int z = m.getInt("Z" + i, Integer.MIN_VALUE);
                        long until = m.getLong("T" + i, Long.MIN_VALUE);
                        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && z != Integer.MIN_VALUE && until != Long.MIN_VALUE) webs.put(new class_2338(x, y, z), until);
                    }
                });
        Optional<SaveReader> progression = in.child("Progression");
        if (progression.isPresent()) training.load(progression.get());
        else if (isTame()) training.loadVeteran();
        float health = in.getFloat("Health", -1);
        if (health > 0) training.restoreHealth(health);
    }

    private void fitStatsToDefinition() {
        if (definition == null || !statsRolled || method_73183().method_8608()) return;
        // Stats missing from the save are rolled from the definition's ranges.
        keptStats = StatRoller.complete(definition.stats(), keptStats,
                Rng.of(new Random(field_5974.method_43055())));
        RolledStats now = StatRoller.fit(definition.stats(), keptStats);
        if (now.equals(rolledStats)) return;
        Fantasy.LOGGER.info("{} {}: stats used within its definition's ranges ({} -> {}), its rolls kept",
                type.id(), method_5667(), keptStats, now);
        // The kept rolls stay as they are; only the stats in use are pulled inside the ranges.
        rolledStats = now;
        Attr.apply(this, rolledStats);
    }

    private void restoreCooldowns(Map<String, Integer> saved,
                                  SaveMigrations renames) {
        Id me = type.id();
        // Renamed abilities merge into one entry, keeping the longer cooldown; abilities the
        // renames map to nothing are dropped.
        Map<String, Integer> byId = new LinkedHashMap<>();
        saved.forEach((a, v) -> {
            String now = renames.map(me,
                    SaveMigrations.Kind.ABILITY, a).orElse("");
            if (!now.isEmpty()) byId.merge(now, v, Math::max);
        });
        // Only abilities this mount actually has get their cooldown back.
        Map<Id, Integer> restored = new LinkedHashMap<>();
        for (AbilitySpec a : abilities.slots()) {
            int ticks = byId.getOrDefault(a.id().toString(), 0);
            if (ticks > 0) restored.put(a.id(), ticks);
        }
        abilities.restoreCooldowns(restored);
    }

    private void seatEveryRider() {
        if (seats == null || method_5685().isEmpty()) return;
        int cap = riderCap();
        for (class_1297 rider : List.copyOf(method_5685())) {
            if (seats.seatOf(rider.method_5667()).isPresent()) continue;
            boolean player = rider instanceof class_1657;
            boolean drives = rider instanceof class_1657 p && mayDrive(p);
            OptionalInt seat = method_5685().size() > cap ? OptionalInt.empty()
                    : seats.chooseSeat(Vec3.ZERO.add(0.0, 0.0, 1.0), player, drives);
            if (seat.isPresent()) {
                seats.assign(rider.method_5667(), seat.getAsInt());
            } else {
                // No seat left: the rider is dismounted.
                Fantasy.LOGGER.info("{} {} has no seat left for {}: setting them down beside it",
                        type.id(), method_5667(), rider.method_5477().getString());
                rider.method_5848();
            }
        }
    }

    private void settleOverflow(class_3218 level) {
        if (inventory.overflow().isEmpty()) return;
        inventory.settleOverflow();
        class_1657 owner = ownerUuid().map(level::method_18470).orElse(null);
        // Overflow is handed to a living owner within 16 blocks; what doesn't fit stays queued.
        if (owner == null || owner.method_5858(this) > OVERFLOW_HANDOVER_RANGE * OVERFLOW_HANDOVER_RANGE || !owner.method_5805()) return;
        boolean creative = owner.method_31549().field_7477;
        boolean handed = false;
        for (class_1799 stack = inventory.takeOverflow(); !stack.method_7960(); stack = inventory.takeOverflow()) {
            // A creative inventory would delete what doesn't fit, so stop once it is full.
            if (creative && owner.method_31548().method_7376() < 0) {
                inventory.returnOverflow(stack);
                break;
            }
            int before = stack.method_7947();
            owner.method_31548().method_7394(stack);
            handed |= stack.method_7947() < before;
            if (!stack.method_7960()) {
                inventory.returnOverflow(stack);
                break;
            }
        }
        if (handed && owner instanceof class_3222 player) {
            player.method_64398(class_2561.method_43469("fantasy.save.overflow_returned", method_5476()));
        }
    }

    private void readLegacy(class_2487 tag) {
        Optional<LegacyMountData> legacy = LegacyMountReader.read(type.id().toString(), new CompoundLegacyTag(tag));
        if (legacy.isEmpty()) return;
        pendingLegacy = legacy.get();
        pendingLegacyTag = tag.method_10553();
        for (String warning : legacy.get().warnings()) {
            Fantasy.LOGGER.warn("Converting old {} save: {}", type.id(), warning);
        }
    }

    private void applyLegacy(LegacyMountData legacy, class_3218 level) {
        field_6011.method_12778(DATA_VARIANT, legacy.variant());
        field_6011.method_12778(DATA_MARKING, legacy.marking());
        setFlag(FLAG_TAME, legacy.tame());
        setFlag(FLAG_BRED, legacy.bred());
        legacy.owner().ifPresent(owner -> field_6011.method_12778(DATA_OWNER, owner.toString()));
        int maxTemper = definition != null ? definition.taming().maxTemper() : 100;
        temper = Math.min(Math.max(0, legacy.temper()), maxTemper);
        if (definition != null) {
            // Old stats are used when they can be clamped into the ranges; otherwise fresh ones are rolled.
            RolledStats fresh = StatRoller.roll(definition.stats(), Rng.of(new Random(field_5974.method_43055())));
            rolledStats = LegacyItems.clampStats(definition.stats(), legacy.stats()).orElse(fresh);
            keptStats = rolledStats;
            statsRolled = true;
            Attr.apply(this, rolledStats);
        }
        if (legacy.tame()) training.loadVeteran();
        legacy.age().ifPresent(this::method_5614);
        // Restored health never exceeds method_6063(); without one (missing or bad) it is full health.
        method_6033((float) Math.min(legacy.health().orElse(method_6063()), method_6063()));
        LegacyItems.restoreEquipment(this, legacy, level);
        Fantasy.LOGGER.info("Converted an old {} save (variant {}, tame {})",
                type.id(), legacy.variant(), legacy.tame());
    }
}
