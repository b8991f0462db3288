package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.math.Rng;

import java.util.List;

/** An entry that a weighted random pick can choose. */
public interface Weighted {

    int weight();

    /**
     * One draw: each entry is chosen with its share of the total weight. The list is not empty
     * and the weights are at least 1 and total at most Integer.MAX_VALUE.
     */
    static <T extends Weighted> T pick(List<T> entries, Rng rng) {
        if (entries.isEmpty()) throw new IllegalArgumentException("nothing to pick from");
        int total = 0;
        for (T entry : entries) total += entry.weight();
        int roll = rng.nextInt(total);
        for (T entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return entries.get(entries.size() - 1);
    }
}
