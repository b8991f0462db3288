package com.galvomex.fantasy.core.anim.expr;

import com.galvomex.fantasy.core.Id;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A parsed, type-checked, whitelist-bound expression.
 *
 * <p>Besides numbers, booleans, operators and parentheses, it understands two namespaced terms:
 * {@code ability:<id>} and {@code wild:<behaviour>}.
 *
 * <p><strong>Query whitelist.</strong> Every bare name must be on the whitelist supplied at parse
 * time; an unknown name is a parse error carrying the column and the offending token.
 *
 * <p>Values are read at evaluation time through an {@link ExprResolver}.
 */
public final class Expression {

    /**
     * This is the same pattern the lexer demands of names, so every whitelisted name can actually
     * be written in an expression.
     */
    private static final Pattern NAME = Pattern.compile("[a-z_][a-z0-9_]*");

    /** Literal keywords — never valid as query names, so a whitelist may not shadow them. */
    private static final Set<String> RESERVED = Set.of("true", "false", "ability");

    private final String text;
    private final Expr root;
    private final Set<String> variables;
    private final Set<Id> abilities;
    private final Set<String> wild;

    private Expression(String text, Expr root, Set<String> variables, Set<Id> abilities, Set<String> wild) {
        this.text = text;
        this.root = root;
        // Set.copyOf gives unmodifiable sets, but their iteration order is unspecified; the
        // parser's insertion order is not kept.
        this.variables = Set.copyOf(variables);
        this.abilities = Set.copyOf(abilities);
        this.wild = Set.copyOf(wild);
    }

    /**
     * Parses {@code text} against {@code whitelist} and demands a result of type {@code expected}.
     *
     * @param whitelist query names this expression may reference and the type each one carries
     * @param expected  the type the expression must evaluate to
     * @throws IllegalArgumentException if a whitelist name is invalid or reserved
     * @throws ExpressionException on any syntax error, unknown name, type mismatch or wrong result type
     */
    public static Expression parse(String text, Map<String, ExprType> whitelist, ExprType expected) {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(expected, "expected");
        // A null whitelist throws NullPointerException here. Names are validated before any text
        // is parsed.
        for (String name : whitelist.keySet()) {
            // A reserved name is unreachable as a variable: true and false parse as literals, and
            // "ability" is either a term or an unknown name.
            if (!NAME.matcher(name).matches() || RESERVED.contains(name)) {
                throw new IllegalArgumentException("Invalid variable name '" + name + "' in the whitelist");
            }
        }
        // Each parse uses a fresh parser because it accumulates the used sets and its position.
        ExprParser parser = new ExprParser(text, whitelist);
        Expr root = parser.parse(expected);
        return new Expression(text, root, parser.usedVariables(), parser.usedAbilities(), parser.usedWild());
    }

    /** Parses and demands {@link ExprType#BOOLEAN}. */
    public static Expression condition(String text, Map<String, ExprType> whitelist) {
        return parse(text, whitelist, ExprType.BOOLEAN);
    }

    /** Parses and demands {@link ExprType#NUMBER}. */
    public static Expression number(String text, Map<String, ExprType> whitelist) {
        return parse(text, whitelist, ExprType.NUMBER);
    }

    /** The source text exactly as the author wrote it. */
    public String text() {
        return text;
    }

    public Expr root() {
        return root;
    }

    /** {@link ExprType#NUMBER} or {@link ExprType#BOOLEAN} — matches the {@code expected} it was parsed against. */
    public ExprType type() {
        return root.type();
    }

    /** The whitelisted variables this expression references. */
    public Set<String> variables() {
        return variables;
    }

    /** The {@code ability:<id>} terms this expression references. */
    public Set<Id> abilities() {
        return abilities;
    }

    /** The behaviour names of the {@code wild:<behaviour>} terms this expression references. */
    public Set<String> wild() {
        return wild;
    }

    /** Evaluates a {@link ExprType#BOOLEAN} expression. */
    public boolean test(ExprResolver resolver) {
        // This turns a misuse into a message naming the source text, instead of the node-level
        // default error.
        if (root.type() != ExprType.BOOLEAN) {
            throw new IllegalStateException("\"" + text + "\" is a number, not a condition");
        }
        return root.bool(resolver);
    }

    /** Evaluates a {@link ExprType#NUMBER} expression. */
    public double evaluate(ExprResolver resolver) {
        // Same guard as test(), for the numeric case.
        if (root.type() != ExprType.NUMBER) {
            throw new IllegalStateException("\"" + text + "\" is a condition, not a number");
        }
        return root.number(resolver);
    }

    /** The source text. */
    @Override
    public String toString() {
        return text;
    }
}
