package com.galvomex.fantasy.core.anim;

import java.util.List;
import java.util.Objects;

/**
 * A parsed value together with every problem found getting there.
 *
 * <p>A parser collects <i>all</i> the problems it can find and hands them back
 * in one trip. The value is therefore always present so that
 * {@link #warnings() non-fatal} problems can be used directly.
 *
 * <p>Use {@link #orThrow} when any error should fail the load, and
 * {@link #hasErrors} (plus {@link #value}) to inspect the result yourself.
 *
 * @param value    what was recovered from the input
 * @param problems everything that was wrong with it
 * @param <T>      the recovered value
 */
public record ParseResult<T>(T value, List<Problem> problems) {

    public ParseResult {
        // The value is never null, so callers can use it without a check even when there are
        // errors.
        Objects.requireNonNull(value, "value");
        // This stores a snapshot, so later changes to the caller's list do not show. List.copyOf
        // also rejects null elements.
        problems = List.copyOf(problems);
    }

    /** {@code true} if anything made the value unsafe to use. */
    public boolean hasErrors() {
        // Warnings alone never make this true.
        return this.problems.stream().anyMatch(Problem::isError);
    }

    /** The problems that make the value unsafe to use. */
    public List<Problem> errors() {
        return this.problems.stream().filter(Problem::isError).toList();
    }

    /** The problems the value survived. */
    public List<Problem> warnings() {
        return this.problems.stream().filter(problem -> !problem.isError()).toList();
    }

    /**
     * Returns the value, or throws if any problem is an error.
     *
     * <p>A single error becomes that problem's exception; several become one
     * {@link DefinitionException} listing them all.
     *
     * @throws DefinitionException if any problem is an error
     */
    public T orThrow() {
        // Warnings never stop this. The value is returned only when no problem is an error.
        Problems.throwIfErrors(this.problems);
        return this.value;
    }
}
