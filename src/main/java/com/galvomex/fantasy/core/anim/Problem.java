package com.galvomex.fantasy.core.anim;

import com.galvomex.fantasy.core.json.DefinitionException;

/** One problem found while reading a definition file: where, what, and how bad. */
public record Problem(Severity severity, String source, String path, String message) {

    public enum Severity { ERROR, WARNING }

    public boolean isError() {
        return severity == Severity.ERROR;
    }

    public DefinitionException toException() {
        return new DefinitionException(source, path, message);
    }

    @Override
    public String toString() {
        return severity + " " + toException().getMessage();
    }
}
