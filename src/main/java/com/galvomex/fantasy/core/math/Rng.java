package com.galvomex.fantasy.core.math;

import java.util.Random;

/** The random source the rules draw from; each method takes exactly one draw. */
public interface Rng {

    /** Uniform in [0, 1). */
    double nextDouble();

    /** Uniform in [0, bound); bound is at least 1. */
    int nextInt(int bound);

    /** True with probability {@code p}: one draw, so p <= 0 is never and p >= 1 always. */
    default boolean chance(double p) {
        return nextDouble() < p;
    }

    /** Uniform in [min, max). */
    default double between(double min, double max) {
        return min + nextDouble() * (max - min);
    }

    /** Draws from a {@link Random}. */
    static Rng of(Random random) {
        return new Rng() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }
}
