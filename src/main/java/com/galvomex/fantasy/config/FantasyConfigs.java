/*
 * Holds the mod's settings: four file-backed sources, a server and a balance file, a skills file
 * and a client file, plus typed getters that the rest of the mod calls instead of touching the
 * files. bootstrap() replaces the default sources with platform-registered ones. Each registered
 * source is wrapped so that a read checks timed test overrides first, then a copy synced from a
 * remote server, then the file. Any write, override change or sync change bumps one shared
 * generation counter. tuningState() folds that counter into a key that callers can use to know
 * when to rebuild derived values; the progression-rules and day caches each key themselves on
 * their own inputs.
 */
package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.TemporaryBlockRule;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SettingsSnapshot;
import com.galvomex.fantasy.core.config.SettingsSource;
import com.galvomex.fantasy.core.config.SkillSettings;
import com.galvomex.fantasy.core.config.panel.PanelCatalog;
import com.galvomex.fantasy.core.config.panel.PanelFile;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.integration.IntegrationRules;
import com.galvomex.fantasy.core.port.ServerRules;
import com.galvomex.fantasy.core.progression.ProgressionRules;
import com.galvomex.fantasy.core.progression.ProgressionTuning;
import com.galvomex.fantasy.core.progression.SkillResetMode;
import com.galvomex.fantasy.core.progression.XpSource;
import com.galvomex.fantasy.core.spawn.SpawnRules;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.SeasonWindow;
import com.galvomex.fantasy.core.whistle.StayTether;
import com.galvomex.fantasy.platform.Platform;
import com.galvomex.fantasy.platform.Services;

import java.time.MonthDay;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The live settings, and the one place the rest of the mod reads a value from.
 *
 * Every setting belongs to a file -- the server's, the balance's, the skills', the client's.
 * Until bootstrap registers the files, the defaults stand in.
 */
public final class FantasyConfigs {

    public static final String SERVER_FILE = "fantasy-server.toml";
    public static final String BALANCE_FILE = "fantasy-balance.toml";
    public static final String SKILLS_FILE = "fantasy-skills.toml";
    public static final String CLIENT_FILE = "fantasy-client.toml";

    /**
     * Each source answers with schema defaults until bootstrap() replaces it, so getters called
     * before then still return values.
     */
    private static SettingsSource server = SettingsSource.DEFAULTS;
    private static SettingsSource balance = SettingsSource.DEFAULTS;
    private static SettingsSource skillValues = SettingsSource.DEFAULTS;
    private static SettingsSource client = SettingsSource.DEFAULTS;
    // Empty until bootstrap reads the shipped trees.
    private static SkillSettings skills = SkillSettings.of(List.of(), id -> Optional.empty());

    /** Test-only overrides that expire at untilNanos. */
    private record TestOverrides(Map<Setting<?>, Object> values, long untilNanos) {}

    /**
     * Holds one batch of overrides at a time; a new call replaces the whole map rather than
     * merging into it.
     */
    private static final AtomicReference<TestOverrides> TEST_OVERRIDES = new AtomicReference<>();
    /**
     * Bumped by every write through a wrapped source, every override set, clear or expiry, and
     * every sync apply or clear; tuningState() exposes it.
     */
    private static final AtomicInteger OVERRIDE_GENERATION = new AtomicInteger();

    // synced is indexed the way the world's files are; the client file is not one of them.
    private static final int SERVER_INDEX = 0, BALANCE_INDEX = 1, SKILLS_INDEX = 2, NOT_SYNCED = -1;

    /**
     * Index-aligned with syncedSchemas(): 0 server, 1 balance, 2 skills. It is null until a copy
     * arrives and after clearSynced().
     */
    private static volatile List<SettingsSnapshot> synced;

    private FantasyConfigs() {}

    /**
     * Registers every schema with the platform.
     */
    public static void bootstrap() {
        // Carries an older server config over before it is registered.
        LegacyConfigFile.migrate(Services.PLATFORM.configDir(), Services.PLATFORM::defaultConfigDir,
                SERVER_FILE);
        // Skills first: their schema is registered below.
        skills = ShippedSkillTrees.settings();
        // The skills source must be registered after skills is assigned above, because its schema
        // comes from skills.schema().
        server = register(FantasySettings.Server.SCHEMA, Platform.ConfigSide.SERVER, SERVER_FILE, SERVER_INDEX);
        balance = register(FantasySettings.Balance.SCHEMA, Platform.ConfigSide.SERVER, BALANCE_FILE, BALANCE_INDEX);
        skillValues = register(skills.schema(), Platform.ConfigSide.SERVER, SKILLS_FILE, SKILLS_INDEX);
        client = register(FantasySettings.Client.SCHEMA, Platform.ConfigSide.CLIENT, CLIENT_FILE, NOT_SYNCED);
    }

