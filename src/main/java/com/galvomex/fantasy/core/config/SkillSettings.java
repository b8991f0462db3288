package com.galvomex.fantasy.core.config;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.progression.ProgressionTuning;
import com.galvomex.fantasy.core.progression.SkillEffect;
import com.galvomex.fantasy.core.progression.SkillNode;
import com.galvomex.fantasy.core.progression.SkillTree;
import com.galvomex.fantasy.core.progression.StatBonus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * The balance dials over the shipped skill trees: strength dials that multiply what a skill adds.
 *
 * <p>One {@code global.strength} dial for every skill, one {@code allSkills} dial per tree, and
 * one dial per scalable skill. Skills that only grant or reshape an ability get no dial.
 */
public final class SkillSettings {

    /** Key of each tree's dial over all of its skills. */
    public static final String ALL_SKILLS = "allSkills";

    /** The largest strength a dial may ask for (1 = as shipped). */
    private static final double MAX_STRENGTH = 10.0;

    private final ConfigSchema schema;
    private final Setting.Decimal global;
    /**
     * Insertion-ordered so trees() and strengths() follow schema order.
     */
    private final Map<Id, Setting.Decimal> trees = new LinkedHashMap<>();
    private final Map<Id, Map<String, Setting.Decimal>> nodes = new LinkedHashMap<>();

    private SkillSettings(List<SkillTree> shipped, ConfigMigrations history,
            Function<String, Optional<String>> lang) {
        this.schema = new ConfigSchema(history);

        List<String> globalPath = List.of("global");
        schema.section(globalPath, "Every skill of every mount. Each dial in this file multiplies "
                + "what a skill adds (its stat raises and ability bonuses): 1.0 = as shipped, 0.5 = "
                + "half as strong, 2.0 = twice, 0 = nothing. A skill's strength is this dial times "
                + "its mount's allSkills times its own dial. Skill costs, ranks and unlock levels "
                + "are set in data packs (fantasy_skill_tree); skill points per level and the level "
                + "cap are in fantasy-balance.toml.");
        // Added before any tree, so the global section leads the file.
        this.global = schema.add(new Setting.Decimal(globalPath, "strength",
                "Every skill of every mount.", 1.0, 0.0, MAX_STRENGTH));

        for (SkillTree tree : shipped) {
            // For example, "dragon/red" gives "dragon_red", and "Wyvern-King" gives "yvernking".
            String section = sectionName(tree.id());
            // A name with nothing left, or one that would merge into the global section, gets no
            // dials. tree() and strengths() then leave that tree out.
            if (section.isEmpty() || section.equals("global")) continue;
            List<String> path = List.of(section);
            String mount = lang.apply("entity." + tree.id().namespace() + "." + tree.id().path())
                    .orElse(pretty(tree.id().path()));

            // Skills that only grant or reshape an ability get no dial; the section comment names them.
            List<String> fixed = new ArrayList<>();
            for (SkillNode node : tree.nodes()) if (!node.scalable()) fixed.add(name(tree, node, lang));

            schema.section(path, "The " + mount + "'s skills (skill tree " + tree.id() + ")."
                    + (fixed.isEmpty() ? "" : " These only grant or reshape an ability, so they "
                    + "have no dial: " + String.join(", ", fixed) + "."));
            trees.put(tree.id(), schema.add(new Setting.Decimal(path, ALL_SKILLS,
                    "Every " + mount + " skill.", 1.0, 0.0, MAX_STRENGTH)));

            Map<String, Setting.Decimal> dials = new LinkedHashMap<>();
            for (SkillNode node : tree.nodes()) {
                // Only scalable nodes get a dial, so node() is empty for the rest.
                if (!node.scalable()) continue;
                dials.put(node.id(), schema.add(new Setting.Decimal(path, node.id(),
                        describe(tree, node, lang), 1.0, 0.0, MAX_STRENGTH)));
            }
            nodes.put(tree.id(), Collections.unmodifiableMap(dials));
        }
    }

    /** Builds the dials for the shipped trees with the skills file's own history. */
    public static SkillSettings of(List<SkillTree> shipped, Function<String, Optional<String>> lang) {
        return of(shipped, ConfigHistory.SKILLS, lang);
    }

    /** Same, with the given migration history. */
    public static SkillSettings of(List<SkillTree> shipped, ConfigMigrations history,
            Function<String, Optional<String>> lang) {
        return new SkillSettings(shipped, history, lang);
    }

    public ConfigSchema schema() {
        return schema;
    }

    public Setting.Decimal global() {
        return global;
    }

    /** The tree's {@code allSkills} dial, absent for a tree without a section. */
    public Optional<Setting.Decimal> tree(Id tree) {
        return Optional.ofNullable(trees.get(tree));
    }

    /** The per-node dial, absent for a node that grants or reshapes instead of scaling. */
    public Optional<Setting.Decimal> node(Id tree, String node) {
        return Optional.ofNullable(nodes.getOrDefault(tree, Map.of()).get(node));
    }

    /** Every {@code allSkills} dial in schema order. */
    public Map<Id, Setting.Decimal> trees() {
        return Collections.unmodifiableMap(trees);
    }

    /** Every per-node dial of the tree in schema order. */
    public Map<String, Setting.Decimal> nodes(Id tree) {
        // An unknown tree gives an empty map, not null.
        return nodes.getOrDefault(tree, Map.of());
    }

    /** The dial that multiplies every skill of every tree. */
    public double globalStrength(SettingsSource source) {
        return source.get(global);
    }

