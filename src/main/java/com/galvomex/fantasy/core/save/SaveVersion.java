package com.galvomex.fantasy.core.save;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The schema stamp every persisted root carries, and the single place that defines what "current"
 * means.
 */
public final class SaveVersion {

    /** The current schema. */
    public static final int CURRENT = 2;

    /** The version a root without a stamp is treated as. */
    public static final int UNSTAMPED = 1;

    /** The key every persisted root stamps its version under. */
    public static final String KEY = "DataVersion";

    private SaveVersion() {
    }

    /**
     * The version a root declares, defensively: a zero or negative value counts as the oldest
     * possible, so it can only ever earn upgrader steps, never skip one.
     */
    public static int of(int declared) {
        // A declared 0 or -3 both become 1, so the upgrade walks every step from the start.
        return Math.max(1, declared);
    }

    /** True for a save stamped past {@link #CURRENT}, which came from a newer build. */
    public static boolean isNewer(int declared) {
        return declared > CURRENT;
    }

    /**
     * The ordered version-upgrader a root walks on load.
     *
     * <p>Step {@code k} upgrades from version {@code first + k} to {@code first + k + 1}; version
     * {@code first + size()} is the newest form this chain can reach.
     */
    public static final class Steps<T> {

        /**
         * Index k holds the step from first + k; steps are found by position, so the order of
         * step() calls is the version order.
         */
        private final List<UnaryOperator<T>> steps = new ArrayList<>();
        private final int first;

        /** A chain whose first registered step upgrades from {@code first} to {@code first + 1}. */
        public Steps(int first) {
            this.first = first;
        }

        /** Append the next step: it upgrades from version {@code first + size()} to the one after. */
        public Steps<T> step(UnaryOperator<T> step) {
            steps.add(step);
            return this;
        }

        /** The newest form this chain can reach. */
        public int latest() {
            return first + steps.size();
        }

        /**
         * Take {@code data} from {@code from} up to {@link #latest()}, in order. A root already at or
         * past the latest form passes through untouched.
         */
        public T upgrade(T data, int from) {
            T current = data;
            // A stamp older than first starts at first, as no earlier steps exist. With first 1
            // and two steps, from 2 runs only the second step and ends at 3; from 3 or more runs
            // nothing.
            for (int version = Math.max(from, first); version < latest(); version++) {
                current = steps.get(version - first).apply(current);
            }
            return current;
        }

        /** The registered steps, in order. */
        public List<UnaryOperator<T>> all() {
            // A read-only view: steps added later show through it.
            return Collections.unmodifiableList(steps);
        }
    }
}
