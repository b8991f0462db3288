/*
 * Turns one expression string into an Expr tree, checking types as it goes. The constructor first
 * rejects over-long text, then lexes the whole string into a token list that always ends with an
 * END token. parse(expected) then walks that list once by recursive descent, from or() down to
 * primary(). Each level wraps its result in a Node holding the source span, so type errors can
 * quote the operand text. While it parses, it fills three insertion-ordered sets of referenced
 * variables, abilities and wild behaviours, which the caller reads only after parse returns.
 */
package com.galvomex.fantasy.core.anim.expr;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A recursive-descent parser for the expression language of {@link Expression}.
 *
 * <p>One parser per expression; it is discarded after {@link #parse(ExprType)}. It tracks which
 * whitelisted variables, {@code ability:} ids and {@code wild:} behaviours the tree referenced.
 *
 * <p>Every error is an {@link ExpressionException} carrying the column and a description of what
 * went wrong.
 */
final class ExprParser {

    private enum Kind { NUMBER, NAME, ABILITY, WILD, SYMBOL, END }

    /**
     * number is only meaningful for NUMBER tokens and ability only for ABILITY tokens; start is
     * the 0-based index of the token's first character in text.
     */
    private record Token(Kind kind, String text, int start, double number, Id ability) {}

    /**
     * start and end form a half-open span into text, so text.substring(start, end) gives back the
     * operand exactly as written, parentheses included.
     */
    private record Node(Expr expr, int start, int end) {}

    /**
     * Two-character symbols first, so {@code <=} is never read as {@code <} followed by {@code =}, and
     * {@code !=} is matched before the unary {@code !}.
     */
    private static final List<String> SYMBOLS =
            List.of("&&", "||", "==", "!=", "<=", ">=", "<", ">", "!", "+", "-", "*", "/", "(", ")");

    private final String text;
    private final Map<String, ExprType> whitelist;
    /**
     * Always ends with exactly one END token, which is what lets peek() and next() read without
     * bounds checks.
     */
    private final List<Token> tokens;
    /** Variables this expression actually referenced — always a subset of {@link #whitelist}. */
    private final Set<String> usedVariables = new LinkedHashSet<>();
    private final Set<Id> usedAbilities = new LinkedHashSet<>();
    private final Set<String> usedWild = new LinkedHashSet<>();
    /**
     * Index of the next unconsumed token; it never moves past the END token because next() stops
     * advancing there.
     */
    private int position;
    /** Current recursive nesting depth, see {@link #MAX_DEPTH} and {@link #enter}. */
    private int depth;

    ExprParser(String text, Map<String, ExprType> whitelist) {
        this.text = text;
        this.whitelist = whitelist;
        // Checked before tokenising, so an over-long input costs no lexing work; the error points
        // at column 1.
        if (text.length() > MAX_LENGTH) {
            throw error("expression is longer than " + MAX_LENGTH + " characters", 0);
        }
        // Lexing runs eagerly, so a bad character or malformed number throws from the constructor,
        // before parse is ever called.
        this.tokens = tokenize();
    }

    /** Max expression length the parser accepts before it even tokenises. */
    static final int MAX_LENGTH = 512;

    /**
     * Max nesting depth of {@code !}/{@code -} chains and {@code (…)} groups that {@link #enter}
     * allows. Bounds the recursion of {@link #unary()} / {@link #primary()}, so deeply nested input
     * fails with an {@link ExpressionException} instead of overflowing the stack.
     */
    static final int MAX_DEPTH = 32;

    /** Enter one recursive nesting level (call BEFORE recursing; pair with {@code depth--} after). Throws
     *  an {@link ExpressionException} once nesting exceeds {@link #MAX_DEPTH}. */
    private void enter(int at) {
        // The counter is pre-incremented, so with MAX_DEPTH 32 a run of 32 leading '!' is accepted
        // and the 33rd throws.
        if (++depth > MAX_DEPTH) {
            throw error("expression is nested more than " + MAX_DEPTH + " levels deep", at);
        }
    }

    /**
     * Returns the parser's own live set, which is complete only after parse has returned.
     */
    Set<String> usedVariables() {
        return usedVariables;
    }

    Set<Id> usedAbilities() {
        return usedAbilities;
    }

    Set<String> usedWild() {
        return usedWild;
    }

    /** Parses the whole input and demands consumption of every token — no silent left-over tail. */
    Expr parse(ExprType expected) {
        // An empty or whitespace-only input lexes to just END and fails here at column 1.
        if (peek().kind == Kind.END) throw error("expected an expression", 0);
        Node root = or();
        Token trailing = peek();
        // For "a b", or() stops after a, and the leftover NAME b is reported at its own column.
        if (trailing.kind != Kind.END) {
            throw error("unexpected '" + trailing.text + "'", trailing.start);
        }
        // The result type is checked only after the whole tree is built; the mismatch concerns the
        // entire expression, so it is reported at column 1.
        if (root.expr.type() != expected) {
            throw error("expected " + (expected == ExprType.BOOLEAN ? "a condition (true/false)" : "a number")
                    + " but this is " + root.expr.type().description(), 0);
        }
        return root.expr;
    }

    // --- the grammar, lowest precedence first -------------------------------------------------------

    private Node or() {
        Node left = and();
        // The loop folds to the left, so "a || b || c" becomes OR(OR(a, b), c).
        while (peekSymbol("||")) {
            Token op = next();
            Node right = and();
            left = binary(Expr.Operator.OR, op, left, right, ExprType.BOOLEAN);
        }
        return left;
    }

    private Node and() {
        Node left = equality();
        while (peekSymbol("&&")) {
            Token op = next();
            Node right = equality();
            left = binary(Expr.Operator.AND, op, left, right, ExprType.BOOLEAN);
        }
        return left;
    }

    private Node equality() {
        Node left = comparison();
        // Uses if rather than while, so at most one equality operator is consumed per level.
        if (peekSymbol("==") || peekSymbol("!=")) {
            Token op = next();
            Node right = comparison();
            // Unlike the other binary operators, == and != accept either type, as long as both
            // sides match; at evaluation, the left operand's type chooses between boolean and
            // numeric comparison.
            if (left.expr.type() != right.expr.type()) {
                throw error("'" + op.text + "' compares " + left.expr.type().description()
                        + " with " + right.expr.type().description(), op.start);
            }
            Expr.Operator operator = op.text.equals("==") ? Expr.Operator.EQUAL : Expr.Operator.NOT_EQUAL;
            // Built directly instead of through binary(), since there is no single required
            // operand type to check.
            left = new Node(new Expr.Binary(operator, left.expr, right.expr), left.start, right.end);
            // `a == b == c` is rejected rather than given a guessed meaning.
            if (peekSymbol("==") || peekSymbol("!=")) {
                throw error("'==' and '!=' cannot be chained; use && and parentheses", peek().start);
            }
        }
        return left;
    }

    private Node comparison() {
        Node left = sum();
        Expr.Operator op = comparisonOperator(peek());
        if (op != null) {
            Token token = next();
            Node right = sum();
            // Operands must be numbers even though the node itself yields a boolean.
            left = binary(op, token, left, right, ExprType.NUMBER);
            // A second comparison operator right after the first, as in "a < b < c", is rejected
            // here rather than read as a boolean compared with a number.
            if (comparisonOperator(peek()) != null) {
                throw error("comparisons cannot be chained; write 'a < b && b < c'", peek().start);
            }
        }
        return left;
    }

    private Node sum() {
        Node left = product();
        while (peekSymbol("+") || peekSymbol("-")) {
            Token op = next();
            Node right = product();
            // + and - share one level and fold to the left: "8 - 3 - 2" becomes (8 - 3) - 2 = 3.
            Expr.Operator operator = op.text.equals("+") ? Expr.Operator.ADD : Expr.Operator.SUBTRACT;
            left = binary(operator, op, left, right, ExprType.NUMBER);
        }
        return left;
    }

    private Node product() {
        Node left = unary();
        while (peekSymbol("*") || peekSymbol("/")) {
            Token op = next();
            Node right = unary();
            Expr.Operator operator = op.text.equals("*") ? Expr.Operator.MULTIPLY : Expr.Operator.DIVIDE;
            left = binary(operator, op, left, right, ExprType.NUMBER);
        }
        return left;
    }

    private Node unary() {
        // Right-recursive, so "!!x" becomes Not(Not(x)); the operand type is checked after
        // recursion, so "!5" fails at the '!' column.
        if (peekSymbol("!")) {
            Token op = next();
            enter(op.start);   // before recursing: a '!'/'-' chain deep-nests through here
            Node operand = unary();
            depth--;
            requireType(operand, ExprType.BOOLEAN, op);
            return new Node(new Expr.Not(operand.expr), op.start, operand.end);
        }
        if (peekSymbol("-")) {
            Token op = next();
            enter(op.start);
            // The lexer never yields negative literals, so "-3" parses as Negate(Literal 3).
            Node operand = unary();
            depth--;
            requireType(operand, ExprType.NUMBER, op);
            return new Node(new Expr.Negate(operand.expr), op.start, operand.end);
        }
        return primary();
    }

    private Node primary() {
        // At the end of input, next() returns END without advancing, so the END case below is
        // reached instead of an index error.
        Token token = next();
        int end = token.start + token.text.length();
        switch (token.kind) {
            case NUMBER -> {
                return new Node(new Expr.Literal(token.number), token.start, end);
            }
            case NAME -> {
                // true and false arrive as NAME tokens and are caught before the whitelist lookup;
                // Expression.parse keeps them out of whitelists so they cannot be shadowed.
                if (token.text.equals("true") || token.text.equals("false")) {
                    return new Node(new Expr.Flag(token.text.equals("true")), token.start, end);
                }
                // The whitelist's type becomes the Variable's type, which decides whether
                // evaluation calls resolver.number or resolver.flag.
                ExprType type = whitelist.get(token.text);
                if (type == null) {
                    // Sorting the names through a TreeSet keeps the message in alphabetical order
                    // whatever map is passed in.
                    throw error("unknown variable '" + token.text + "' (allowed: "
                            + String.join(", ", new TreeSet<>(whitelist.keySet())) + ")", token.start);
                }
                usedVariables.add(token.text);
                return new Node(new Expr.Variable(token.text, type), token.start, end);
            }
            case ABILITY -> {
                usedAbilities.add(token.ability);
                return new Node(new Expr.Ability(token.ability), token.start, end);
            }
            case WILD -> {
                // The lexer keeps the full "wild:<name>" text so the token length gives a correct
                // span; the prefix is dropped here.
                String behavior = token.text.substring("wild:".length());
                usedWild.add(behavior);
                return new Node(new Expr.Wild(behavior), token.start, end);
            }
            case SYMBOL -> {
                if (token.text.equals("(")) {
                    enter(token.start);   // '(' nesting recurses into or() below — same depth guard
                    Node inner = or();
                    depth--;
                    Token close = next();
                    // END carries empty text and also fails this test; its message then omits the
                    // "but found" part.
                    if (!close.text.equals(")") || close.kind != Kind.SYMBOL) {
                        throw error("expected ')'" + (close.kind == Kind.END ? "" : " but found '" + close.text + "'"),
                                close.start);
                    }
                    // The inner Expr is returned unwrapped, but the span widens to cover both
                    // parentheses, so later error quotes show "(…)".
                    return new Node(inner.expr, token.start, close.start + 1);
                }
                // Reached when an operand position holds an operator, for example the leading ')'
                // in ") + 1".
                throw error("expected a value but found '" + token.text + "'", token.start);
            }
            case END -> throw error("expected a value but the expression ended", token.start);
        }
        // Every case above returns or throws; this line only satisfies the compiler's flow
        // analysis.
        throw new AssertionError(token.kind);
    }

    /**
     * operands is the type both operands must have, not the type of the result.
     */
    private Node binary(Expr.Operator operator, Token token, Node left, Node right, ExprType operands) {
        requireType(left, operands, token);
        requireType(right, operands, token);
        return new Node(new Expr.Binary(operator, left.expr, right.expr), left.start, right.end);
    }

    private void requireType(Node operand, ExprType required, Token operator) {
        if (operand.expr.type() != required) {
            // For "true + 1" this gives: '+' needs a number but "true" is true/false, at the
            // column of '+'.
            throw error("'" + operator.text + "' needs " + required.description() + " but \""
                    + text.substring(operand.start, operand.end) + "\" is " + operand.expr.type().description(),
                    operator.start);
        }
    }

    private static Expr.Operator comparisonOperator(Token token) {
        if (token.kind != Kind.SYMBOL) return null;
        return switch (token.text) {
            case "<" -> Expr.Operator.LESS;
            case "<=" -> Expr.Operator.LESS_EQUAL;
            case ">" -> Expr.Operator.GREATER;
            case ">=" -> Expr.Operator.GREATER_EQUAL;
            default -> null;
        };
    }

    // --- token stream -------------------------------------------------------------------------------

    private Token peek() {
        return tokens.get(position);
    }

    private Token next() {
        Token token = tokens.get(position);
        // Once at END, repeated calls keep returning END, so error paths always have a token to
        // report.
        if (token.kind != Kind.END) position++;
        return token;
    }

    private boolean peekSymbol(String symbol) {
        Token token = peek();
        return token.kind == Kind.SYMBOL && token.text.equals(symbol);
    }

    // --- lexing -------------------------------------------------------------------------------------

    private List<Token> tokenize() {
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isDigit(c) || (c == '.' && i + 1 < text.length() && isDigit(text.charAt(i + 1)))) {
                int start = i;
                while (i < text.length() && isDigit(text.charAt(i))) i++;
                if (i < text.length() && text.charAt(i) == '.') {
                    i++;
                    // "3." fails here with i == 2, which error reports as column 3, just past the
                    // dot.
                    if (i >= text.length() || !isDigit(text.charAt(i))) {
                        throw error("expected a digit after '.'", i);
                    }
                    while (i < text.length() && isDigit(text.charAt(i))) i++;
                }
                String digits = text.substring(start, i);
                // The text holds only ASCII digits and at most one interior dot, so
                // Double.parseDouble cannot fail; there are no exponents or signs.
                out.add(new Token(Kind.NUMBER, digits, start, Double.parseDouble(digits), null));
            } else if (isWordChar(c)) {
                int start = i;
                while (i < text.length() && isWordChar(text.charAt(i))) i++;
                String word = text.substring(start, i);
                // `ability` is only special when it introduces `ability:<id>`; anywhere else it is an
                // ordinary name.
                if (word.equals("ability") && i < text.length() && text.charAt(i) == ':') {
                    i++;
                    int idStart = i;
                    while (i < text.length() && isIdChar(text.charAt(i))) i++;
                    String id = text.substring(idStart, i);
                    if (id.isEmpty()) throw error("expected an ability id after 'ability:'", idStart);
                    try {
                        out.add(new Token(Kind.ABILITY, text.substring(start, i), start, 0, Id.parse(id, "fantasy")));
                    } catch (IllegalArgumentException bad) {
                        // Any IllegalArgumentException from Id.parse is rethrown as an
                        // ExpressionException pointing at the start of the id.
                        throw error("invalid ability id '" + id + "': " + bad.getMessage(), idStart);
                    }
                } else if (word.equals("wild") && i < text.length() && text.charAt(i) == ':') {
                    // `wild:<behaviour>` — the behaviour is a bare identifier rather than an id
                    // (no namespace, no path).
                    i++;
                    int nameStart = i;
                    while (i < text.length() && isWordChar(text.charAt(i))) i++;
                    String behavior = text.substring(nameStart, i);
                    // Behaviour names run from 1 to 32 characters and start with a lower-case
                    // letter.
                    if (!behavior.matches("[a-z][a-z0-9_]{0,31}")) {
                        throw error(behavior.isEmpty()
                                ? "expected a behaviour name after 'wild:'"
                                : "invalid behaviour name '" + behavior + "'", nameStart);
                    }
                    // The token keeps the full `wild:<name>` text; primary() strips the prefix.
                    out.add(new Token(Kind.WILD, text.substring(start, i), start, 0, null));
                } else {
                    // isWordChar accepts any letter, so upper-case or non-ASCII words are read
                    // whole and rejected here with a specific message.
                    if (!word.matches("[a-z_][a-z0-9_]*")) {
                        throw error("invalid name '" + word + "' (use lower-case letters, digits and _, not"
                                + " starting with a digit)", start);
                    }
                    out.add(new Token(Kind.NAME, word, start, 0, null));
                }
            } else {
                String symbol = symbolAt(i);
                if (symbol == null) {
                    // Point out common single-character slips rather than a bare "unexpected character".
                    String hint = c == '&' ? " (did you mean '&&'?)" : c == '|' ? " (did you mean '||'?)"
                            : c == '=' ? " (did you mean '=='?)" : "";
                    throw error("unexpected character '" + c + "'" + hint, i);
                }
                out.add(new Token(Kind.SYMBOL, symbol, i, 0, null));
                i += symbol.length();
            }
        }
        // END sits at text.length(), so an "expression ended" error reports the column just past
        // the last character.
        out.add(new Token(Kind.END, "", text.length(), 0, null));
        return out;
    }

    private String symbolAt(int index) {
        for (String symbol : SYMBOLS) {
            // The first match in SYMBOLS order wins, which is why two-character symbols come
            // first.
            if (text.startsWith(symbol, index)) return symbol;
        }
        return null;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Characters allowed in an ability id: lower-case letters, digits and {@code _ . - / :}. */
    private static boolean isIdChar(char c) {
        return (c >= 'a' && c <= 'z') || isDigit(c) || c == '_' || c == '.' || c == '-' || c == '/' || c == ':';
    }

    private ExpressionException error(String reason, int index) {
        // Token indexes are 0-based; adding 1 gives the 1-based column that ExpressionException
        // stores.
        return new ExpressionException(reason, text, index + 1);
    }
}
