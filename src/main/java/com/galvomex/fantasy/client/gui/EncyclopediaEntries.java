package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.gui.theme.Icon;
import com.galvomex.fantasy.client.gui.theme.MountIcons;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.def.MountDefinition;
import com.galvomex.fantasy.core.encyclopedia.MountFacts;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.progression.MountProgression;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.core.stats.BreedingSpec;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.stats.StatRange;
import com.galvomex.fantasy.core.taming.ChallengeSpec;
import com.galvomex.fantasy.core.taming.FoodEffect;
import com.galvomex.fantasy.core.taming.ItemTamingSpec;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.galvomex.fantasy.core.ui.UiIcon;
import com.galvomex.fantasy.core.variant.Color;
import com.galvomex.fantasy.core.variant.InheritanceWeights;
import com.galvomex.fantasy.core.variant.Look;
import com.galvomex.fantasy.core.variant.Season;
import com.galvomex.fantasy.core.variant.SeasonWindow;
import com.galvomex.fantasy.core.variant.Variant;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.core.wild.WildConditions;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.ClientJournal;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.IntegrationSpawns;
import com.galvomex.fantasy.entity.MountSpawning;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5455;

/** Translates a registry {@link MountDefinition} into the flat block list {@link EncyclopediaPage} renders. */
final class EncyclopediaEntries {
    /** Fallback colour for coats without a tint and for stats without a colour of their own. */
    private static final int OTHER = 0xC6C6C6;
    /** Fallback chip colour for shiny and seasonal looks without a tint. */
    static final int SHINY = 0xFFD45A;

    /** The four pages down a tab column. */
    enum Tab {
        OVERVIEW, TAMING, BREEDING, ABILITIES;

