package com.galvomex.fantasy.core.anim.expr;

/**
 * A parse error in an {@link Expression}: a malformed token, an unknown query name, an operator
 * applied to the wrong type, or a result type that does not match what was expected.
 */
public class ExpressionException extends IllegalArgumentException {

    private final String reason;
    private final String text;
    private final int column;

    public ExpressionException(String reason, String text, int column) {
        // The message adds the column and the quoted text. reason() keeps the bare text for
        // callers that place the column themselves. As a subclass of IllegalArgumentException, it
        // is caught by existing IllegalArgumentException handlers.
        super(reason + " at column " + column + " in \"" + text + "\"");
        this.reason = reason;
        this.text = text;
        this.column = column;
    }

    /** The bare reason, without the position suffix. */
    public String reason() {
        return reason;
    }

    /** The full expression as the author wrote it. */
    public String text() {
        return text;
    }

    /** 1-based column of the offending token. */
    public int column() {
        return column;
    }
}
