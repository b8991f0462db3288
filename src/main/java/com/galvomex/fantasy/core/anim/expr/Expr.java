package com.galvomex.fantasy.core.anim.expr;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;

/**
 * A parsed expression AST node (see {@link Expression}).
 *
 * <p>Not bound to any runtime type: a variable is a {@code (name, type)} pair and its <em>value</em>
 * comes from the {@link ExprResolver} handed to {@link #number(ExprResolver)} /
 * {@link #bool(ExprResolver)} at evaluation time.
 *
 * <p>The grammar ({@code &&} binds tighter than {@code ||}):
 * <pre>
 *   expr       := or
 *   or         := and      ( "||" and )*
 *   and        := equality ( "&&" equality )*
 *   equality   := compare  [ ("==" | "!=") compare ]
 *   compare    := sum      [ ("<" | "<=" | ">" | ">=") sum ]
 *   sum        := product  ( ("+" | "-") product )*
 *   product    := unary    ( ("*" | "/") unary )*
 *   unary      := ("!" | "-") unary | primary
 *   primary    := number | name | "ability:" id | "wild:" name | "(" expr ")"
 * </pre>
 */
public sealed interface Expr {

    /** What this node evaluates to, known statically. */
    ExprType type();

    /** The numeric value; only meaningful on a {@link ExprType#NUMBER} node. */
    default double number(ExprResolver resolver) {
        // Reached only if a node of the wrong type is evaluated as a number; the parser's type
        // checks keep that from happening.
        throw new IllegalStateException(this + " is not a number");
    }

    /** The truth value; only meaningful on a {@link ExprType#BOOLEAN} node. */
    default boolean bool(ExprResolver resolver) {
        // Same as number(): only reachable when a NUMBER node is asked for a truth value.
        throw new IllegalStateException(this + " is not true/false");
    }

    /** {@code 3.14159} */
    record Literal(double value) implements Expr {
        @Override public ExprType type() { return ExprType.NUMBER; }
        @Override public double number(ExprResolver resolver) { return value; }
    }

    /** {@code true} / {@code false}. */
    record Flag(boolean value) implements Expr {
        @Override public ExprType type() { return ExprType.BOOLEAN; }
        @Override public boolean bool(ExprResolver resolver) { return value; }
    }

    /**
     * A query term — {@code is_on_ground}, {@code health}, … Its value is whatever the resolver says.
     * The parser only builds it for names on the whitelist.
     */
    record Variable(String name, ExprType type) implements Expr {
        /**
         * The type comes from the whitelist entry the parser matched, and it decides whether
         * number() or bool() is the one meant to be called.
         */
        public Variable {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }
        /**
         * Both accessors pass the bare name; which of them is used depends on this node's type.
         */
        @Override public double number(ExprResolver resolver) { return resolver.number(name); }
        @Override public boolean bool(ExprResolver resolver) { return resolver.flag(name); }
    }

    /**
     * The {@code ability:<id>} term: true exactly when the resolver reports the ability as active.
     */
    record Ability(Id id) implements Expr {
        public Ability {
            Objects.requireNonNull(id, "id");
        }
        @Override public ExprType type() { return ExprType.BOOLEAN; }
        @Override public boolean bool(ExprResolver resolver) { return resolver.abilityActive(id); }
    }

    /**
     * The {@code wild:<behaviour>} term: true exactly when the resolver reports that behaviour as
     * active.
     */
    record Wild(String name) implements Expr {
        public Wild {
            Objects.requireNonNull(name, "name");
        }
        @Override public ExprType type() { return ExprType.BOOLEAN; }
        @Override public boolean bool(ExprResolver resolver) { return resolver.wildActive(name); }
    }

    /** {@code !x} */
    record Not(Expr operand) implements Expr {
        @Override public ExprType type() { return ExprType.BOOLEAN; }
        @Override public boolean bool(ExprResolver resolver) { return !operand.bool(resolver); }
    }

    /** {@code -x} */
    record Negate(Expr operand) implements Expr {
        @Override public ExprType type() { return ExprType.NUMBER; }
        @Override public double number(ExprResolver resolver) { return -operand.number(resolver); }
    }

    /** A binary operator; {@code ||} and {@code &&} short-circuit. */
    record Binary(Operator operator, Expr left, Expr right) implements Expr {
        @Override public ExprType type() { return operator.result(); }

        @Override public double number(ExprResolver resolver) {
            // Both operands are always evaluated before the switch, so the resolver is queried for
            // each side even when the operator would not need it.
            double a = left.number(resolver);
            double b = right.number(resolver);
            return switch (operator) {
                case ADD -> a + b;
                case SUBTRACT -> a - b;
                case MULTIPLY -> a * b;
                // Dividing by zero yields 0, never infinity.
                case DIVIDE -> b == 0.0 ? 0.0 : a / b;
                // OR, AND and the comparisons produce booleans and never reach this method through
                // a correctly typed tree.
                default -> throw new IllegalStateException(operator + " is not arithmetic");
            };
        }

        @Override public boolean bool(ExprResolver resolver) {
            return switch (operator) {
                // The right side is skipped when the left decides the result, so the resolver is
                // not asked for it.
                case OR -> left.bool(resolver) || right.bool(resolver);
                case AND -> left.bool(resolver) && right.bool(resolver);
                // The parser only builds == and != with operands of the same type, so switching on
                // the left side also covers the right.
                case EQUAL -> switch (left.type()) {
                    case BOOLEAN -> left.bool(resolver) == right.bool(resolver);
                    // Plain double comparison: NaN never equals anything, including itself.
                    default -> left.number(resolver) == right.number(resolver);
                };
                case NOT_EQUAL -> switch (left.type()) {
                    case BOOLEAN -> left.bool(resolver) != right.bool(resolver);
                    default -> left.number(resolver) != right.number(resolver);
                };
                case LESS -> left.number(resolver) < right.number(resolver);
                case LESS_EQUAL -> left.number(resolver) <= right.number(resolver);
                case GREATER -> left.number(resolver) > right.number(resolver);
                case GREATER_EQUAL -> left.number(resolver) >= right.number(resolver);
                default -> throw new IllegalStateException(operator + " is not a condition");
            };
        }
    }

    /** The binary operators, tagged with the type they produce so the parser can check operands. */
    enum Operator {
        /**
         * The result type is what the operator yields, not what it takes: the comparisons return
         * BOOLEAN from NUMBER operands, and the parser checks operands separately.
         */
        OR("||", ExprType.BOOLEAN),
        AND("&&", ExprType.BOOLEAN),
        EQUAL("==", ExprType.BOOLEAN),
        NOT_EQUAL("!=", ExprType.BOOLEAN),
        LESS("<", ExprType.BOOLEAN),
        LESS_EQUAL("<=", ExprType.BOOLEAN),
        GREATER(">", ExprType.BOOLEAN),
        GREATER_EQUAL(">=", ExprType.BOOLEAN),
        ADD("+", ExprType.NUMBER),
        SUBTRACT("-", ExprType.NUMBER),
        MULTIPLY("*", ExprType.NUMBER),
        DIVIDE("/", ExprType.NUMBER);

        private final String symbol;
        private final ExprType result;

        Operator(String symbol, ExprType result) {
            this.symbol = symbol;
            this.result = result;
        }

        public String symbol() { return symbol; }
        public ExprType result() { return result; }
    }
}