        class_2561 label() {
            // Locale.ROOT keeps the lowercase key independent of the user's locale, giving
            // "fantasy.encyclopedia.tab.overview".
            return class_2561.method_43471("fantasy.encyclopedia.tab." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** The stats drawn as bars. */
    private static final List<StatKey> BAR_STATS = List.of(
            StatKey.MAX_HEALTH, StatKey.MOVEMENT_SPEED, StatKey.JUMP_STRENGTH, StatKey.ARMOR, StatKey.ATTACK_DAMAGE);

    /** What the entry builders read, handed once so they do not grow a parameter list. */
    record Context(class_327 font, int width, MountViewer viewer, Runnable openTree,
            Map<StatKey, Double> scales, Optional<class_5455> registries) {}

    /** What a locked beast's pages carry: the quest that unlocks it, its status and a journal shortcut. */
    record Seal(QuestDefinition quest, class_2561 status, String statusRole, Runnable openJournal, boolean tamingOpen) {}

    private final Context ctx;
    /** Cached items an {@code #item_tag} food stands for, so the grid does not re-resolve them each build. */
    private final Map<Id, List<class_1799>> tagItems = new HashMap<>();

    EncyclopediaEntries(Context ctx) { this.ctx = ctx; }

    /** The largest shown value each bar stat reaches across the given definitions, so every bar fills toward the
     * same ceiling. Values are in the same {@link #shown} units the bars render in. */
    static Map<StatKey, Double> scales(Collection<MountDefinition> definitions) {
        // A stat with no range in any definition stays absent from the map. An empty collection
        // gives an empty map.
        Map<StatKey, Double> scales = new EnumMap<>(StatKey.class);
        for (MountDefinition d : definitions) {
            for (StatKey key : BAR_STATS) {
                // Merging keeps the larger value, so one definition at 30 and another at 53 leave
                // 53.
                d.stats().range(key).ifPresent(range ->
                        scales.merge(key, shown(key, range.max()), Math::max));
            }
        }
        return scales;
    }

    /** A stat value in the units the page shows it in. */
    private static double shown(StatKey key, double value) {
        return switch (key) {
            // A raw 0.3 shows as 0.3 × 42.16 = 12.648.
            case MOVEMENT_SPEED -> value * 42.16;
            case JUMP_STRENGTH -> MountProfileScreen.jumpHeight(value);
            default -> value;
        };
    }

    /** The translated name of a mount type. */
    static class_2561 mountName(MountType type) {
        // The key is "entity.<namespace>.<name>".
        return class_2561.method_43471("entity." + type.id().namespace() + "." + type.name());
    }

    /** Translation key for one part of a beast's flavour text. */
    private static String loreKey(MountType type, String part) {
        // The key is "encyclopedia.<namespace>.<name>.<part>". The note method reuses it for
        // "taming" and "breeding".
        return "encyclopedia." + type.id().namespace() + "." + type.name() + "." + part;
    }

    private static class_2561 t(String key, Object... args) {
        // Every key here is prefixed "fantasy.encyclopedia.", and the arguments are passed on
        // unchanged.
        return class_2561.method_43469("fantasy.encyclopedia." + key, args);
    }

    /** The page for a beast, under the tab currently open. */
    EncyclopediaPage build(Tab tab, MountType type, MountDefinition def, Optional<Seal> sealed) {
        EncyclopediaPage page = new EncyclopediaPage(ctx.font(), ctx.width());
        // A sealed beast never reaches the tab builders below except taming, and only when the
        // seal leaves taming open.
        if (sealed.isPresent()) {
            sealed(page, tab, type, def, sealed.get());
            return page;
        }
        switch (tab) {
            case OVERVIEW -> overview(page, type, def);
            // A null lead adds no lead line.
            case TAMING -> taming(page, type, def, null);
            case BREEDING -> breeding(page, type, def);
            case ABILITIES -> abilities(page, type, def);
        }
        return page;
    }

    /**
     * The Overview page: lore, habitat, nature, wild behaviours, riding facts and the stat bars.
     */
    private void overview(EncyclopediaPage page, MountType type, MountDefinition def) {
        lore(page, type);
        page.add(EncyclopediaPage.heading(t("section.habitat")));
        Optional<SpawnSpec> spawn = MountData.get(true).spawn(type.id());
        MountFacts.Rarity rarity = MountFacts.rarity(spawn, FantasyConfigs.spawnChance(type));
        /* A mount that never spawns naturally shows no habitat. */
        boolean wild = rarity != MountFacts.Rarity.NEVER && MountSpawning.spawnsInWild(type);
        if (wild) {
            List<class_2561> biomes = biomeNames(type, spawn);
            if (!biomes.isEmpty()) {
                page.add(fact(t("fact.found_in"), joinedShort(biomes, 4), biomes));
            }
            // This reads the spec with get(), so the wild branch needs a present spawn; an empty
            // Optional would throw here.
            List<class_2561> conditions = conditions(type, spawn.get());
            if (!conditions.isEmpty()) page.add(fact(t("fact.conditions"), joined(conditions), List.of()));
            page.add(fact(t("fact.rarity"), t("rarity." + rarity.key()),
                    List.of(t("rarity." + rarity.key() + ".desc").method_27661().method_27692(class_124.field_1080))));
            SpawnSpec s = spawn.get();
            // Equal bounds show one number: 2 to 2 reads "2", and 2 to 4 reads as a range.
            page.add(fact(t("fact.groups"), s.minGroup() == s.maxGroup()
                    ? class_2561.method_43470(String.valueOf(s.minGroup()))
                    : t("range", s.minGroup(), s.maxGroup()), List.of()));
        } else {
            page.add(EncyclopediaPage.text(ctx.font(), t("habitat.none"), ctx.width(), "dim"));
        }

        nature(page, type, def);
        if (type.fireImmune()) page.add(fact(t("fact.fire"), t("fire_immune"), List.of()));

        wild(page, type, def, false);
        page.add(EncyclopediaPage.heading(t("section.riding")));
        MountFacts.Seats seats = MountFacts.seats(MountData.get(true).seatLayout(def.seatLayout()));
        page.add(fact(t("fact.seats"), seatText(seats), List.of()));

        Set<MountFacts.Trait> traits = MountFacts.traits(def.movement());
        if (!traits.isEmpty()) {
            List<EncyclopediaPage.Chip> chips = new ArrayList<>();
            for (MountFacts.Trait trait : traits) {
                String key = trait.name().toLowerCase(Locale.ROOT);
                chips.add(new EncyclopediaPage.Chip(t("trait." + key), MountIcons.trait(trait),
                        List.of(t("trait." + key), t("trait." + key + ".desc").method_27661().method_27692(class_124.field_1080))));
            }
            page.add(EncyclopediaPage.chips(ctx.font(), chips, ctx.width()));
        }

        /* Flight, swimming, lava and air-jump rows come straight from the movement spec, speeds per second. */
        MovementSpec movement = def.movement();
        if (movement.canFly()) {
            // Per-tick speed times 20 ticks a second, so 0.5 becomes 10.
            double kmh = movement.flight().maxSpeed() * 20.0;
            // No flight limit gives the unlimited line.
            class_2561 flight = MountFacts.flightSeconds(movement)
                    .map(seconds -> t("flight", ProfileText.number(kmh), ProfileText.number(seconds)))
                    .orElseGet(() -> t("flight_unlimited", ProfileText.number(kmh)));
            page.add(fact(t("fact.flight"), flight, List.of(t("flight.desc").method_27661().method_27692(class_124.field_1080))));
        }
        if (traits.contains(MountFacts.Trait.SWIMS_UNDERWATER)) {
            // Per-tick speed times 20, as with flight.
            page.add(fact(t("fact.swimming"), t("swimming", ProfileText.number(movement.swim().speed() * 20.0)), List.of()));
        }
        if (traits.contains(MountFacts.Trait.SWIMS_IN_LAVA)) {
            page.add(fact(t("fact.lava"), t("lava_swim", ProfileText.number(movement.lava().speed() * 20.0)), List.of()));
        }
        // Zero or negative air jumps add no row.
        if (movement.ground().airJumps() > 0) {
            page.add(fact(t("fact.jumping"), t("air_jumps", movement.ground().airJumps()), List.of()));
        }
        page.add(fact(t("fact.equipment"), equipment(def), List.of()));

        page.add(EncyclopediaPage.heading(t("section.stats")));
        for (StatKey key : BAR_STATS) {
            Optional<StatRange> range = def.stats().range(key);
            if (range.isEmpty()) continue;
            /* Jump height is only shown for a charged jumper that cannot fly. */
            if (key == StatKey.JUMP_STRENGTH && !(movement.ground().chargedJump() && !movement.canFly())) continue;
            /* Health, speed and jump always show; any other stat is hidden when its maximum is zero or below. */
            if (key != StatKey.MAX_HEALTH && key != StatKey.MOVEMENT_SPEED && key != StatKey.JUMP_STRENGTH
                    && range.get().max() <= 0) continue;
            /* A bar reads in display units: jump as blocks, speed converted from blocks per tick. */
            double min = shown(key, range.get().min());
            double max = shown(key, range.get().max());
            String unit = switch (key) {
                case MOVEMENT_SPEED -> "unit.speed";
                case JUMP_STRENGTH -> "unit.blocks";
                default -> "unit.plain";
            };
            // A fixed range prints only its maximum.
            class_2561 value = range.get().isFixed()
                    ? t(unit, ProfileText.number(max))
                    : t(unit, t("range", ProfileText.number(min), ProfileText.number(max)));
            // Without a ceiling for this stat the bar fills to its own maximum. With a ceiling of
            // 60, a maximum of 53 fills about 88 percent.
            double scale = ctx.scales().getOrDefault(key, max);
            page.add(EncyclopediaPage.bar(t("stat." + key.jsonName()), value, min, max, scale, statColor(key),
                    List.of(t("stat." + key.jsonName()), t("stat.range_hint").method_27661().method_27692(class_124.field_1080))));
        }
    }

    /**
     * A beast's own line of flavour, shown only when its translation exists and is not empty.
     */
    private void lore(EncyclopediaPage page, MountType type) {
        class_2561 lore = class_2561.method_48321(loreKey(type, "lore"), "");
        // A missing or blank lore adds nothing to the page.
        if (!lore.getString().isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), lore.method_27661().method_27692(class_124.field_1056), ctx.width(), "lore"));
        }
    }

    /** The beast's temperament and size. */
    private void nature(EncyclopediaPage page, MountType type, MountDefinition def) {
        page.add(EncyclopediaPage.heading(t("section.nature")));
        String temperament = def.behavior().temperament().name().toLowerCase(Locale.ROOT);
        page.add(fact(t("fact.temperament"), t("temperament." + temperament),
                List.of(t("temperament." + temperament + ".desc").method_27661().method_27692(class_124.field_1080))));
        page.add(fact(t("fact.size"), t("size", ProfileText.number(type.width()), ProfileText.number(type.height())), List.of()));
    }