    private static SettingsSource register(ConfigSchema schema, Platform.ConfigSide side, String file,
                                            int syncedIndex) {
        // The platform's source is kept as the fallback behind the override and sync layers, and
        // it is the target of every write.
        return overridable(Services.PLATFORM.registerConfig(schema, side, file), syncedIndex);
    }

    // Test overrides win, then a synced copy, then the file itself.
    private static SettingsSource overridable(SettingsSource file, int syncedIndex) {
        return new SettingsSource() {
            @Override
            public <T> T get(Setting<T> setting) {
                // Map.copyOf rejects null keys and values, so a null result here always means no
                // override for this setting.
                T override = overrideValue(setting);
                if (override != null) {
                    return override;
                }
                // Indexing by syncedIndex works only because applySynced() keeps the list in the
                // same order as the index constants.
                List<SettingsSnapshot> copy = syncedCopy(syncedIndex);
                return copy != null
                        ? copy.get(syncedIndex).get(setting)
                        : file.get(setting);
            }

            @Override
            public boolean loaded() {
                // A held synced copy counts as loaded even if the local file never loaded, so
                // tuningState() can flip bits when a sync arrives.
                return syncedCopy(syncedIndex) != null || file.loaded();
            }

            @Override
            public <T> boolean set(Setting<T> setting, T value) {
                // Writes reach the file, not the synced copy or the overrides. The generation is
                // bumped even when the write reports false.
                boolean written = file.set(setting, value);
                OVERRIDE_GENERATION.incrementAndGet();
                return written;
            }

            @Override
            public Set<Setting<?>> setAll(Map<Setting<?>, ?> values) {
                // Returns whatever subset the file reports as written; the generation still moves
                // once for the whole batch.
                Set<Setting<?>> written = file.setAll(values);
                OVERRIDE_GENERATION.incrementAndGet();
                return written;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T overrideValue(Setting<T> setting) {
        TestOverrides active = TEST_OVERRIDES.get();
        if (active == null) {
            return null;
        }
        // Comparing the difference rather than the two values keeps the test correct if nanoTime
        // wraps. Expiry happens lazily, on the first read past the deadline.
        if (System.nanoTime() - active.untilNanos() > 0) {
            // compareAndSet means that only the thread that actually clears this batch bumps the
            // generation. A newer batch set in the meantime is left alone.
            if (TEST_OVERRIDES.compareAndSet(active, null)) {
                OVERRIDE_GENERATION.incrementAndGet();
            }
            return null;
        }
        if (!active.values().containsKey(setting)) {
            return null;
        }
        return (T) active.values().get(setting);
    }

    // --- what the settings panel shows, and where each value lives -----------

    /** The menu's layout, built once on first use. */
    private static volatile PanelCatalog panel;

    /**
     * The read-then-write is unlocked, so racing first callers may each build a catalog; the last
     * write wins. The catalog captures whatever skills holds at that moment and is never rebuilt.
     */
    public static PanelCatalog panel() {
        PanelCatalog built = panel;
        if (built == null) {
            built = PanelCatalog.of(FantasySettings.Server.SCHEMA, FantasySettings.Balance.SCHEMA, skills);
            panel = built;
        }
        return built;
    }

    /**
     * Where one of the world's files is read.
     */
    public static SettingsSource world(PanelFile file) {
        // The switch covers the three world files only; the client source cannot be reached
        // through PanelFile.
        return switch (file) {
            case SERVER -> server;
            case BALANCE -> balance;
            case SKILLS -> skillValues;
        };
    }

    /**
     * The copy to read a synced schema from, or null if this side reads its own files.
     */
    private static List<SettingsSnapshot> syncedCopy(int syncedIndex) {
        // A process that is serving reads its own files even if a synced list is present; the
        // client file, with NOT_SYNCED, always reads its own file.
        return syncedIndex != NOT_SYNCED && !SettingsSync.serving() ? synced : null;
    }

    /**
     * Whether a remote copy is held, as opposed to a server this process hosts.
     */
    public static boolean remoteSettingsHeld() {
        return synced != null && !SettingsSync.serving();
    }

    /**
     * Overrides settings for the given number of seconds; they expire on their own.
     */
    public static void overrideForTests(Map<Setting<?>, Object> values, int seconds) {
        // Seconds are widened to long before scaling: 30 seconds adds 30,000,000,000 ns. With 0
        // seconds the batch expires on the first read after the clock advances.
        TEST_OVERRIDES.set(new TestOverrides(Map.copyOf(values), System.nanoTime() + seconds * 1_000_000_000L));
        OVERRIDE_GENERATION.incrementAndGet();
    }

    public static void clearTestOverrides() {
        // Bumps the generation even when nothing was set, so memoised values rebuild anyway.
        TEST_OVERRIDES.set(null);
        OVERRIDE_GENERATION.incrementAndGet();
    }

    /** The schemas synced to clients, in index order. */
    public static List<ConfigSchema> syncedSchemas() {
        return List.of(FantasySettings.Server.SCHEMA, FantasySettings.Balance.SCHEMA, skills.schema());
    }

    /** Index-aligned with syncedSchemas(). */
    public static List<SettingsSnapshot> captureSynced() {
        return List.of(
                SettingsSnapshot.capture(FantasySettings.Server.SCHEMA, server),
                SettingsSnapshot.capture(FantasySettings.Balance.SCHEMA, balance),
                SettingsSnapshot.capture(skills.schema(), skillValues));
    }

    /**
     * Swaps in the synced copies and bumps the generation so memoised values rebuild.
     */
    public static void applySynced(List<SettingsSnapshot> files) {
        // The count must equal the three synced schemas; a shorter list would make get() fail on a
        // missing index.
        if (files.size() != syncedSchemas().size()) {
            throw new IllegalArgumentException(files.size() + " settings files, not " + syncedSchemas().size());
        }
        // Copied so that later changes to the caller's list cannot shift the indexes get() depends
        // on.
        synced = List.copyOf(files);
        OVERRIDE_GENERATION.incrementAndGet();
    }

    public static void clearSynced() {
        // Clearing an already empty copy leaves the generation alone, so repeated disconnects do
        // not invalidate caches.
        if (synced != null) {
            synced = null;
            OVERRIDE_GENERATION.incrementAndGet();
        }
    }

    public static SkillSettings skills() {
        return skills;
    }

    // --- the readers ----------

    public static SettingsSource server() {
        return server;
    }

    public static SettingsSource balance() {
        return balance;
    }

    public static SettingsSource client() {
        return client;
    }

    /**
     * Built from the balance and the skills together.
     */
    public static ProgressionTuning tuning() {
        // Built fresh on every call; a caller wanting to reuse it should compare tuningState()
        // between calls.
        return FantasySettings.Balance.tuning(balance, skills, skillValues);
    }

    /**
     * A key that changes whenever the values tuning() reads may have changed.
     */
    public static int tuningState() {
        // Bit 0 is the balance loaded, bit 1 the skills loaded, and the rest is the generation
        // shifted up two. With both loaded and generation 5, the key is 1|2|20 = 23.
        return (balance.loaded() ? 1 : 0) | (skillValues.loaded() ? 2 : 0) | (OVERRIDE_GENERATION.get() << 2);
    }

    public static double xpScale(XpSource source) {
        // An exhaustive switch, so a new XpSource constant fails to compile here until it is
        // mapped to a setting.
        return switch (source) {
            case RIDDEN -> balance.get(FantasySettings.Balance.XP_RIDING);
            case FOLLOWED -> balance.get(FantasySettings.Balance.XP_FOLLOWING);
            case NEAR_OWNER -> balance.get(FantasySettings.Balance.XP_NEAR_OWNER);
            case ABILITY -> balance.get(FantasySettings.Balance.XP_ABILITIES);
            case COMBAT -> balance.get(FantasySettings.Balance.XP_COMBAT);
            case FED -> balance.get(FantasySettings.Balance.XP_FEEDING);
            case BRED -> balance.get(FantasySettings.Balance.XP_BREEDING);
            case TENDED -> balance.get(FantasySettings.Balance.XP_TENDING);
        };
    }

    public static double tamingSpeed() {
        return balance.get(FantasySettings.Balance.TAMING_SPEED);
    }

    public static double foodHealing() {
        return balance.get(FantasySettings.Balance.FOOD_HEALING);
    }

    public static int breedingCooldownTicks() {
        // Settings are kept in seconds and multiplied by 20 into ticks: 300 seconds becomes 6,000
        // ticks.
        return balance.get(FantasySettings.Balance.BREEDING_COOLDOWN) * 20;
    }

    public static int growUpTicks() {
        return balance.get(FantasySettings.Balance.GROW_UP_SECONDS) * 20;
    }

    // --- what an untamed one does ---

    public static boolean noticeCreativePlayers() {
        return balance.get(FantasySettings.Balance.WILD_NOTICE_CREATIVE);
    }

    public static int maxWebsPerSpider() {
        return balance.get(FantasySettings.Balance.WILD_MAX_WEBS);
    }

    public static boolean hoardedItemsDespawn() {
        return balance.get(FantasySettings.Balance.WILD_HOARDS_DESPAWN);
    }

    public static double spawnChance(MountType type) {
        // Passes the global chance first and the mount's own chance second; how they combine is
        // left to SpawnRules.
        return SpawnRules.chance(
                balance.get(FantasySettings.Balance.SPAWN_CHANCE),
                balance.get(FantasySettings.Balance.mount(type).spawnChance()));
    }

    /**
     * A plain product of the global and per-mount rates: 2.0 and 0.5 give 1.0.
     */
    public static double spawnRate(MountType type) {
        return balance.get(FantasySettings.Balance.SPAWN_RATE)
                * balance.get(FantasySettings.Balance.mount(type).spawnRate());
    }

    public static boolean despawnFarAway() {
        return balance.get(FantasySettings.Balance.DESPAWN_FAR_AWAY);
    }

    // --- how one moves a player ---

    public static boolean mountLight() {
        return server.get(FantasySettings.Server.MOUNT_LIGHT);
    }

    public static double whistleFollowSpeed() {
        return balance.get(FantasySettings.Balance.WHISTLE_FOLLOW_SPEED);
    }

    public static int whistleTeleportDistance() {
        // The server switch gates the balance distance; with teleporting off this returns 0
        // whatever the distance is set to.
        return server.get(FantasySettings.Server.WHISTLE_TELEPORT)
                ? balance.get(FantasySettings.Balance.WHISTLE_TELEPORT_DISTANCE) : 0;
    }

    public static StayTether whistleStayTether() {
        return new StayTether(balance.get(FantasySettings.Balance.WHISTLE_STAY_RADIUS));
    }

    public static int stewVisionTicks() {
        return balance.get(FantasySettings.Balance.STEW_VISION_SECONDS) * 20;
    }

    public static TemporaryBlockRule temporaryBlocks() {
        return server.get(FantasySettings.Server.TEMPORARY_BLOCKS);
    }

    public static boolean enabled(MountType type) {
        return server.get(FantasySettings.Server.mount(type).enabled());
    }

    // --- biome integrations ---------------

    public static IntegrationRules.Settings integration(BiomeIntegration integration) {
        // On/off switches and excluded mounts come from the server file, while spawn numbers come
        // from the balance file for the same integration.
        FantasySettings.IntegrationSettings switches = FantasySettings.Server.integration(integration);
        FantasySettings.IntegrationBalance spawns = FantasySettings.Balance.integration(integration);
        return new IntegrationRules.Settings(
                server.get(FantasySettings.Server.INTEGRATIONS_ENABLED),
                server.get(switches.enabled()),
                balance.get(spawns.spawnChance()),
                balance.get(spawns.spawnRate()),
                server.get(switches.excludedMounts()));
    }

    public static boolean wildSpawns(MountType type) {
        return server.get(FantasySettings.Server.mount(type).wildSpawns());
    }

    public static boolean breedingAllowed(MountType type) {
        return server.get(FantasySettings.Server.mount(type).allowBreeding());
    }

    public static int maxRiders(MountType type) {
        return server.get(FantasySettings.Server.mount(type).maxRiders());
    }

    public static List<String> disabledAbilities(MountType type) {
        return server.get(FantasySettings.Server.mount(type).disabledAbilities());
    }

    /**
     * Cached per mount type; rebuilt only when one of its inputs changes.
     */
    private record CachedRules(List<String> disabledText, ProgressionRules rules) {}
    private static final Map<MountType, CachedRules> RULES_CACHE = new ConcurrentHashMap<>();

    public static ProgressionRules progressionRules(MountType type) {
        // Every input is read on every call, so overrides and synced values are always seen; the
        // cache only spares reparsing the ability ids.
        List<String> disabledText = disabledAbilities(type);
        boolean enabled = server.get(FantasySettings.Server.PROGRESSION_ENABLED);
        boolean levelLock = server.get(FantasySettings.Server.PROGRESSION_LOCK_ABILITIES);
        boolean statGrowth = server.get(FantasySettings.Server.PROGRESSION_STAT_GROWTH);
        boolean skillTrees = server.get(FantasySettings.Server.PROGRESSION_SKILL_TREES);
        boolean lookTwists = server.get(FantasySettings.Server.SEASONAL_ABILITY_TWISTS);

        CachedRules cached = RULES_CACHE.get(type);
        // A cached entry is reused only when the disabled-ability text and all five flags match
        // the current values; any difference rebuilds the rules.
        if (cached != null
                && cached.disabledText().equals(disabledText)
                && cached.rules().enabled() == enabled
                && cached.rules().lockAbilitiesByLevel() == levelLock
                && cached.rules().statGrowth() == statGrowth
                && cached.rules().skillTrees() == skillTrees
                && cached.rules().lookTwists() == lookTwists) {
            return cached.rules();
        }

        Set<Id> disabled = new HashSet<>();
        for (String text : disabledText) {
            try {
                // Passes "fantasy" as the second argument to Id.parse. An entry that throws
                // IllegalArgumentException is dropped while the others still apply.
                disabled.add(Id.parse(text, "fantasy"));
            } catch (IllegalArgumentException ignored) {
                // A typo loses one entry, not every ability.
            }
        }
        ProgressionRules rules = new ProgressionRules(
                enabled, levelLock, statGrowth, skillTrees, disabled, lookTwists);

        // Stores a copy of the text so the next comparison is against what was parsed. Racing
        // callers may both rebuild, and the last put wins.
        RULES_CACHE.put(type, new CachedRules(List.copyOf(disabledText), rules));
        return rules;
    }

    // --- seasons ---

    public static boolean seasonSpawns(Season season) {
        // Any mode other than SEASONAL ignores dates: ALWAYS gives true and every other mode gives
        // false.
        FantasySettings.SeasonSettings settings = FantasySettings.Server.season(season);
        Season.Mode mode = server.get(settings.mode());
        if (mode != Season.Mode.SEASONAL) {
            return mode == Season.Mode.ALWAYS;
        }
        // An unreadable date falls back to the season's default window.
        SeasonWindow window = new SeasonWindow(
                SeasonWindow.parseDay(server.get(settings.start())).orElse(season.defaultWindow().start()),
                SeasonWindow.parseDay(server.get(settings.end())).orElse(season.defaultWindow().end()));
        // Reads the day through RULES, so the forced-day property and the season time zone both
        // apply here.
        return Season.spawns(mode, window, RULES.today());
    }

    public static int seasonOdds(Season season) {
        return server.get(FantasySettings.Server.season(season).odds());
    }

    // --- progression ---

    public static double xpMultiplier() {
        return server.get(FantasySettings.Server.PROGRESSION_XP_MULTIPLIER);
    }

    public static SkillResetMode skillResetMode() {
        return server.get(FantasySettings.Server.PROGRESSION_SKILL_RESET_MODE);
    }

    public static long respecCooldownTicks() {
        // Multiplying by 20L does the math in long, so a large cooldown in seconds cannot overflow
        // int.
        return server.get(FantasySettings.Server.PROGRESSION_RESPEC_COOLDOWN) * 20L;
    }

    // --- the rules the abilities play by, for a caller that only holds the interface ----------

    /** The forced day, parsed once per property value. */
    private record ForcedDay(String text, MonthDay day) {}
    /**
     * A day of null marks text that failed to parse, so the warning is logged once per distinct
     * value rather than on every call.
     */
    private static volatile ForcedDay forcedDay;

    /** The clock's day, cached per second and zone. */
    private record ClockDay(long second, ZoneId zone, MonthDay day) {}
    /**
     * Caching by epoch second limits the MonthDay.now computations to one per second while the
     * zone stays the same.
     */
    private static volatile ClockDay clockDay;

    /** The zone the seasons follow, parsed once per setting value. */
    private record SeasonZone(String text, ZoneId zone) {}
    private static volatile SeasonZone seasonZone;

    /**
     * Every flag and number is read from the live sources on each call, so overrides and synced
     * copies apply here as well.
     */
    public static final ServerRules RULES = new ServerRules() {
        @Override public boolean flightEnabled() { return server.get(FantasySettings.Server.FLIGHT_ENABLED); }
        // Membership is an exact string match against the configured list.
        @Override public boolean flightAllowedIn(String d) { return server.get(FantasySettings.Server.FLIGHT_DIMENSIONS).contains(d); }
        @Override public double flightMaxAltitude() { return server.get(FantasySettings.Server.FLIGHT_MAX_ALTITUDE); }
        @Override public double flightMaxSpeed() { return server.get(FantasySettings.Server.FLIGHT_MAX_SPEED); }
        @Override public int flightCombatLockoutSeconds() { return server.get(FantasySettings.Server.FLIGHT_COMBAT_LOCKOUT); }
        @Override public boolean fallDamageOnStall() { return server.get(FantasySettings.Server.FLIGHT_FALL_ON_STALL); }
        @Override public boolean allowBlockDamage() { return server.get(FantasySettings.Server.ALLOW_BLOCK_DAMAGE); }
        @Override public boolean allowPvp() { return server.get(FantasySettings.Server.ALLOW_PVP); }
        @Override public boolean webShotPvp() { return server.get(FantasySettings.Server.WEB_SHOT_PVP); }
        @Override public MonthDay today() {
            // The property, when set to a valid date, pins the day; otherwise the clock decides.
            String forced = System.getProperty(TODAY_PROPERTY);
            if (forced == null) {
                return clockDay();
            }
            ForcedDay seen = forcedDay;
            // The text is reparsed only when it differs from the last value seen; the same bad
            // text is not parsed or logged again.
            if (seen == null || !seen.text().equals(forced)) {
                MonthDay day = null;
                try {
                    day = MonthDay.parse(forced);
                } catch (DateTimeParseException e) {
                    Fantasy.LOGGER.warn("Ignoring {}={}: not a --MM-DD date", TODAY_PROPERTY, forced);
                }
                seen = new ForcedDay(forced, day);
                forcedDay = seen;
            }
            // Unparseable text falls through to the clock, exactly as if the property were unset.
            return seen.day() != null ? seen.day() : clockDay();
        }

        /** Recomputes the day at most once per second per zone. */
        private MonthDay clockDay() {
            // Integer division truncates to the epoch second: 12,345 ms gives second 12, so calls
            // within that second share one result.
            long second = System.currentTimeMillis() / 1000L;
            ZoneId zone = seasonZone();
            ClockDay seen = clockDay;
            // A zone change also forces recomputation, so a new time-zone setting is applied at
            // once rather than after the second ends.
            if (seen == null || seen.second() != second || !seen.zone().equals(zone)) {
                seen = new ClockDay(second, zone, MonthDay.now(zone));
                clockDay = seen;
            }
            return seen.day();
        }

        private ZoneId seasonZone() {
            String text = server.get(FantasySettings.Server.SEASONAL_TIME_ZONE);
            SeasonZone seen = seasonZone;
            if (seen == null || !seen.text().equals(text)) {
                // The system default is passed to SeasonWindow.zone as its second argument. An
                // empty result falls back to a fixed zone, and because the result is cached per
                // text, the warning is logged once per bad value.
                ZoneId zone = SeasonWindow.zone(text, ZoneId.systemDefault()).orElse(null);
                if (zone == null) {
                    Fantasy.LOGGER.warn("Ignoring seasonal.timeZone={}: not a time zone; the seasons follow {}",
                            text, "America/New_York");
                    zone = ZoneId.of("America/New_York");
                }
                seen = new SeasonZone(text, zone);
                seasonZone = seen;
            }
            return seen.zone();
        }

        @Override public boolean wildBehaviors() { return server.get(FantasySettings.Server.WILD_BEHAVIORS); }
        @Override public boolean wildBlockChanges() { return server.get(FantasySettings.Server.WILD_BLOCK_CHANGES); }
        @Override public boolean wildHunting() { return server.get(FantasySettings.Server.WILD_HUNTING); }
        @Override public boolean wildForageFinds() { return server.get(FantasySettings.Server.WILD_FORAGE_FINDS); }
        @Override public boolean wildHoarding() { return server.get(FantasySettings.Server.WILD_HOARDING); }

        @Override public double abilityEffectDuration() { return balance.get(FantasySettings.Balance.ABILITY_EFFECT_DURATION); }
        @Override public double wildActivity() { return balance.get(FantasySettings.Balance.WILD_ACTIVITY); }
        @Override public double wildStartleDistance() { return balance.get(FantasySettings.Balance.WILD_STARTLE_DISTANCE); }
        @Override public double wildWebLifetime() { return balance.get(FantasySettings.Balance.WILD_WEB_LIFETIME); }
    };

    /**
     * The system property that, when set to a --MM-DD date, pins today() to that day.
     */
    public static final String TODAY_PROPERTY = "fantasy.today";
}
