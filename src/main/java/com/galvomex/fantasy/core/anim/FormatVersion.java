package com.galvomex.fantasy.core.anim;

import com.galvomex.fantasy.core.json.DefinitionException;

import java.util.Arrays;

/**
 * A format version read from a definition file such as {@code "1.12.0"}.
 *
 * <p>Keeps every number and compares component by component.
 *
 * @param parts the dot-separated numbers, left to right
 */
public record FormatVersion(int[] parts) implements Comparable<FormatVersion> {

    /**
     * The array is cloned on the way in, so a caller that keeps its own array cannot change the
     * version afterwards.
     */
    public FormatVersion {
        parts = parts.clone();
    }

    /**
     * Reads a version such as {@code "1.12.0"}.
     *
     * @param text   the version text
     * @param source the file it came from, for error messages
     * @param path   where in the file it sits, for error messages
     * @throws DefinitionException if it is not a version
     */
    public static FormatVersion parse(final String text, final String source, final String path) {
        // The limit -1 keeps trailing empty fields, so "1.12." fails instead of reading as 1.12.
        // An empty text gives one empty field, which also fails.
        final String[] fields = text.split("\\.", -1);
        final int[] parts = new int[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                parts[i] = Integer.parseInt(fields[i]);
                // parseInt accepts a leading '-', so negative numbers are turned away here through
                // the same error path.
                if (parts[i] < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (final NumberFormatException e) {
            throw new DefinitionException(
                    source,
                    path,
                    "expected a version such as \"1.12.0\" but got \"" + text + "\""
            );
        }
        return new FormatVersion(parts);
    }

    /** Builds a version directly from its numbers. */
    public static FormatVersion of(final int... parts) {
        return new FormatVersion(parts);
    }

    @Override
    public int[] parts() {
        // This returns a copy, so callers cannot change the version through the returned array.
        return parts.clone();
    }

    @Override
    public int compareTo(final FormatVersion other) {
        final int longest = Math.max(this.parts.length, other.parts.length);
        for (int i = 0; i < longest; i++) {
            // Missing components count as zero, so 1.12 compares equal to 1.12.0. Components
            // compare as numbers, so 1.9 sorts before 1.12.
            final int mine = i < this.parts.length ? this.parts[i] : 0;
            final int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    // {@code 1.12} and {@code 1.12.0} name the same format, so trailing zeros do
    // not count as a difference.
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof FormatVersion other && this.compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        int end = this.parts.length;
        // Trailing zeros are dropped to match equals. Both 1.12 and 1.12.0 hash as [1, 12].
        while (end > 0 && this.parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(this.parts, end));
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < this.parts.length; i++) {
            out.append(i == 0 ? "" : ".").append(this.parts[i]);
        }
        return out.toString();
    }
}
