package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Attr;
import com.galvomex.fantasy.compat.CompoundLegacyTag;
import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SavedItems;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.AbilityController;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.legacy.LegacyMountReader;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.move.MovementState;
import com.galvomex.fantasy.core.move.Surface;
import com.galvomex.fantasy.core.move.SurfaceCrawler;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.core.seat.SeatController;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.stats.StatRoller;
import com.galvomex.fantasy.core.taming.FoalKeepers;
import com.galvomex.fantasy.core.taming.TrustList;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.class_1297;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7248;

/**
 * Mount entity whose load path upgrades older saves first, then keeps unknown keys, unknown stat
 * names and unreadable item entries so they can be written back on the next save.
 */
public class FantasyBeast extends LoaderMount implements class_1316, class_7248 {

    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);
    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(FantasyBeast.class, class_2943.field_13326);

    // Upgrade steps for the mount's own save data.
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS =
            new SaveVersion.Steps<class_2487>(1).step(tag -> tag);
    static final Set<String> STAT_KEYS = Arrays.stream(StatKey.values()).map(StatKey::jsonName)
            .collect(Collectors.toUnmodifiableSet());

    private final MountType type;
    private final MountInventory inventory = new MountInventory(this);
    private final FollowState follow = new FollowState();
    private final WhistleStay stay = new WhistleStay(this);
    private final MountTraining training = new MountTraining(this);
    private MountDefinition definition;
    private SeatController seats;
    private final MovementState movementState = new MovementState(0);
    private AbilityController abilities = new AbilityController(List.of());
    private SurfaceCrawler crawler;
    private int temper;
    private final TrustList trusted = new TrustList();
    // Challenge progress, kept per tamer.
    private final Map<UUID, Integer> challengeProgress = new LinkedHashMap<>();
    private static final UUID ANYONE = new UUID(0, 0);
    private final FoalKeepers foalKeepers = new FoalKeepers();
    private class_1799 carried = class_1799.field_8037;
    private class_243 wildHome;
    private final Map<class_2338, Long> webs = new LinkedHashMap<>();
    private boolean wildBorn;
    private RolledStats rolledStats = RolledStats.EMPTY;
    private RolledStats keptStats = RolledStats.EMPTY;
    private class_2487 preservedStats = new class_2487();
    private boolean statsRolled;
    private record SeatReservation(String seat, long since) {
        // A reservation expires after 12000 ticks (~10 min); since == Long.MIN_VALUE means no
        // time was saved, and such a reservation never expires.
        boolean expired(long now) {
            // The sentinel check must come first: with since at Long.MIN_VALUE, now - since would
            // overflow. With since 1000, a reservation is expired at now 13001 but not at 13000.
            return since != Long.MIN_VALUE && now - since > 12000L;
        }
    }
    private final Map<UUID, SeatReservation> seatReservations = new LinkedHashMap<>();
    private class_2338 staleLightPos;
    private String staleLightDim;
    private class_2487 preservedKeys = new class_2487();
    private LegacyMountData pendingLegacy;
    private class_2487 pendingLegacyTag;
    private int life;
    private int pendingXpLoss;

    /**
     * A save without DataVersion counts as version 1. Older saves are upgraded before reading, and
     * newer ones are read as they are.
     */
    private SaveReader upToDate(SaveReader saved) {
        int version = SaveVersion.of(saved.getInt("DataVersion", 1));
        if (version < SAVE_STEPS.latest()) {
            return SaveIO.readerOf(SAVE_STEPS.upgrade(saved.whole(), version), method_73183().method_30349());
        }
        // The notice is logged only when SaveSteps.firstNewer allows it for "mounts", not once per
        // mount.
        if (SaveVersion.isNewer(version) && SaveSteps.firstNewer("mounts")) {
            Fantasy.LOGGER.info(
                    "This world was saved by a newer Fantasy Mounts (mount save data version {}, "
                            + "this build writes {}): what this build doesn't know is kept as it is",
                    version, 2);
        }
        return saved;
    }

    /**
     * Order matters here: the reader is upgraded before unknown keys are collected, stats are
     * fitted only after they are read, and abilities, seats and crawler must already be set, since
     * the seat, cooldown and surface steps read them.
     */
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
        setFlag(1, in.getBoolean("Tame", false));
        setFlag(8, in.getBoolean("Bred", false));
        setFlag(64, in.getBoolean("Shiny", false));
        setFlag(128, in.getBoolean("ArmorHidden", false));
        field_6011.method_12778(DATA_SEASON,
                in.getString("Season").map(FantasyBeast::cleanSeason).orElse(""));
        wildBorn = in.getBoolean("WildBorn", !method_5947());
        setFlag(4, in.getBoolean("Chest", false));
        field_6011.method_12778(DATA_OWNER, in.getUuid("Owner").map(UUID::toString).orElse(""));
        // Negative saved counts are read as 0, here and for RevivalXpLoss and Temper.
        life = Math.max(0, in.getInt("Life", 0));
        MountDowned.load(this, in);
        pendingXpLoss = Math.max(0, in.getInt("RevivalXpLoss", 0));
        temper = Math.max(0, in.getInt("Temper", 0));
        // Per-tamer challenge progress; an older save's single count is kept for anyone.
        challengeProgress.clear();
        in.child("ChallengeProgressBy").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            // At most 16 entries are read, whatever Count says, and entries with no player or a
            // count of 0 or less are dropped.
            for (int i = 0; i < n && i < 16; i++) {
                Optional<UUID> who = m.getUuid("P" + i);
                int left = m.getInt("N" + i, 0);
                if (who.isPresent() && left > 0) challengeProgress.put(who.get(), left);
            }
        });
        // The old single count is used only if it beats every per-tamer count. With {A: 3}, an old
        // count of 5 adds ANYONE: 5, while an old count of 2 is ignored.
        int legacyChallenge = in.getInt("ChallengeProgress", 0);
        if (legacyChallenge > challengeProgress.values().stream()
                .mapToInt(Integer::intValue).max().orElse(0)) {
            challengeProgress.put(ANYONE, legacyChallenge);
        }
        // Foal keepers: up to 3 keepers and 32 trusted players.
        foalKeepers.clear();
        in.getUuid("BredBy").ifPresent(foalKeepers::addKeeper);
        in.child("BredKeepers").ifPresent(m -> {
            // Counts are capped at 3 keepers and 32 trusted, so a larger saved count reads no
            // further entries.
            int n = Math.min(m.getInt("Keepers", 0), 3);
            for (int i = 0; i < n; i++)
                m.getUuid("K" + i).ifPresent(foalKeepers::addKeeper);
            int t = Math.min(m.getInt("Trusted", 0), 32);
            for (int i = 0; i < t; i++)
                m.getUuid("T" + i).ifPresent(foalKeepers::addTrusted);
        });
        // A tame beast keeps no foal keepers.
        if (isTame()) foalKeepers.clear();
        // valueOf is case-sensitive. An unknown or misspelled mode falls back to GROUND with the
        // saved stamina.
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
                // The NaN default marks a missing stat. A saved non-finite value is treated as
                // missing too, so it can be rolled again when the stats are fitted.
                float value = s.getFloat(stat.jsonName(), Float.NaN);
                if (Float.isFinite(value)) values.put(stat, (double) value);
            }
            keptStats = RolledStats.of(values);
            // Both start equal. Fitting may later change rolledStats but never keptStats' saved
            // values.
            rolledStats = keptStats;
            preservedStats = Preserved.unknown(s, STAT_KEYS);
        });
        fitStatsToDefinition();
        trusted.clear();
        in.child("Trusted").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            // At most 16 trusted players are read. An entry without a UUID is skipped, and a
            // missing name becomes "".
            for (int i = 0; i < n && i < 16; i++) {
                String name = m.getString("N" + i).orElse("");
                m.getUuid("T" + i).ifPresent(id -> trusted.add(id, name, null));
            }
        });
        syncTrusted();
        // Without a seat controller, saved seat assignments are ignored.
        if (seats != null) in.child("Seats").ifPresent(m -> {
            Map<String, UUID> savedSeats = new LinkedHashMap<>();
            for (String saved2 : m.keys()) {
                String now = renames.map(me, SaveMigrations.Kind.SEAT, saved2)
                        .orElse(saved2);
                // The first entry for a seat wins when two saved names map to the same seat.
                m.getUuid(saved2).ifPresent(id -> savedSeats.putIfAbsent(now, id));
            }
            seats.restore(savedSeats);
        });
        staleLightPos = in.child("Light").map(l -> new class_2338(
                l.getInt("X", 0), l.getInt("Y", 0), l.getInt("Z", 0))).orElse(null);
        staleLightDim = in.child("Light").flatMap(l -> l.getString("Dim")).orElse(null);
        seatReservations.clear();
        in.child("ReservedSeats").ifPresent(m -> {
            int n = m.getInt("Count", 0);
            // At most 8 reservations are read, and a reservation needs both a player and a seat
            // name.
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
            // Unlike Seats, two saved names that map to the same seat leave the later value,
            // because put overwrites.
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
        if (inventory.hasSaddlebags() && in.getString("Cargo").filter("saddlebags"::equals).isEmpty()) {
            inventory.convertChestRowsToSaddlebags(hasChest());
            setFlag(4, false);
        }
        follow.load(in);
        stay.loaded(FollowState.savedStay(in));
        // Only the stack under the hoard's first key becomes the carried item.
        carried = hoard.stacks().isEmpty() ? class_1799.field_8037
                : hoard.stacks().get(hoard.stacks().firstKey());
        // Home and webs are only restored in the place they were saved.
        wildHome = in.child("Home")
                .filter(this::savedHere)
                .flatMap(m -> {
                    // A missing or non-finite coordinate drops the whole home rather than placing
                    // it at a partial position.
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
                    // At most 64 webs are read. Any missing coordinate or time skips that entry,
                    // and a repeated position keeps the later time.
                    int n = Math.min(64, m.getInt("Count", 0));
                    for (int i = 0; i < n; i++) {
                        int x = m.getInt("X" + i, Integer.MIN_VALUE);
                        int y = m.getInt("Y" + i, Integer.MIN_VALUE);
                        int z = m.getInt("Z" + i, Integer.MIN_VALUE);
                        long until = m.getLong("T" + i, Long.MIN_VALUE);
                        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && z != Integer.MIN_VALUE && until != Long.MIN_VALUE) webs.put(new class_2338(x, y, z), until);
                    }
                });
        // A tame mount saved without progression data is loaded as a veteran.
        Optional<SaveReader> progression = in.child("Progression");
        if (progression.isPresent()) training.load(progression.get());
        else if (isTame()) training.loadVeteran();
        // The -1 default marks a missing value, and only a positive health is restored.
        float health = in.getFloat("Health", -1);
        if (health > 0) training.restoreHealth(health);
    }

    private void fitStatsToDefinition() {
        // Nothing is fitted without a definition, before the stats were ever rolled, or when
        // method_8608() is true.
        if (definition == null || !statsRolled || method_73183().method_8608()) return;
        // Stats missing from the save are rolled from the definition's ranges.
        keptStats = StatRoller.complete(definition.stats(), keptStats,
                Rng.of(new Random(field_5974.method_43055())));
        RolledStats now = StatRoller.fit(definition.stats(), keptStats);
        // If the fitted stats match those in use, attributes are not reapplied and nothing is
        // logged.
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
            // Mapping to "" drops an ability. If "a" with 40 and "b" with 100 both map to "x", x
            // gets 100.
            String now = renames.map(me,
                    SaveMigrations.Kind.ABILITY, a).orElse("");
            if (!now.isEmpty()) byId.merge(now, v, Math::max);
        });
        // Only abilities this mount actually has get their cooldown back.
        Map<Id, Integer> restored = new LinkedHashMap<>();
        for (AbilitySpec a : abilities.slots()) {
            int ticks = byId.getOrDefault(a.id().toString(), 0);
            // Cooldowns of 0 or less are not restored.
            if (ticks > 0) restored.put(a.id(), ticks);
        }
        abilities.restoreCooldowns(restored);
    }

    private void seatEveryRider() {
        if (seats == null || method_5685().isEmpty()) return;
        int cap = riderCap();
        // The list is copied because dismounting a rider changes the rider list during the loop.
        for (class_1297 rider : List.copyOf(method_5685())) {
            if (seats.seatOf(rider.method_5667()).isPresent()) continue;
            boolean player = rider instanceof class_1657;
            boolean drives = rider instanceof class_1657 p && mayDrive(p);
            // The rider count is checked again for each rider, so over the cap unseated riders are
            // set down until it fits. With cap 2 and 4 unseated riders, the first two are set down
            // and the third may take a seat.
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
        if (owner == null || owner.method_5858(this) > 256.0 || !owner.method_5805()) return;
        boolean creative = owner.method_31549().field_7477;
        boolean handed = false;
        // Stacks are taken one at a time until the queue is empty or a stack doesn't fully fit.
        for (class_1799 stack = inventory.takeOverflow(); !stack.method_7960(); stack = inventory.takeOverflow()) {
            // A creative inventory would delete what doesn't fit, so stop once it is full.
            if (creative && owner.method_31548().method_7376() < 0) {
                inventory.returnOverflow(stack);
                break;
            }
            int before = stack.method_7947();
            owner.method_31548().method_7394(stack);
            // Something counts as handed when any count went down, even on a partial insert.
            handed |= stack.method_7947() < before;
            // A remainder goes back to the queue and stops the loop, so the order is kept for next
            // time.
            if (!stack.method_7960()) {
                inventory.returnOverflow(stack);
                break;
            }
        }
        // The notice goes only to a player of this type, and only if something was handed.
        if (handed && owner instanceof class_3222 player) {
            player.method_64398(class_2561.method_43469("fantasy.save.overflow_returned", method_5476()));
        }
    }

    private void readLegacy(class_2487 tag) {
        Optional<LegacyMountData> legacy = LegacyMountReader.read(type.id().toString(), new CompoundLegacyTag(tag));
        if (legacy.isEmpty()) return;
        pendingLegacy = legacy.get();
        // Legacy data is held until applyLegacy runs with a level.
        pendingLegacyTag = tag.method_10553();
        for (String warning : legacy.get().warnings()) {
            Fantasy.LOGGER.warn("Converting old {} save: {}", type.id(), warning);
        }
    }

    private void applyLegacy(LegacyMountData legacy, class_3218 level) {
        field_6011.method_12778(DATA_VARIANT, legacy.variant());
        field_6011.method_12778(DATA_MARKING, legacy.marking());
        setFlag(1, legacy.tame());
        setFlag(8, legacy.bred());
        legacy.owner().ifPresent(owner -> field_6011.method_12778(DATA_OWNER, owner.toString()));
        int maxTemper = definition != null ? definition.taming().maxTemper() : 100;
        // Temper is clamped to 0..maxTemper, or to 100 without a definition. For example, 150
        // becomes 100 and -5 becomes 0.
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
        // Restored health never exceeds method_6063().
        legacy.health().ifPresent(health -> method_6033((float) Math.min(health, method_6063())));
        LegacyItems.restoreEquipment(this, legacy, level);
        Fantasy.LOGGER.info("Converted an old {} save (variant {}, tame {})",
                type.id(), legacy.variant(), legacy.tame());
    }
}