    /**
     * A locked beast's pages. The overview keeps lore, nature and wild sightings around the seal notice; the other
     * tabs show only the seal, except taming when the seal leaves it open.
     */
    private void sealed(EncyclopediaPage page, Tab tab, MountType type, MountDefinition def, Seal seal) {
        // The sealed overview leaves out habitat, riding and stat bars.
        switch (tab) {
            case OVERVIEW -> {
                lore(page, type);
                seal(page, seal);
                nature(page, type, def);
                wild(page, type, def, true);
            }
            case TAMING -> {
                /* The taming page stays readable when the seal says taming is open. */
                if (seal.tamingOpen()) {
                    taming(page, type, def, t("sealed.taming_open"));
                } else {
                    page.add(EncyclopediaPage.heading(t("section.how_to_tame")));
                    seal(page, seal);
                }
            }
            case BREEDING -> {
                page.add(EncyclopediaPage.heading(t("section.breeding")));
                seal(page, seal);
            }
            case ABILITIES -> {
                page.add(EncyclopediaPage.heading(t("section.abilities")));
                seal(page, seal);
            }
        }
    }

    /** The seal notice naming the quest that unlocks the entry, with a journal button when one is offered. */
    private void seal(EncyclopediaPage page, Seal seal) {
        page.add(EncyclopediaPage.notice(ctx.font(), new Icon.Item(QuestText.icon(seal.quest())),
                t("sealed.title"), t("sealed.text", QuestText.title(seal.quest().id())),
                seal.status(), seal.statusRole(), ctx.width()));
        // A null journal action adds no button.
        if (seal.openJournal() != null) {
            page.add(EncyclopediaPage.button(t("sealed.open_journal"), seal.openJournal()));
        }
    }

