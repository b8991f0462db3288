package com.galvomex.fantasy.core.lure;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.taming.TamingSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * Pure lure rules: which foods make a mixture, whether a mount takes all of them, the weighted
 * choice and ordering of candidate mounts, the shiny top-up and the answer delay.
 **/
public final class LureRules {

    /** The most distinct foods a lure may mix. */
    public static final int MAX_FOODS = 3;

    private LureRules() {}

    /**
     * The foods a lure mixes: the selection made distinct and sorted, or empty when the selection
     * is empty or holds more than {@link #MAX_FOODS} distinct foods.
     */
    public static Optional<List<Id>> mix(Collection<Id> foods) {
        // The TreeSet drops repeats and sorts by the ids' natural order, so the same foods chosen
        // in any order, or chosen twice, give an equal mixture.
        TreeSet<Id> distinct = new TreeSet<>(foods);
        // The size is checked after duplicates are removed, so a selection of a, a, b, c counts as
        // three foods and is allowed.
        if (distinct.isEmpty() || distinct.size() > MAX_FOODS) return Optional.empty();
        return Optional.of(List.copyOf(distinct));
    }

    /**
     * Whether the taming spec takes every food of the mixture. An empty mixture is never taken.
     */
    public static boolean takesAll(TamingSpec taming, List<Id> foods, BiPredicate<Id, Id> itemHasTag) {
        if (foods.isEmpty()) return false;
        for (Id food : foods) {
            // Any one food refused rejects the whole mixture, and the remaining foods are not
            // checked.
            if (!taming.takes(food, tag -> itemHasTag.test(food, tag))) return false;
        }
        return true;
    }

    /**
     * One mount a lure may call, with its pick weight. A weight of zero or less is never picked.
     */
    public record Candidate<T>(T mount, int weight) {}

    /**
     * A weighted random pick among the candidates with a positive weight; empty when there are none.
     */
    public static <T> Optional<T> pick(List<Candidate<T>> candidates, Rng rng) {
        // The total is a long so that summing many large int weights cannot overflow.
        long total = 0;
        List<Candidate<T>> live = new ArrayList<>();
        for (Candidate<T> candidate : candidates) {
            if (candidate.weight() <= 0) continue;
            live.add(candidate);
            total += candidate.weight();
        }
        if (live.isEmpty()) return Optional.empty();

        // For example, with weights 3 and 1 the total is 4: a roll of 0 to 2 lands on the first
        // candidate and 3 lands on the second.
        long roll = (long) (rng.nextDouble() * total);
        for (Candidate<T> candidate : live) {
            roll -= candidate.weight();
            if (roll < 0) return Optional.of(candidate.mount());
        }
        // A roll that reaches the total gets here and goes to the last live candidate.
        return Optional.of(live.get(live.size() - 1).mount());   // only reached through rounding
    }

    /**
     * The mounts in a weighted random order: repeated {@link #pick pick}s, each removing every
     * candidate for the mount just picked. Mounts with no positive weight are left out.
     */
    public static <T> List<T> order(List<Candidate<T>> candidates, Rng rng) {
        List<Candidate<T>> live = new ArrayList<>(candidates);
        List<T> ordered = new ArrayList<>(live.size());
        Optional<T> picked = pick(live, rng);
        while (picked.isPresent()) {
            T winner = picked.get();
            ordered.add(winner);
            // Every candidate for the winning mount is removed, so a mount listed twice appears
            // only once in the order. The loop ends once no positive weight is left.
            live.removeIf(candidate -> candidate.mount().equals(winner));
            picked = pick(live, rng);
        }
        return ordered;
    }

    /**
     * The chance added to the base shiny roll so that the combined odds match a boost: zero without
     * positive odds or a boost above one, certain once the boost reaches the odds.
     */
    public static double shinyTopUp(int odds, int boost) {
        if (odds <= 0 || boost <= 1) return 0.0;
        if (boost >= odds) return 1.0;
        // For example, odds 100 and boost 10 give 9/99. The combined chance is then 1/100 + 99/100
        // × 9/99 = 10/100, which is boost over odds.
        return (boost - 1.0) / (odds - 1.0);
    }

    /**
     * A random wait in ticks: a whole number of seconds between {@code minSeconds} (at least one)
     * and {@code maxSeconds} (at least the minimum), inclusive.
     */
    public static int delayTicks(Rng rng, int minSeconds, int maxSeconds) {
        int low = Math.max(1, minSeconds);
        // A maximum below the minimum collapses to the minimum.
        int high = Math.max(low, maxSeconds);
        // The +1 makes the maximum reachable. At 20 ticks a second, 2 to 5 seconds gives 40 to 100
        // ticks in steps of 20.
        return (low + rng.nextInt(high - low + 1)) * 20;
    }
}
