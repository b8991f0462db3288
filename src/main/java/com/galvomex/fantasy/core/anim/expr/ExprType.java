package com.galvomex.fantasy.core.anim.expr;

/** The two types an expression can evaluate to. */
public enum ExprType {

    /** A double. */
    NUMBER("a number"),

    /** true/false. */
    BOOLEAN("true/false");

    private final String description;

    ExprType(String description) {
        this.description = description;
    }

    /**
     * Spliced into parser errors, for example "'+' needs a number but "x" is true/false".
     */
    public String description() {
        return description;
    }
}
