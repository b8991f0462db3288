package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.expr.ExprResolver;
import com.galvomex.fantasy.core.anim.expr.ExprType;
import com.galvomex.fantasy.core.anim.expr.Expression;

/**
 * The {@code speed_scale} of a clip: a multiplier on the timeline advance. It is either a constant
 * or a numeric {@link Expression}, evaluated against a resolver.
 *
 * <p>Whatever it evaluates to is clamped to {@code [0, }{@link #MAX}{@code ]}, so the phase never
 * runs backwards and never crosses more than {@link #MAX} times its normal advance.
 */
public record SpeedScale(double constant, Expression expression) {

    /** The largest speed multiplier honoured; a larger scale is clamped down to this. */
    public static final double MAX = 10.0;

    /** The identity scale, for a clip that declares none. */
    public static final SpeedScale NORMAL = new SpeedScale(1.0, null);

    /**
     * The check applies only when an expression is given; a constant scale needs none, and the
     * constant is ignored whenever an expression is present.
     */
    public SpeedScale {
        if (expression != null && expression.type() != ExprType.NUMBER) {
            throw new IllegalArgumentException("speed_scale must be a numeric expression: " + expression);
        }
    }

    /**
     * Resolves this scale. Anything non-finite or non-positive yields 0 (frozen phase); anything above
     * {@link #MAX} is clamped to it.
     */
    public double evaluate(ExprResolver resolver) {
        double scale = expression == null ? constant : expression.evaluate(resolver);
        // NaN, infinities, zero and negatives all freeze the phase. Examples: -1 gives 0, 25 gives
        // 10, 2.5 stays 2.5.
        if (!Double.isFinite(scale) || scale <= 0) return 0;
        return Math.min(scale, MAX);
    }
}
