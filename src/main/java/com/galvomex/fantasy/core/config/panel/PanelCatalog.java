package com.galvomex.fantasy.core.config.panel;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.ConfigSchema;
import com.galvomex.fantasy.core.config.Setting;
import com.galvomex.fantasy.core.config.SkillSettings;
import com.galvomex.fantasy.core.integration.BiomeIntegration;
import com.galvomex.fantasy.core.integration.IntegrationCatalog;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.SeasonWindow;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The whole World Settings panel: a row for every setting of the server, balance and skills
 * files, except those in {@link #LEFT_OUT}.
 *
 * <p>Built from the schemas, so it follows the files: add a setting to a file and you add it to
 * the panel. If a setting cannot be filed under a mount, a category or a tree, building the
 * catalog throws rather than showing a blank row.
 */
public final class PanelCatalog {

    /** Longest list of ids a setting may hold. */
    public static final int MAX_LIST_SIZE = 128;

    /** Longest single id, in characters. */
    public static final int MAX_ID_LENGTH = 128;

    // ----- what isn't the panel's to show -----

    /** Settings the panel does not show. */
    static final Set<String> LEFT_OUT = Set.of(
            "server:updates.check");

    // ----- what the player probably wants near the top -----

    /** The host's quick card: the rows marked essential, which are also basic. */
    static final Set<String> ESSENTIAL = Set.of(
            "server:riding.riderPermission",
            "server:flight.enabled", "server:flight.maxSpeed",
            "server:abilities.allowBlockDamage", "server:abilities.allowPvP",
            "server:progression.enabled", "server:progression.xpMultiplier", "server:progression.skillTrees",
            "balance:spawning.chance", "balance:spawning.rate",
            "balance:taming.speed", "balance:taming.growUpSeconds", "server:taming.immortal",
            "server:shiny.odds",
            "server:whistle.teleport",
            "server:quests.enabled", "server:quests.earnMounts.enabled",
            "balance:stats.maxHealth", "balance:abilities.damage",
            "server:encyclopedia.revealAll");

    // ----- what satisfies most hosts -----

    /** The rest of the basic dials, shown besides the essentials. */
    static final Set<String> BASIC = Set.of(
            "server:riding.trustedRiders", "server:riding.nonPlayerPassengers",
            "server:flight.maxAltitude", "server:flight.allowedDimensions", "server:flight.fallDamageOnStall",
            "server:abilities.temporaryBlocks", "server:abilities.glowingMountsLightTheWorld",
            "server:abilities.webShotPvP",
            "server:progression.lockAbilitiesByLevel", "server:progression.statGrowth",
            "server:progression.skillResetMode",
            "balance:progression.maxLevel",
            "balance:spawning.despawnFarAway",
            "balance:taming.breedingCooldownSeconds", "balance:taming.foodHealing",
            "server:wild.behaviors", "server:wild.blockChanges", "server:wild.hunting",
            "server:wild.forageFinds", "server:wild.hoarding", "balance:wild.activity",
            "server:whistle.allowWhistle", "server:whistle.recallAnywhere", "server:whistle.immuneWhileFollowing",
            "balance:whistle.stayRadius",
            "server:shiny.breedingOdds", "server:shiny.parentOdds",
            "server:lure.enabled", "server:lure.shinyBoost",
            "server:revival.downed.enabled", "server:revival.downed.seconds",
            "server:revival.downed.trustedMayRevive",
            "server:revival.spirit.enabled", "server:revival.spirit.appearsAt", "server:revival.spirit.keepGear",
            "server:revival.spirit.xpLossPercent", "server:revival.spirit.sicknessSeconds",
            "server:revival.spirit.marker",
            "server:seasonal.abilityTwists",
            "server:integrations.enabled",
            "server:quests.introduction", "server:quests.encounters",
            "server:quests.lockEncyclopedia",
            "server:encyclopedia.discoveryHint", "server:encyclopedia.showWorldSettings",
            "balance:stats.movementSpeed", "balance:stats.flightSpeed", "balance:stats.attackDamage",
            "balance:stats.stamina",
            "balance:abilities.cooldowns", "balance:abilities.effectDuration",
            "skills:global.strength",
            "balance:items.stewVisionSeconds",
            "balance:quests.mountXp", "balance:quests.experience");

    // ----- where the rest lives -----

    // Balance sections whose settings apply within seconds rather than at once.
    private static final Set<String> TUNING_SECTIONS = Set.of("stats", "progression");
    // Single balance keys that apply within seconds, outside those sections.
    private static final Set<String> TUNING_KEYS = Set.of("abilities.damage", "abilities.cooldowns");

    // Sections whose settings apply to the next mounts that spawn.
    private static final Set<String> SPAWN_SECTIONS = Set.of("spawning", "shiny", "seasonal", "integrations", "lure");

    // Settings measured in blocks, for a field's units.
    private static final Set<String> BLOCKS = Set.of(
            "server:abilities.glowingVisionRange",
            "server:whistle.maxDistance",
            "server:encyclopedia.discoveryRange",
            "balance:whistle.teleportDistance", "balance:whistle.stayRadius",
            "server:lure.spacing",
            "server:revival.spirit.spawnDistanceMin",
            "server:revival.spirit.spawnDistanceMax",
            "server:revival.spirit.wanderRadius");

    // Dials with a special value, by row id.
    private static final Map<String, Number> SPECIAL = Map.of(
            "server:shiny.odds", 0,
            "server:shiny.breedingOdds", 0,
            "server:shiny.parentOdds", 0,
            "balance:progression.maxLevel", 0,
            "balance:progression.skillPointsPerLevel", -1,
            "balance:whistle.stayRadius", 0,
            "balance:spawning.chance", 1000.0,
            "server:lure.shinyBoost", 1,
            "server:lure.spacing", 0);

    // The same, by template, for the per-mount, per-season and per-biome-mod rows.
    private static final Map<String, Number> SPECIAL_TEMPLATES = Map.of(
            "server.mount.maxRiders", 0,
            "server.season.odds", 0,
            "balance.mount.spawnChance", 1000.0,
            "balance.integration.spawnChance", 1000.0);

    /**
     * Holds rows in file order, then schema order; the category and essentials views keep that
     * order.
     */
    private final List<PanelRow> rows;
    private final Map<String, PanelRow> byId = new HashMap<>();
    private final Map<Setting<?>, PanelRow> bySetting = new HashMap<>();
    /**
     * An EnumMap, so files are walked in PanelFile declaration order.
     */
    private final Map<PanelFile, ConfigSchema> schemas = new EnumMap<>(PanelFile.class);
    /**
     * Only mounts with at least one grouped row get an entry here; mountRows fills in the rest.
     */
    private final Map<MountType, Map<PanelRow.MountGroup, List<PanelRow>>> byMount = new HashMap<>();

    private PanelCatalog(ConfigSchema server, ConfigSchema balance, SkillSettings skills) {
        this.schemas.put(PanelFile.SERVER, server);
        this.schemas.put(PanelFile.BALANCE, balance);
        this.schemas.put(PanelFile.SKILLS, skills.schema());

        List<PanelRow> all = new ArrayList<>();
        Map<String, MountType> skillMounts = skillMounts(skills);
        // Every schema is walked once, so each setting not skipped gets exactly one row.
        for (PanelFile file : PanelFile.values()) {
            for (ConfigSchema.Section section : schemas.get(file).sections()) {
                for (Setting<?> setting : section.settings()) {
                    // Row ids take the form "file:fullPath", e.g. "server:flight.maxSpeed", the
                    // same form as LEFT_OUT, ESSENTIAL, BASIC, SPECIAL and BLOCKS.
                    String id = file.key() + ":" + setting.fullPath();
                    // Only a top-level configVersion is skipped; a key of that name inside a
                    // section still gets a row.
                    if ((setting.path().isEmpty() && setting.key().equals("configVersion"))
                            || LEFT_OUT.contains(id)) {
                        continue;
                    }
                    // Skills settings take their own path; their sections are not among the
                    // categories row() knows, so it would throw.
                    PanelRow row = file == PanelFile.SKILLS
                            ? skillRow(setting, skills, skillMounts) : row(file, setting);
                    all.add(row);
                    // A later row with the same id would replace the earlier one here, though both
                    // stay in rows.
                    byId.put(row.id(), row);
                    bySetting.put(setting, row);
                }
            }
        }
        // An unmodifiable view; the list behind it is not reachable from outside the constructor.
        this.rows = Collections.unmodifiableList(all);

        // Group last, now that every row exists. Empty groups stay in the map.
        Map<MountType, Map<PanelRow.MountGroup, List<PanelRow>>> grouping = new LinkedHashMap<>();
        for (PanelRow row : rows) {
            // World-wide, biome-mod and season rows have no group and never reach a mount's page.
            if (row.group() == null) {
                continue;
            }
            // A row with a group but no mount is left out too.
            row.mount().ifPresent(mount -> grouping
                    .computeIfAbsent(mount, m -> emptyGroups())
                    .get(row.group()).add(row));
        }
        grouping.forEach((mount, groups) -> {
            // Lists are frozen only once every row is in; empty groups become empty unmodifiable
            // lists.
            groups.replaceAll((group, list) -> List.copyOf(list));
            byMount.put(mount, Collections.unmodifiableMap(groups));
        });
    }

    private static Map<PanelRow.MountGroup, List<PanelRow>> emptyGroups() {
        // An EnumMap, so a page lists its groups in MountGroup order with every group present.
        Map<PanelRow.MountGroup, List<PanelRow>> groups = new EnumMap<>(PanelRow.MountGroup.class);
        for (PanelRow.MountGroup group : PanelRow.MountGroup.values()) {
            groups.put(group, new ArrayList<>());
        }
        return groups;
    }

    /** Builds the catalog of the given files. */
    public static PanelCatalog of(ConfigSchema server, ConfigSchema balance, SkillSettings skills) {
        return new PanelCatalog(server, balance, skills);
    }

    public List<PanelRow> rows() {
        return rows;
    }

    public Optional<PanelRow> row(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<PanelRow> row(Setting<?> setting) {
        return Optional.ofNullable(bySetting.get(setting));
    }

    /** The schema for a panel file. */
    public ConfigSchema schema(PanelFile file) {
        return schemas.get(file);
    }

    /** Every row in a category, in schema order. */
    public List<PanelRow> rows(PanelCategory category) {
        // A new list on each call, filtered from rows, so it keeps file and schema order.
        return rows.stream().filter(row -> row.category() == category).toList();
    }

    /** The rows marked essential. */
    public List<PanelRow> essentials() {
        // Essentials come out in row order, not in the order of the ESSENTIAL set.
        return rows.stream().filter(PanelRow::essential).toList();
    }

    /** A mount's own page: every row for it, grouped, with the empty groups present. */
    public Map<PanelRow.MountGroup, List<PanelRow>> mountRows(MountType mount) {
        Map<PanelRow.MountGroup, List<PanelRow>> groups = byMount.get(mount);
        if (groups != null) {
            return groups;
        }
        // A mount with no rows gets every group, empty.
        Map<PanelRow.MountGroup, List<PanelRow>> none = emptyGroups();
        // Replaced with List.of() so an empty page is as unmodifiable as a filled one.
        none.replaceAll((g, ignored) -> List.of());
        return Collections.unmodifiableMap(none);
    }

    // ----- a value is checked against its setting -----

    /** Whether a staged value is one this setting can hold: right type, inside its range. */
    public static boolean accepts(PanelRow row, Object value) {
        Setting<?> setting = row.setting();
        return switch (setting) {
            // null fails every instanceof below, so no setting accepts null.
            case Setting.Bool b -> value instanceof Boolean;
            // Only an Integer passes; a Long or Double of the same number is refused. Both bounds
            // are inclusive.
            case Setting.Int i -> value instanceof Integer v && v >= i.min() && v <= i.max();
            // Only a Double passes, so an Integer 2 is refused for a decimal dial.
            case Setting.Decimal d -> value instanceof Double v && !v.isNaN() && v >= d.min() && v <= d.max();
            // A choice is checked by type alone; there is no range to hold it to.
            case Setting.Choice<?> c -> c.type().isInstance(value);
            // A seasonal text must be a day; a time zone must be one this machine knows.
            case Setting.Text t -> value instanceof String text && text.length() <= t.maxLength()
                    && (row.subject() instanceof PanelRow.Subject.Seasonal
                            ? SeasonWindow.parseDay(text).isPresent()
                            : !setting.key().equals("timeZone")
                                    || SeasonWindow.zone(text, ZoneId.systemDefault()).isPresent());
            // A list of distinct, non-empty ids, bounded in count and length.
            case Setting.Strings s -> value instanceof List<?> list
                    && list.size() <= MAX_LIST_SIZE
                    && list.stream().allMatch(e -> e instanceof String id
                            && !id.isEmpty() && id.length() <= MAX_ID_LENGTH && isId(id))
                    && list.stream().distinct().count() == list.size();
            // A setting kind not matched above accepts nothing.
            default -> false;
        };
    }

    private static boolean isId(String id) {
        try {
            // A string counts as an id exactly when this parse does not throw
            // IllegalArgumentException; any other exception propagates.
            Id.parse(id, "fantasy");
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // ----- the interpretation layer: presentation only, never values or ranges -----

    private static PanelRow row(PanelFile file, Setting<?> setting) {
        List<String> path = setting.path();
        String id = file.key() + ":" + setting.fullPath();
        // A setting at a file's top level gets top "", which no category takes, so building throws
        // for it.
        String top = path.isEmpty() ? "" : path.get(0);

        // Only a key exactly two levels under "mounts" is a mount row; a deeper one falls through
        // and throws, as "mounts" is no category.
        if (path.size() == 2 && top.equals("mounts")) {
            // A mount section must name a catalog mount, or the whole catalog fails to build.
            MountType mount = MountCatalog.byName(path.get(1))
                    .orElseThrow(() -> new IllegalStateException(id + ": no catalog mount " + path.get(1)));
            // One template per key, e.g. "server.mount.maxRiders", shared by every mount so
            // SPECIAL_TEMPLATES needs one entry, not one per mount.
            String template = file.key() + ".mount." + setting.key();
            // A new per-mount key throws here until it is given a group.
            PanelRow.MountGroup group = switch (setting.key()) {
                case "enabled", "maxRiders", "allowBreeding" -> PanelRow.MountGroup.RULES;
                case "wildSpawns", "spawnChance", "spawnRate" -> PanelRow.MountGroup.SPAWNING;
                case "health", "speed", "abilityDamage", "abilityCooldowns" -> PanelRow.MountGroup.STATS;
                case "disabledAbilities" -> PanelRow.MountGroup.ABILITIES;
                default -> throw new IllegalStateException(id + ": no part of a mount's page for it");
            };
            // Spawning rows take effect on the next spawns, stats within seconds, rules and
            // abilities at once.
            PanelRow.Applies applies = group == PanelRow.MountGroup.SPAWNING ? PanelRow.Applies.NEXT_SPAWNS
                    : group == PanelRow.MountGroup.STATS ? PanelRow.Applies.WITHIN_SECONDS : PanelRow.Applies.AT_ONCE;
            // Mount rows are always basic and never essential.
            return new PanelRow(file, setting, PanelCategory.MOUNTS, template, new PanelRow.Subject.Mount(mount),
                    group, true, false, applies, unit(id, setting), SPECIAL_TEMPLATES.get(template));
        }
        // Biome-mod rows have no group, so they stay off mount pages; only their "enabled" row is
        // basic.
        if (path.size() == 2 && top.equals("integrations")) {
            BiomeIntegration integration = IntegrationCatalog.all().stream()
                    .filter(i -> i.id().equals(path.get(1))).findFirst()
                    .orElseThrow(() -> new IllegalStateException(id + ": no catalog biome mod " + path.get(1)));
            String template = file.key() + ".integration." + setting.key();
            return new PanelRow(file, setting, PanelCategory.BIOMES, template, new PanelRow.Subject.Integration(integration),
                    null, setting.key().equals("enabled"), false, PanelRow.Applies.NEXT_SPAWNS,
                    unit(id, setting), SPECIAL_TEMPLATES.get(template));
        }
        // A season section must match a Season id; only its "mode" row is basic.
        if (path.size() == 2 && top.equals("seasonal")) {
            Season season = Arrays.stream(Season.values())
                    .filter(s -> s.id().equals(path.get(1))).findFirst()
                    .orElseThrow(() -> new IllegalStateException(id + ": no season " + path.get(1)));
            String template = file.key() + ".season." + setting.key();
            return new PanelRow(file, setting, PanelCategory.LOOKS, template, new PanelRow.Subject.Seasonal(season),
                    null, setting.key().equals("mode"), false, PanelRow.Applies.NEXT_SPAWNS,
                    unit(id, setting), SPECIAL_TEMPLATES.get(template));
        }

        // "seasonal" and "integrations" still appear here for their section-level settings, e.g.
        // "server:integrations.enabled", whose path has one element.
        PanelCategory category = switch (top) {
            case "riding", "flight" -> PanelCategory.RIDING;
            case "abilities" -> PanelCategory.ABILITIES;
            case "progression" -> PanelCategory.LEVELLING;
            case "stats" -> PanelCategory.STATS;
            case "taming", "revival" -> PanelCategory.TAMING;
            case "spawning", "lure" -> PanelCategory.SPAWNING;
            case "wild" -> PanelCategory.WILD;
            case "whistle", "items" -> PanelCategory.WHISTLE;
            case "shiny", "seasonal" -> PanelCategory.LOOKS;
            case "encyclopedia", "quests" -> PanelCategory.QUESTS;
            case "integrations" -> PanelCategory.BIOMES;
            default -> throw new IllegalStateException(id + ": no category of the World Settings panel for section " + top);
        };

        // Essential rows are always basic too, since basic is essential or in BASIC.
        boolean essential = ESSENTIAL.contains(id);
        return new PanelRow(file, setting, category, file.key() + "." + setting.fullPath(), PanelRow.Subject.WORLD,
                null, essential || BASIC.contains(id), essential, applies(file, setting, top), unit(id, setting),
                SPECIAL.get(id));
    }

    /** When a change to a world-wide setting takes effect. */
    private static PanelRow.Applies applies(PanelFile file, Setting<?> setting, String top) {
        // Spawn sections win in any file, before the balance-only tuning check.
        if (SPAWN_SECTIONS.contains(top)) {
            return PanelRow.Applies.NEXT_SPAWNS;
        }
        // Settings under an "xp" subsection apply at once, even inside a tuning section.
        boolean xpRate = setting.path().size() > 1
                && setting.path().get(1).equals("xp");
        // Tuning holds only for the balance file; e.g. "server:progression.enabled" applies at
        // once.
        if (file == PanelFile.BALANCE && !xpRate
                && (TUNING_SECTIONS.contains(top) || TUNING_KEYS.contains(setting.fullPath()))) {
            return PanelRow.Applies.WITHIN_SECONDS;
        }
        return PanelRow.Applies.AT_ONCE;
    }

    // ----- the skill tree dials -----

    /** A row for a skills-file dial: the global strength, a tree's whole-tree dial, or one of its nodes. */
    private static PanelRow skillRow(Setting<?> setting, SkillSettings skills, Map<String, MountType> mounts) {
        String id = PanelFile.SKILLS.key() + ":" + setting.fullPath();
        // The global dial is matched first, by equality, before any tree is searched.
        if (setting.equals(skills.global())) {
            return new PanelRow(PanelFile.SKILLS, setting, PanelCategory.SKILLS, "skills.global.strength",
                    PanelRow.Subject.WORLD, null, true, false, PanelRow.Applies.WITHIN_SECONDS,
                    PanelRow.Unit.MULTIPLIER, null);
        }
        for (var tree : skills.trees().entrySet()) {
            // A tree with no catalog mount is skipped, so its dials end at the throw below.
            MountType mount = mounts.get(tree.getKey().path());
            if (mount == null) {
                continue;
            }
            // The whole-tree dial is basic; node rows below are not.
            if (setting.equals(tree.getValue())) {
                return new PanelRow(PanelFile.SKILLS, setting, PanelCategory.MOUNTS, "skills.tree.allSkills",
                        new PanelRow.Subject.Tree(tree.getKey(), mount), PanelRow.MountGroup.SKILLS,
                        true, false, PanelRow.Applies.WITHIN_SECONDS, PanelRow.Unit.MULTIPLIER, null);
            }
            for (var node : skills.nodes(tree.getKey()).entrySet()) {
                if (setting.equals(node.getValue())) {
                    return new PanelRow(PanelFile.SKILLS, setting, PanelCategory.MOUNTS, "skills.node",
                            new PanelRow.Subject.Skill(tree.getKey(), node.getKey(), mount), PanelRow.MountGroup.SKILLS,
                            false, false, PanelRow.Applies.WITHIN_SECONDS, PanelRow.Unit.MULTIPLIER, null);
                }
            }
        }
        // Any skills setting not matched as global, a tree or a node stops the build.
        throw new IllegalStateException(id + ": a skill dial of no catalog mount's tree");
    }

    /** The unit a field shows: decimals defaulting to 1 are multipliers, int keys name seconds or odds. */
    private static PanelRow.Unit unit(String id, Setting<?> setting) {
        return switch (setting) {
            // Order matters: this guarded case must come before the plain decimal case, and a
            // multiplier is never shown in blocks even if listed in BLOCKS.
            case Setting.Decimal d when d.defaultValue().doubleValue() == 1.0 && d.min() >= 0 ->
                PanelRow.Unit.MULTIPLIER;
            // A decimal whose default is not 1.0, e.g. 2.5, or whose minimum is below zero is
            // shown in blocks if listed, otherwise as a plain number.
            case Setting.Decimal d -> BLOCKS.contains(id) ? PanelRow.Unit.BLOCKS : PanelRow.Unit.NUMBER;
            case Setting.Int i -> {
                String key = setting.key();
                // Matched by key name: "growUpSeconds" is seconds, "breedingOdds" is odds. These
                // come before BLOCKS, so a listed seconds key still shows seconds.
                if (key.equals("seconds") || key.endsWith("Seconds")) {
                    yield PanelRow.Unit.SECONDS;
                } else if (key.equals("odds") || key.endsWith("Odds")) {
                    yield PanelRow.Unit.ODDS;
                } else {
                    yield BLOCKS.contains(id) ? PanelRow.Unit.BLOCKS : PanelRow.Unit.NUMBER;
                }
            }
            // Booleans, choices, texts and lists show no unit.
            default -> PanelRow.Unit.NONE;
        };
    }

    /** Each tree's path along with its catalog mount; trees with no mount are left out. */
    private static Map<String, MountType> skillMounts(SkillSettings skills) {
        // Looked up by id first, then by the id's path as a catalog name.
        Map<String, MountType> mounts = new LinkedHashMap<>();
        // Keyed by the tree's path, so two trees with the same path in different namespaces leave
        // only the later one.
        for (Id tree : skills.trees().keySet()) {
            // The name lookup runs only when the id lookup finds nothing.
            MountCatalog.byId(tree).or(() -> MountCatalog.byName(tree.path()))
                    .ifPresent(type -> mounts.put(tree.path(), type));
        }
        return mounts;
    }
}
