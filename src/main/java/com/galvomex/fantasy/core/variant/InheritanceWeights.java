package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;

/**
 * How one trait is decided for a foal: which parent it comes from, or a roll
 * of its own, by relative weights.
 */
public record InheritanceWeights(int parentA, int parentB, int random) {

    /** Coat variants: each parent four in nine, a roll of its own one in nine. */
    public static final InheritanceWeights VANILLA_VARIANT = new InheritanceWeights(4, 4, 1);

    /** Markings: each parent two in five, a roll of its own one in five. */
    public static final InheritanceWeights VANILLA_MARKING = new InheritanceWeights(2, 2, 1);

    /** Which way a foal's trait came: down from a parent, or of its own making. */
    public enum Source { PARENT_A, PARENT_B, RANDOM }

    public InheritanceWeights {
        if (parentA < 0 || parentB < 0 || random < 0) {
            throw new IllegalArgumentException(
                    "Inheritance weights must be >= 0: "
                            + parentA + "/" + parentB + "/" + random);
        }
        // The sum is taken in long so it cannot wrap. An all-zero sum is rejected because pick()
        // needs a positive bound.
        if ((long) parentA + parentB + random <= 0
                || (long) parentA + parentB + random > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Inheritance weights must sum to a positive int");
        }
    }

    /** Decide which way this trait comes, off one roll. */
    public Source pick(Rng rng) {
        // For VANILLA_VARIANT the roll is 0..8: 0-3 is parent A, 4-7 is parent B, 8 is random.
        int roll = rng.nextInt(parentA + parentB + random);
        if (roll < parentA) {
            return Source.PARENT_A;
        }
        return roll < parentA + parentB ? Source.PARENT_B : Source.RANDOM;
    }

    /** Read {@code { parent_a, parent_b, random }}; omitted keys keep the default's share. */
    public static InheritanceWeights read(JsonObjectReader reader, InheritanceWeights defaults) {
        int a = reader.integer("parent_a", defaults.parentA, 0, 1_000_000);
        int b = reader.integer("parent_b", defaults.parentB, 0, 1_000_000);
        int r = reader.integer("random", defaults.random, 0, 1_000_000);
        // Each weight is at most 1,000,000, so this int sum cannot overflow.
        if (a + b + r == 0) {
            throw reader.error(null, "at least one weight must be positive");
        }
        reader.finish();
        return new InheritanceWeights(a, b, r);
    }
}
