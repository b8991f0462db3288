package com.galvomex.fantasy.core.anim.expr;

import com.galvomex.fantasy.core.Id;

/**
 * Supplies the live values an expression reads at evaluation time: variables, active abilities and
 * active wild behaviours.
 */
public interface ExprResolver {

    /** The numeric variable {@code name}. */
    double number(String name);

    /** The boolean variable {@code name}. */
    boolean flag(String name);

    /** Whether the ability {@code id} is currently active — the value the {@code ability:<id>} term reads. */
    boolean abilityActive(Id id);

    /**
     * Whether the behaviour {@code behavior} is currently active — the value the
     * {@code wild:<behaviour>} term reads. Defaults to {@code false}.
     */
    default boolean wildActive(String behavior) {
        // Resolvers that do not override this read every wild: term as false, so "!wild:x" is then
        // always true.
        return false;
    }
}
