package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Objects;

/**
 * Optional {@code breeding} block: how this archetype's children roll their stats. The default is
 * {@link Rule#AVERAGE_WITH_RANDOM}. {@link Rule#VANILLA_SPREAD} spreads the child around the
 * parents' mean instead. {@code random_weight} is only accepted with {@code AVERAGE_WITH_RANDOM}
 * and defaults to {@code 1}.
 */
public record BreedingSpec(BreedingSpec.Rule rule, double randomWeight) {

    /** How a child's stat blends its two parents. */
    public enum Rule {
        /** {@code final = (a + b + randomWeight·rand(range)) / (2 + randomWeight)}. Default. */
        AVERAGE_WITH_RANDOM,
        /** Parents' mean plus a centred random spread, reflected back into the range. */
        VANILLA_SPREAD
    }

    public static final BreedingSpec DEFAULT = new BreedingSpec(Rule.AVERAGE_WITH_RANDOM, 1.0);

    public BreedingSpec {
        Objects.requireNonNull(rule, "rule");
        // NaN, infinities and negatives are rejected. 0 is allowed and means a plain average of
        // the parents.
        if (!Double.isFinite(randomWeight) || randomWeight < 0) {
            throw new IllegalArgumentException("random_weight must be a finite number >= 0 but was " + randomWeight);
        }
    }

    public static BreedingSpec read(JsonObjectReader reader) {
        // The rule is read from the "inherit" key.
        Rule rule = reader.enumValue("inherit", Rule.class, Rule.AVERAGE_WITH_RANDOM);
        double weight = DEFAULT.randomWeight();
        if (reader.has("random_weight")) {
            // Giving random_weight with any other rule is an error rather than being silently
            // ignored.
            if (rule != Rule.AVERAGE_WITH_RANDOM) {
                throw reader.error("random_weight", "is only used with \"inherit\": \"average_with_random\"");
            }
            weight = reader.number("random_weight", 1.0, 0, 1000);
        } else {
            // The absent key is still acknowledged, as StatsSpec.read does for absent optional
            // stats.
            reader.ignore("random_weight");
        }
        reader.finish();
        return new BreedingSpec(rule, weight);
    }
}