    /**
     * Collects the configured strengths from a source, leaving out every node dial at 1 and every
     * tree with nothing but 1s.
     */
    public Map<Id, ProgressionTuning.TreeStrength> strengths(SettingsSource source) {
        Map<Id, ProgressionTuning.TreeStrength> result = new LinkedHashMap<>();
        trees.forEach((tree, all) -> {
            double allStrength = source.get(all);
            Map<String, Double> own = new LinkedHashMap<>();
            nodes.getOrDefault(tree, Map.of()).forEach((node, dial) -> {
                double strength = source.get(dial);
                // Exact comparison: 1.0 multiplies nothing, so leaving it out cannot change the
                // result.
                if (strength != 1.0) own.put(node, strength);
            });
            // A tree with allSkills at 1 and no other dial changed is left out entirely; absent
            // means as shipped.
            if (allStrength != 1.0 || !own.isEmpty()) {
                result.put(tree, new ProgressionTuning.TreeStrength(allStrength, own));
            }
        });
        return result;
    }

    /** The mount's section name: its id path with '/' as '_' and anything but a-z, 0-9 and '_' removed. */
    static String sectionName(Id tree) {
        return tree.path().replace('/', '_').replaceAll("[^a-z0-9_]", "");
    }

    /** Localised name, else a readable version of the id. */
    private static String name(SkillTree tree, SkillNode node,
            Function<String, Optional<String>> lang) {
        return lang.apply(tree.nodeKey(node.id())).orElse(pretty(node.id()));
    }

    /** Describes what a skill's strength dial moves, with its ranks, cost and unlock level. */
    static String describe(SkillTree tree, SkillNode node, Function<String, Optional<String>> lang) {
        List<String> parts = new ArrayList<>();
        for (SkillEffect effect : node.effects()) parts.add(describe(effect, lang));
        StringBuilder text = new StringBuilder(name(tree, node, lang)).append(": ")
                .append(String.join(", ", parts));
        // For example, 3 ranks at cost 2 from level 5 gives "Name: +10% speed per rank (3 ranks, 2
        // points each, from level 5)".
        if (node.maxRank() > 1) {
            text.append(" per rank (").append(node.maxRank()).append(" ranks, ")
                    .append(points(node.cost())).append(" each");
        } else {
            text.append(" (").append(points(node.cost()));
        }
        // Level 1 or lower is not mentioned.
        if (node.level() > 1) text.append(", from level ").append(node.level());
        return text.append(")").toString();
    }

    private static String describe(SkillEffect effect, Function<String, Optional<String>> lang) {
        if (effect instanceof SkillEffect.Stat stat) {
            String name = lang.apply("fantasy.stat." + stat.stat().jsonName())
                    .orElse(pretty(stat.stat().jsonName()));
            return bonus(stat.perRank()) + " " + name;
        }
        if (effect instanceof SkillEffect.Ability ability) {
            String name = abilityName(ability.ability(), lang);
            List<String> changes = new ArrayList<>();
            ability.scale().forEach((param, percent) ->
                    changes.add(param.replace('_', ' ') + " " + signed(percent) + "%"));
            if (ability.cooldownPercent() != 0) {
                changes.add("cooldown " + signed(ability.cooldownPercent()) + "%");
            }
            if (ability.set().isPresent()) {
                // A flat set is still an ability effect, just not one a multiplier touches.
                changes.add("reshaped (not scaled)");
            }
            return name + " " + String.join(", ", changes);
        }
        if (effect instanceof SkillEffect.Grant grant) {
            return "grants " + abilityName(grant.abilityId(), lang) + " (not scaled)";
        }
        return "changes how it moves (not scaled)";
    }

    private static String bonus(StatBonus bonus) {
        List<String> parts = new ArrayList<>();
        // Percent 10 with flat 2 gives "+10% +2". With both zero the text is empty.
        if (bonus.percent() != 0) parts.add(signed(bonus.percent()) + "%");
        if (bonus.flat() != 0) parts.add(signed(bonus.flat()));
        return String.join(" ", parts);
    }

    private static String abilityName(Id ability, Function<String, Optional<String>> lang) {
        // Localised ability name, else a readable version of its path.
        return lang.apply("ability." + ability.namespace() + "." + ability.path())
                .orElse(pretty(ability.path()));
    }

    private static String points(int cost) {
        return cost + (cost == 1 ? " point" : " points");
    }

    private static String signed(double value) {
        // Whole values print without a decimal point: 3.0 gives "+3", -2.5 gives "-2.5". The sign
        // is added once, from the original value, so -0.0 prints "+0".
        String number = value == Math.rint(value)
                ? Long.toString(Math.round(Math.abs(value)))
                : String.format(Locale.ROOT, "%s", trim(Math.abs(value)));
        return (value < 0 ? "-" : "+") + number;
    }

    private static String trim(double value) {
        // Rounds to three places, then strips trailing zeros and the dot: 0.1 gives "0.1", and
        // 0.0001 gives "0".
        String text = String.format(Locale.ROOT, "%.3f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    private static String pretty(String id) {
        // Only the first letter after each underscore is raised, so "dragon/red_scale" gives
        // "Dragon red Scale".
        String[] words = id.replace('/', ' ').split("_");
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            // Skips the empty pieces left by leading or doubled underscores.
            if (word.isEmpty()) continue;
            if (!text.isEmpty()) text.append(' ');
            text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }
}