    /**
     * How it behaves on its own, and the conditions for each. Unwitnessed behaviours show as unknown;
     * {@code sealed} also hides their hint.
     */
    private void wild(EncyclopediaPage page, MountType type, MountDefinition def, boolean sealed) {
        // An empty list returns before the journal is read, so no seen count is shown.
        List<WildEntry> behaviors = def.wild().behaviors();
        page.add(EncyclopediaPage.heading(t("section.wild")));
        if (behaviors.isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("wild.none"), ctx.width(), "dim"));
            return;
        }
        Optional<RiderJournal.Entry> entry = ClientJournal.journal().entry(type.id());
        boolean showAll = ClientJournal.revealAll();

        // The count is taken in its own pass so the seen line comes before the entries.
        int seen = 0;
        for (WildEntry b : behaviors) {
            // With no journal entry nothing counts as witnessed, and the line reads 0 of the
            // total.
            if (entry.map(e -> e.witnessed(b.name())).orElse(false)) seen++;
        }
        page.add(EncyclopediaPage.text(ctx.font(), t("wild.seen", seen, behaviors.size()), ctx.width(), "dim"));

        // The key is "wild.<namespace>.<name>." followed by the behaviour name; the description
        // adds ".desc".
        String base = "wild." + type.id().namespace() + "." + type.name() + ".";
        for (WildEntry b : behaviors) {
            boolean witnessed = entry.map(e -> e.witnessed(b.name())).orElse(false);
            class_2561 hint = hint(b);
            /* An unwitnessed behaviour keeps its name hidden until it is seen. */
            if (!witnessed && !showAll) {
                class_2561 name = t("wild.unseen").method_27661().method_27692(class_124.field_1056);
                /* Sealed, even the hint is withheld. */
                class_2561 when = sealed ? class_2561.method_43473() : t("wild.when", hint);
                page.add(EncyclopediaPage.ability(ctx.font(), Icon.of(UiIcon.QUESTION), "", name, "dim",
                        class_2561.method_43473(), "dim", when, ctx.width(),
                        List.of(t("wild.unseen").method_27661().method_27692(class_124.field_1068),
                                t("wild.unseen_hint").method_27661().method_27692(class_124.field_1080))));
                continue;
            }
            class_2561 name = class_2561.method_48321(base + b.name(), MountViewer.words(b.name()));
            class_2561 note = class_2561.method_48321(base + b.name() + ".desc", "");
            class_2561 tag = b.tame() ? t("wild.tame") : class_2561.method_43473();
            page.add(EncyclopediaPage.ability(ctx.font(), MountIcons.wild(b.kind()), "", name, "good",
                    tag, "accent", note, ctx.width(), List.of(name.method_27661().method_27692(class_124.field_1068),
                            t("wild.when", hint).method_27661().method_27692(class_124.field_1080))));
        }
    }

    /** A readable summary of the conditions a wild behaviour needs. */
    private class_2561 hint(WildEntry behavior) {
        WildConditions when = behavior.when();
        List<class_2561> parts = new ArrayList<>();
        if (behavior.behavior().reaction()) {
            /* A shake follows a swim; any other reaction follows being startled. */
            boolean shake = behavior.kind().path().equals("shake");
            parts.add(t(shake ? "wild.hint.after_swim" : "wild.hint.startled"));
        }
        // Moon wins over time of day, so a behaviour with a moon phase never also shows its time.
        if (when.moon() == WildConditions.Moon.FULL) parts.add(t("wild.hint.full_moon"));
        else if (when.moon() == WildConditions.Moon.NEW) parts.add(t("wild.hint.new_moon"));
        else if (when.time() != WildConditions.Time.ANY) parts.add(t("wild.hint." + when.time().name().toLowerCase(Locale.ROOT)));
        switch (when.weather()) {
            case RAIN -> parts.add(t("wild.hint.rain"));
            case THUNDER -> parts.add(t("wild.hint.thunder"));
            case CLEAR -> parts.add(t("wild.hint.clear"));
            default -> {}
        }
        if (when.medium() != WildConditions.Medium.ANY) {
            parts.add(t("wild.hint." + when.medium().name().toLowerCase(Locale.ROOT)));
        }
        if (when.sky().orElse(false)) parts.add(t("wild.hint.sky"));
        // Any light cap below the full 15 counts as dark.
        if (when.maxLight() < 15) parts.add(t("wild.hint.dark"));
        /* A biome tag reads as a tag name, not as a biome. */
        if (!when.biomes().isEmpty()) {
            List<class_2561> names = new ArrayList<>();
            for (IdRef biome : when.biomes()) {
                // A leading "is_" is dropped from the tag path for the fallback name.
                names.add(biome.tag()
                        ? class_2561.method_48321("fantasy.biome_tag." + biome.id().namespace()
                                + "." + biome.id().path().replace('/', '.'),
                                MountViewer.words(biome.id().path().replaceFirst("^is_", "")))
                        : biomeName(biome.id()));
            }
            // At most two biome names are shown before the rest is summed up.
            parts.add(t("wild.hint.biomes", joinedShort(names, 2)));
        }
        // With no conditions at all, the hint reads as anytime.
        if (parts.isEmpty()) return t("wild.hint.anytime");
        class_2561 joined = parts.get(0);
        // Parts nest pairwise, so A, B and C become join(join(A, B), C).
        for (int i = 1; i < parts.size(); i++) joined = t("wild.hint.join", joined, parts.get(i));
        return joined;
    }

    private class_2561 seatText(MountFacts.Seats seats) {
        // Totals of 0 and 1 both read as one seat.
        if (seats.total() <= 1) return t("seats.one");
        class_5250 text = class_2561.method_43473().method_10852(t("seats.riders", seats.total()));
        List<class_2561> parts = new ArrayList<>();
        if (seats.passengers() > 0) parts.add(t("seats.passengers", seats.passengers()));
        if (seats.gunners() > 0) parts.add(t("seats.gunners", seats.gunners()));
        // The breakdown is added in parentheses only when there are passengers or gunners.
        if (!parts.isEmpty()) text.method_27693(" (").method_10852(joined(parts)).method_27693(")");
        return text;
    }

    private class_2561 equipment(MountDefinition def) {
        MountDefinition.Equipment eq = def.equipment();
        List<class_2561> parts = new ArrayList<>();
        // The saddle entry is always added, so the joined text is never empty.
        parts.add(eq.saddle() ? t("equipment.saddle") : t("equipment.no_saddle"));
        if (eq.bodyArmor()) parts.add(t("equipment.armor"));
        if (eq.chestRows() > 0) parts.add(t("equipment.chest", eq.chestRows()));
        if (eq.saddlebags()) parts.add(t("equipment.saddlebags"));
        return joined(parts);
    }

    /** Every condition that actually narrows the spawn, in the order a player reads a sentence. */
    private List<class_2561> conditions(MountType type, SpawnSpec spawn) {
        List<class_2561> out = new ArrayList<>();
        SpawnSpec.Conditions c = spawn.conditions();
        // Time ANY adds no condition.
        if (c.time() == SpawnSpec.Time.NIGHT) out.add(t("condition.night"));
        else if (c.time() == SpawnSpec.Time.DAY) out.add(t("condition.day"));
        if (c.nearWater()) out.add(t("condition.near_water"));
        if (c.requireSky()) out.add(t("condition.sky"));
        // A light cap below 15 is shown with its value.
        if (c.maxLight() < 15) out.add(t("condition.dark", c.maxLight()));
        if (c.dark()) out.add(t("condition.monster_dark"));
        // Each bound counts only when it is narrower than the ANY default. Both narrowed reads as
        // between, one reads as above or below, and neither adds nothing.
        if (c.minY() > SpawnSpec.Conditions.ANY.minY() && c.maxY() < SpawnSpec.Conditions.ANY.maxY()) {
            out.add(t("condition.between", c.minY(), c.maxY()));
        } else if (c.minY() > SpawnSpec.Conditions.ANY.minY()) {
            out.add(t("condition.above", c.minY()));
        } else if (c.maxY() < SpawnSpec.Conditions.ANY.maxY()) {
            out.add(t("condition.below", c.maxY()));
        }
        /* Where the mob is placed (in water or lava) is part of the habitat too. */
        switch (type.placement()) {
            case IN_WATER -> out.add(t("condition.in_water"));
            case IN_LAVA -> out.add(t("condition.in_lava"));
            default -> {}
        }
        return out;
    }

    /** The biomes a mount is listed for: caves, the live {@code spawns/<type>} biome tag when it has entries, else
     * the biomes of the spawn spec. */
    private List<class_2561> biomeNames(MountType type, Optional<SpawnSpec> spawn) {
        List<class_2561> names = new ArrayList<>();
        // A spec with cave biomes lists caves first and then falls through to the spec's biomes
        // below.
        boolean caves = spawn.filter(s -> !s.caveBiomes().isEmpty()).isPresent();
        if (caves) names.add(t("found_in.caves"));
        // A cave spawn skips the tag lookup. With no registries at hand, the lookup yields an
        // empty list and the spec's biomes are used instead.
        List<Id> tagged = caves ? List.of()
                : ctx.registries().<List<Id>>map(access ->
                        Lookup.biomesIn(access, Id.of(type.id().namespace(), "spawns/" + type.name()))).orElse(List.of());
        /* Tagged biomes are filtered through IntegrationSpawns' own check. */
        if (!tagged.isEmpty()) {
            for (Id biome : tagged) {
                if (IntegrationSpawns.listed(type, biome, spawn)) names.add(biomeName(biome));
            }
            // Once the tag has entries, the spec's biomes are never listed, even when the check
            // above drops every tagged biome. The list can then come back empty, and the found-in
            // row is left out.
            return names;
        }
        for (IdRef entry : MountFacts.biomes(spawn)) {
            // The tag's fallback is the quest tag phrase, resolved to a plain string at once. A
            // leading "is_" is dropped from the path.
            names.add(entry.tag()
                    ? class_2561.method_48321("fantasy.biome_tag." + entry.id().namespace()
                            + "." + entry.id().path().replace('/', '.'),
                            class_2561.method_43469("fantasy.quest.biome_tag",
                                    new Object[]{MountViewer.words(entry.id().path().replaceFirst("^is_", ""))}).getString())
                    : biomeName(entry.id()));
        }
        return names;
    }

    /**
     * "/" in the path becomes ".", so a path "a/b" reads the key "biome.<namespace>.a.b".
     */
    private static class_2561 biomeName(Id biome) {
        return class_2561.method_48321("biome." + biome.namespace() + "." + biome.path().replace('/', '.'),
                MountViewer.words(biome.path()));
    }

    /**
     * How to tame one: the method as steps, the items it needs, calming and taming foods, and what to do afterwards.
     */
    private void taming(EncyclopediaPage page, MountType type, MountDefinition def, class_2561 lead) {
        TamingSpec taming = def.taming();
        MountFacts.Foods foods = MountFacts.foods(def);
        page.add(EncyclopediaPage.heading(t("section.how_to_tame")));
        if (lead != null) {
            page.add(EncyclopediaPage.text(ctx.font(), lead, ctx.width(), "accent"));
        }

        page.add(fact(t("fact.method"), t("method." + taming.method().name().toLowerCase(Locale.ROOT)), List.of()));

        /* The method as numbered steps, and the item it needs. */
        List<class_2561> steps = new ArrayList<>();
        Optional<IdRef> showItem = Optional.empty();
        // Methods not listed here add no steps, so the steps block is empty.
        switch (taming.method()) {
            case TEMPER -> {
                steps.add(t("taming.temper.1"));
                steps.add(t("taming.temper.2"));
                if (!foods.calming().isEmpty()) steps.add(t("taming.temper.3"));
                steps.add(t("taming.temper.4"));
            }
            case ITEM -> {
                // The ITEM method needs an item spec; without one, building the page throws.
                ItemTamingSpec item = taming.item().orElseThrow();
                showItem = Optional.of(item.item());
                steps.add(t("taming.item.1", itemName(item.item())));
                // A chance of 1 or more uses the sure line. Below that, the count is the rounded
                // reciprocal: 0.25 gives 25 and 4, 0.6 gives 60 and 2. A chance of 0 makes 1/0
                // infinite, and the rounded count becomes Long.MAX_VALUE.
                steps.add(item.chance() >= 1.0 ? t("taming.item.2_sure")
                        : t("taming.item.2", ProfileText.number(item.chance() * 100.0),
                                Math.max(1L, Math.round(1.0 / item.chance()))));
            }
            case CHALLENGE -> {
                // The CHALLENGE method needs a challenge spec; without one, building the page
                // throws.
                ChallengeSpec challenge = taming.challenge().orElseThrow();
                showItem = Optional.of(challenge.item());
                if (challenge.requireNoArmor()) steps.add(t("taming.challenge.armor"));
                steps.add(t("taming.challenge.1", challenge.count(), itemName(challenge.item())));
                /* Hostile beasts get an extra step. */
                if (def.behavior().temperament() == MountDefinition.Temperament.HOSTILE) {
                    steps.add(t("taming.challenge.spared"));
                }
                if (challenge.thenRide()) {
                    steps.add(t("taming.challenge.ride"));
                    // The or-ride line is only offered when the challenge ends in a ride.
                    if (challenge.orRide()) steps.add(t("taming.challenge.or_ride"));
                    if (!foods.calming().isEmpty()) steps.add(t("taming.temper.3"));
                } else {
                    steps.add(t("taming.challenge.done"));
                }
            }
            case RIDE_UNDERWATER -> {
                steps.add(t("taming.underwater.1"));
                steps.add(t("taming.underwater.2", taming.underwaterSeconds()));
                steps.add(t("taming.underwater.3"));
            }
            case NONE -> steps.add(t("taming.none"));
            default -> {}
        }
        page.add(EncyclopediaPage.steps(ctx.font(), steps, ctx.width()));
        // A null effect leaves the item's tooltip without food lines.
        showItem.ifPresent(item -> page.add(EncyclopediaPage.items(List.of(item(item, null)), ctx.width())));
        /* The shown item also works as a lure, mentioned only when the server allows luring. */
        if (showItem.isPresent() && lureEnabled()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("taming.lure"), ctx.width(), "dim"));
        }

        if (taming.tamedByRiding(Integer.MAX_VALUE)) {
            page.add(fact(t("fact.temper"), class_2561.method_43470(String.valueOf(taming.maxTemper())),
                    List.of(t("temper.desc", 5).method_27661().method_27692(class_124.field_1080))));
        }
        if (!foods.calming().isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("calming_foods"), ctx.width(), "dim"));
            page.add(EncyclopediaPage.items(items(foods.calming()), ctx.width()));
        }

        note(page, type, "taming");

        page.add(EncyclopediaPage.heading(t("section.foods")));
        if (def.taming().foods().isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("foods.none"), ctx.width(), "dim"));
        } else {
            page.add(EncyclopediaPage.text(ctx.font(), t("foods.hint"), ctx.width(), "dim"));
            page.add(EncyclopediaPage.items(items(def.taming().foods().entries()), ctx.width()));
            /* One lure note for the whole food list rather than beside each item. */
            if (lureEnabled()) page.add(EncyclopediaPage.text(ctx.font(), t("foods.lure"), ctx.width(), "dim"));
        }

        page.add(EncyclopediaPage.heading(t("section.after_taming")));
        List<class_2561> after = new ArrayList<>();
        // The saddle step appears only for beasts that take a saddle.
        if (def.equipment().saddle()) after.add(t("after.saddle"));
        after.add(t("after.whistle"));
        after.add(t("after.profile", class_2561.method_43472("key.fantasy.mount_profile")));
        page.add(EncyclopediaPage.steps(ctx.font(), after, ctx.width()));
    }

    /** The server's luring setting, read on the client to decide whether the page mentions luring. */
    private static boolean lureEnabled() {
        return FantasyConfigs.server().get(FantasySettings.Server.LURE_ENABLED);
    }

    private void breeding(EncyclopediaPage page, MountType type, MountDefinition def) {
        MountFacts.Foods foods = MountFacts.foods(def);
        page.add(EncyclopediaPage.heading(t("section.breeding")));
        // A beast that cannot breed gets a single line instead of steps and foods.
        if (MountFacts.breedable(def)) {
            page.add(EncyclopediaPage.steps(ctx.font(), List.of(t("breeding.1"), t("breeding.2"),
                    t("breeding.3"), t("breeding.4")), ctx.width()));
            page.add(EncyclopediaPage.items(items(foods.breeding()), ctx.width()));
        } else {
            page.add(EncyclopediaPage.text(ctx.font(), t("breeding.none"), ctx.width(), "dim"));
        }

        note(page, type, "breeding");
        page.add(EncyclopediaPage.heading(t("section.young")));
        if (foods.growing().isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("young.none"), ctx.width(), "dim"));
        } else {
            page.add(EncyclopediaPage.text(ctx.font(), t("young.foods"), ctx.width(), "dim"));
            page.add(EncyclopediaPage.items(items(foods.growing()), ctx.width()));
        }

        page.add(EncyclopediaPage.heading(t("section.inheritance")));
        BreedingSpec rule = def.stats().breeding();
        // VANILLA_SPREAD has its own line; every other rule reads as an average with its random
        // weight.
        page.add(EncyclopediaPage.text(ctx.font(),
                rule.rule() == BreedingSpec.Rule.VANILLA_SPREAD
                        ? t("inherit.spread") : t("inherit.average", ProfileText.number(rule.randomWeight())),
                ctx.width(), "body"));

        Optional<VariantSet> variants = MountData.get(true).variantSet(def.variants());
        /* The percentage of the coat roll that comes from the parents rather than at random. */
        variants.ifPresent(set -> {
            InheritanceWeights coat = set.inheritance();
            // The first operand is cast to long so the whole sum is done in long and three large
            // int weights cannot overflow. Weights 3, 3 and 4 give a total of 10 and 60 from the
            // parents. A total of 0 or below shows 0 rather than dividing by zero.
            long total = (long) coat.parentA() + coat.parentB() + coat.random();
            long fromParents = total <= 0 ? 0 : Math.round(100.0 * (coat.parentA() + coat.parentB()) / total);
            page.add(EncyclopediaPage.text(ctx.font(), t("inherit.coat", fromParents), ctx.width(), "body"));
        });

        page.add(EncyclopediaPage.heading(t("section.coats")));
        List<Variant> coats = variants.map(VariantSet::variants).orElse(List.of());
        if (coats.isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("coats.none"), ctx.width(), "dim"));
        } else {
            /* Each chip previews its coat on the viewer; its share comes from the variant weights and its colour
             * from the coat's own tint. */
            page.add(EncyclopediaPage.text(ctx.font(), t("coats.hint"), ctx.width(), "dim"));
            // A zero or negative sum makes every share 0.
            int weights = coats.stream().mapToInt(Variant::weight).sum();
            List<EncyclopediaPage.Chip> chips = new ArrayList<>();
            for (int i = 0; i < coats.size(); i++) {
                Variant coat = coats.get(i);
                // The lambdas below need an effectively final copy of the loop index.
                int index = i;
                class_2561 name = class_2561.method_48321("fantasy.coat." + type.name() + "." + coat.id(),
                        MountViewer.words(coat.id()));
                // Weights 5, 3 and 2 give 50, 30 and 20. Rounding need not add up to 100; three
                // equal weights give 33 each. Total weights of 0 or below give 0.
                long share = weights <= 0 ? 0 : Math.round(100.0 * coat.weight() / weights);
                int color = coat.particleTint().map(Color::rgb).orElse(OTHER);
                chips.add(new EncyclopediaPage.Chip(name, color,
                        List.of(name, t("coat.share", share).method_27661().method_27692(class_124.field_1080)),
                        () -> { ctx.viewer().showCoat(index); EncyclopediaScreen.clickSound(); },
                        () -> !ctx.viewer().shiny() && ctx.viewer().coatIndex() == index));
            }
            page.add(EncyclopediaPage.chips(ctx.font(), chips, ctx.width()));
        }
        // The shiny section comes before the seasonal looks.
        variants.flatMap(VariantSet::shiny).ifPresent(shiny -> shiny(page, type, shiny));
        variants.ifPresent(set -> looks(page, type, set));
    }

    /**
     * The seasonal looks a beast can wear, each as a chip that previews it on the viewer, followed by its description
     * and when it is worn.
     */
    private void looks(EncyclopediaPage page, MountType type, VariantSet set) {
        // Looks follow the order of Season.values(). With none, there is no heading and no hint.
        List<Season> seasons = Arrays.stream(Season.values())
                .filter(s -> set.look(s).isPresent()).toList();
        if (seasons.isEmpty()) return;
        page.add(EncyclopediaPage.heading(t("section.looks")));
        for (Season season : seasons) {
            // The list above holds only seasons that have a look.
            Look look = set.look(season).orElseThrow();
            class_2561 name = class_2561.method_43471(FantasyBeast.lookNameKey(type, season));
            class_2561 when = lookWhen(season);
            int color = look.particleTint().map(Color::rgb).orElse(SHINY);
            page.add(EncyclopediaPage.chips(ctx.font(),
                    List.of(new EncyclopediaPage.Chip(name, color,
                            List.of(name, class_2561.method_43471("fantasy.season." + season.id()).method_27661()
                                    .method_27692(class_124.field_1080), when.method_27661().method_27692(class_124.field_1080)),
                            () -> {
                                ctx.viewer().showSeason(Optional.of(season));
                                EncyclopediaScreen.clickSound();
                            },
                            () -> ctx.viewer().season().filter(season::equals).isPresent())),
                    ctx.width()));
            /* The pack's own description of the look. */
            page.add(EncyclopediaPage.text(ctx.font(),
                    class_2561.method_43471(FantasyBeast.lookNameKey(type, season) + ".desc"), ctx.width(), "body"));
            /* When the look is worn, from the server's season settings. */
            page.add(EncyclopediaPage.text(ctx.font(), when, ctx.width(), "dim"));
        }
        page.add(EncyclopediaPage.text(ctx.font(), t("look.hint"), ctx.width(), "dim"));
    }

    /** When a seasonal look is worn, phrased from the server's season settings: its date window when seasonal,
     * "always" when always on, otherwise off. Unparsable dates fall back to the season's default window. */
    private static class_2561 lookWhen(Season season) {
        FantasySettings.SeasonSettings window = FantasySettings.Server.season(season);
        Season.Mode mode = FantasyConfigs.server().get(window.mode());
        // Odds of 0 or below always read as off, whatever the mode. Only an ALWAYS mode with odds
        // above 0 reads as always.
        if (mode == Season.Mode.SEASONAL && FantasyConfigs.server().get(window.odds()) > 0) {
            // Start and end fall back separately, so a bad start with a good end mixes the default
            // start with the configured end.
            MonthDay start = SeasonWindow.parseDay(FantasyConfigs.server().get(window.start()))
                    .orElse(season.defaultWindow().start());
            MonthDay end = SeasonWindow.parseDay(FantasyConfigs.server().get(window.end()))
                    .orElse(season.defaultWindow().end());
            return t("look.window", day(start), day(end));
        }
        return t(mode == Season.Mode.ALWAYS && FantasyConfigs.server().get(window.odds()) > 0 ? "look.always" : "look.off");
    }

    private static class_2561 day(MonthDay day) {
        // The month key runs "month.1" to "month.12".
        return t("look.day", t("month." + day.getMonthValue()), day.getDayOfMonth());
    }

    /**
     * The shiny section. Hidden unless the shiny is unlocked or shinies are shown; before that it is a locked card,
     * afterwards the sighting record and a chip that previews the shiny on the viewer.
     */
    private void shiny(EncyclopediaPage page, MountType type, Look shiny) {
        boolean unlocked = ClientJournal.shinyUnlocked(type.id());
        // When the shiny is not unlocked and shinies are not shown, the section has no heading at
        // all.
        if (!unlocked && !ClientJournal.shinies()) return;
        page.add(EncyclopediaPage.heading(t("section.shiny")));
        if (!unlocked) {
            class_2561 name = t("shiny.unsighted").method_27661().method_27692(class_124.field_1056);
            class_2561 hint = t("shiny.unsighted_hint", mountName(type));
            page.add(EncyclopediaPage.ability(ctx.font(), Icon.of(UiIcon.QUESTION), "", name, "dim",
                    class_2561.method_43473(), "dim", hint, ctx.width(),
                    List.of(t("shiny.unsighted").method_27661().method_27692(class_124.field_1068),
                            hint.method_27661().method_27692(class_124.field_1080))));
            return;
        }
        OptionalLong day = ClientJournal.journal().entry(type.id())
                .map(RiderJournal.Entry::shiny).orElse(OptionalLong.empty());
        /* The sighting day when the journal has one, otherwise the reveal-all line. */
        class_2561 record = day.isPresent() ? t("shiny.sighted_on", day.getAsLong() + 1)
                : t("reveal_all");
        // A sighted day uses the good role, and the reveal-all line uses dim.
        page.add(EncyclopediaPage.text(ctx.font(), record, ctx.width(), day.isPresent() ? "good" : "dim"));
        page.add(EncyclopediaPage.text(ctx.font(), t("shiny.hint"), ctx.width(), "dim"));
        class_2561 name = t("shiny.name");
        int color = shiny.particleTint().map(Color::rgb).orElse(SHINY);
        page.add(EncyclopediaPage.chips(ctx.font(),
                List.of(new EncyclopediaPage.Chip(name, color,
                        List.of(name, record.method_27661().method_27692(class_124.field_1080)),
                        () -> { ctx.viewer().showShiny(true); EncyclopediaScreen.clickSound(); },
                        () -> ctx.viewer().shiny())),
                ctx.width()));
    }

    /**
     * Growth numbers, then the beast's own abilities by unlock level, then skill-granted ones, then the skill tree
     * button.
     */
    private void abilities(EncyclopediaPage page, MountType type, MountDefinition def) {
        MountProgression prog = def.progression();

        // A beast with a maximum level of 1 or below gets no growth section.
        if (prog.maxLevel() > 1) {
            page.add(EncyclopediaPage.heading(t("section.growth")));
            int points = prog.pointsEarned(prog.maxLevel());
            page.add(fact(t("fact.levels"), t("levels", prog.maxLevel()), List.of()));
            if (prog.tree().isPresent()) {
                page.add(fact(t("fact.skill_points"), t("skill_points", points, prog.tree().get().nodes().size()), List.of()));
            }
        }

        page.add(EncyclopediaPage.heading(t("section.abilities")));
        List<MountProgression.Slot> own = new ArrayList<>();
        List<MountProgression.Slot> granted = new ArrayList<>();
        for (MountProgression.Slot slot : prog.slots()) {
            // Unlisted abilities appear in neither group.
            if (!slot.base().ability().listed()) continue;
            (slot.granted() ? granted : own).add(slot);
        }
        // Only the beast's own abilities are sorted by unlock level. Skill-granted ones keep their
        // slot order.
        own.sort(Comparator.comparingInt(s -> s.base().unlockLevel()));
        // This shows "none" even when skill-granted abilities follow.
        if (own.isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), t("abilities.none"), ctx.width(), "dim"));
        }
        for (MountProgression.Slot slot : own) page.add(abilityCard(def, slot, prog));

        if (!granted.isEmpty()) {
            page.add(EncyclopediaPage.heading(t("section.skill_abilities")));
            for (MountProgression.Slot slot : granted) page.add(abilityCard(def, slot, prog));
        }

        page.add(EncyclopediaPage.spacer(2));
        if (prog.tree().isPresent()) {
            page.add(EncyclopediaPage.button(t("open_tree"), ctx.openTree()));
        } else {
            page.add(EncyclopediaPage.text(ctx.font(), t("no_tree"), ctx.width(), "dim"));
        }
    }

    /** One ability card: its name, its description, the key that casts it, and where it comes from. Hovering the
     * card gives the binding, the cooldown and the source. */
    private EncyclopediaPage.Block abilityCard(MountDefinition def, MountProgression.Slot slot, MountProgression prog) {
        AbilitySpec spec = slot.base();
        Id display = spec.display();
        String key = "ability." + display.namespace() + "." + display.path().replace('/', '.');
        class_2561 name = class_2561.method_48321(key, MountViewer.words(display.path()));
        /* The real description a pack wrote, or nothing when it wrote none — never path words. */
        class_2561 description = class_2561.method_48321(key + ".desc", "");
        boolean seat = seatAbility(def, spec);
        String cap = spec.key().map(ProfileText::keyLabel)
                .orElseGet(() -> seat ? MountHud.shortKeyName(FantasyKeys.GUNNER) : "");

        /* One tag saying where the ability comes from: a skill, an unlock level, or from the start. */
        class_2561 tag;
        String tagRole;
        if (slot.granted()) {
            tag = t("ability.skill");
            tagRole = "effect";
        } else if (prog.maxLevel() > 1 && spec.unlockLevel() > 1) {
            tag = t("ability.level", spec.unlockLevel());
            tagRole = "accent";
        } else {
            // An empty cap means no bound key and no gunner seat.
            tag = cap.isEmpty() ? t("ability.passive") : t("ability.start");
            tagRole = "good";
        }

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(name.method_27661().method_27692(class_124.field_1068));
        if (spec.key().isPresent()) {
            tooltip.add(t("ability.key", ProfileText.keyLabel(spec.key().get())).method_27661().method_27692(class_124.field_1080));
        } else if (seat) {
            tooltip.add(t("ability.seat", MountHud.shortKeyName(FantasyKeys.GUNNER)).method_27661().method_27692(class_124.field_1080));
        } else {
            tooltip.add(t("ability.passive_desc").method_27661().method_27692(class_124.field_1080));
        }
        /* Only abilities cast by a key or a gunner seat list their cooldown. */
        if (spec.cooldownTicks() > 0 && (spec.key().isPresent() || seat)) {
            tooltip.add(t("ability.cooldown", ProfileText.number(spec.cooldownTicks() / 20.0))
                    .method_27661().method_27692(class_124.field_1080));
        }
        if (slot.granted()) {
            // The node name is blank when there is no tree or the slot names no grant node.
            class_2561 node = prog.tree()
                    .flatMap(tree -> slot.grantNode().map(id -> (class_2561) class_2561.method_43471(tree.nodeKey(id))))
                    .orElse(class_2561.method_43473());
            tooltip.add(t("ability.from_skill", node).method_27661().method_27692(class_124.field_1075));
        } else if (prog.maxLevel() > 1 && spec.unlockLevel() > 1) {
            tooltip.add(t("ability.unlocks_at", spec.unlockLevel()).method_27661().method_27692(class_124.field_1054));
        }
        return EncyclopediaPage.ability(ctx.font(), MountIcons.ability(spec), cap, name, "body", tag, tagRole,
                description, ctx.width(), tooltip);
    }

    /** Does this beast's seat layout hang this ability on a seat (and so fire on the gunner key)? */
    private static boolean seatAbility(MountDefinition def, AbilitySpec spec) {
        // A definition with no seat layout has no seat abilities.
        return MountData.get(true).seatLayout(def.seatLayout())
                .map(layout -> layout.seats().stream()
                        .anyMatch(seat -> seat.ability().filter(spec.id()::equals).isPresent()))
                .orElse(false);
    }

    private void note(EncyclopediaPage page, MountType type, String part) {
        class_2561 note = class_2561.method_48321(loreKey(type, part), "");
        // A blank note adds nothing, just as with the lore line.
        if (!note.getString().isEmpty()) {
            page.add(EncyclopediaPage.text(ctx.font(), note, ctx.width(), "accent"));
        }
    }

    private EncyclopediaPage.Block fact(class_2561 label, class_2561 value, List<class_2561> tooltip) {
        return EncyclopediaPage.fact(ctx.font(), label, value, ctx.width(), tooltip);
    }

    private List<EncyclopediaPage.Item> items(Map<IdRef, FoodEffect> foods) {
        List<EncyclopediaPage.Item> items = new ArrayList<>();
        // Items follow the map's iteration order.
        foods.forEach((ref, effect) -> items.add(item(ref, effect)));
        return items;
    }

    private EncyclopediaPage.Item item(IdRef ref, FoodEffect effect) {
        List<class_1799> stacks = stacks(ref);
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(itemName(ref).method_27661().method_27692(class_124.field_1068));
        // A tag's tooltip also names it as "#" followed by the id.
        if (ref.tag()) tooltip.add(t("any_of", "#" + ref.id()).method_27661().method_27692(class_124.field_1063));
        if (effect != null) {
            // Heal is shown halved, so 4 reads as 2.
            if (effect.heal() > 0) tooltip.add(t("food.heal", ProfileText.number(effect.heal() / 2.0))
                    .method_27661().method_27692(class_124.field_1061));
            if (effect.temper() > 0) tooltip.add(t("food.temper", effect.temper())
                    .method_27661().method_27692(class_124.field_1065));
            if (effect.growth() > 0) tooltip.add(t("food.growth", effect.growth())
                    .method_27661().method_27692(class_124.field_1060));
            if (effect.love()) tooltip.add(t("food.love").method_27661().method_27692(class_124.field_1076));
        }
        return new EncyclopediaPage.Item(stacks, tooltip);
    }

    /** Every stack an entry could be (a tag cycles through its members). A tag's members are resolved once and
     * cached. */
    private List<class_1799> stacks(IdRef ref) {
        if (!ref.tag()) {
            // An unknown item id yields no stacks.
            return Lookup.item(ref.id()).map(item -> List.of(new class_1799(item))).orElse(List.of());
        }
        // A tag is resolved once and kept for the life of this builder, even when it resolves to
        // no items.
        return tagItems.computeIfAbsent(ref.id(), id -> {
            List<class_1799> stacks = new ArrayList<>();
            for (class_1792 item : Lookup.itemsIn(id)) stacks.add(new class_1799(item));
            return List.copyOf(stacks);
        });
    }

    /** The name a food reads under: the item's own, or a tag's name falling back to its first member's. */
    private class_2561 itemName(IdRef ref) {
        if (ref.tag()) {
            List<class_1799> stacks = stacks(ref);
            // A tag with no members reads as "#" followed by its id.
            return stacks.isEmpty() ? class_2561.method_43470("#" + ref.id())
                    : class_2561.method_48321("fantasy.item_tag." + ref.id().namespace()
                            + "." + ref.id().path().replace('/', '.'), stacks.get(0).method_7964().getString());
        }
        // An unknown item reads as its raw id.
        return Lookup.item(ref.id()).map(item -> new class_1799(item).method_7964())
                .orElse(class_2561.method_43470(ref.id().toString()));
    }

    private static class_2561 joined(List<class_2561> parts) {
        class_5250 text = class_2561.method_43473();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) text.method_27693(", ");
            text.method_10852(parts.get(i));
        }
        return text;
    }

    /** A long list ("found in" across a hundred biomes) capped so the row stays one line. */
    private static class_2561 joinedShort(List<class_2561> parts, int max) {
        // Six names with a cap of 4 show the first four and "and more" with 2.
        if (parts.size() <= max) return joined(parts);
        return class_2561.method_43473().method_10852(joined(parts.subList(0, max))).method_27693(" ")
                .method_10852(t("and_more", parts.size() - max));
    }

    private static int statColor(StatKey key) {
        return switch (key) {
            case MAX_HEALTH -> 0xE04848;
            case MOVEMENT_SPEED -> 0x5FD35F;
            case JUMP_STRENGTH -> 0x7FB6FF;
            case ARMOR -> 0xC0C0D0;
            case ATTACK_DAMAGE -> 0xF0A040;
            default -> OTHER;
        };
    }
}
