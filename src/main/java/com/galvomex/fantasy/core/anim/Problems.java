package com.galvomex.fantasy.core.anim;

import com.galvomex.fantasy.core.json.DefinitionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Accumulates the problems found while reading one definition file. */
public final class Problems {

    /**
     * Every problem recorded through error or warning is stamped with this source.
     */
    private final String source;
    private final List<Problem> found = new ArrayList<>();

    public Problems(final String source) {
        this.source = source;
    }

    public String source() {
        return this.source;
    }

    public void error(final String path, final String message) {
        this.found.add(new Problem(Problem.Severity.ERROR, this.source, path, message));
    }

    public void warning(final String path, final String message) {
        this.found.add(new Problem(Problem.Severity.WARNING, this.source, path, message));
    }

    public void addAll(final Collection<Problem> problems) {
        // Problems are added as they are, keeping their own source, which need not match this one.
        this.found.addAll(problems);
    }

    public boolean hasErrors() {
        return this.found.stream().anyMatch(Problem::isError);
    }

    public List<Problem> toList() {
        // This returns a snapshot, so problems recorded later do not change the returned list.
        return List.copyOf(this.found);
    }

    /**
     * Raises the errors among {@code problems}, if there are any.
     *
     * <p>One error is raised as that error; several are raised as one
     * {@link DefinitionException} listing them all. Warnings are not raised.
     */
    public static void throwIfErrors(final List<Problem> problems) {
        final List<Problem> errors = problems.stream().filter(Problem::isError).toList();
        if (errors.isEmpty()) {
            return;
        }
        // A single error is raised with its own source and path.
        if (errors.size() == 1) {
            throw errors.get(0).toException();
        }
        final StringBuilder message = new StringBuilder()
                .append(errors.size())
                .append(" errors:");
        for (final Problem error : errors) {
            message.append("\n  - ").append(error.toException().getMessage());
        }
        // Several errors may point at different places, so the combined exception takes the first
        // error's source and an empty path. Each line keeps its own message, as in "2 errors:\n  -
        // ...".
        throw new DefinitionException(errors.get(0).source(), "", message.toString());
    }
}
