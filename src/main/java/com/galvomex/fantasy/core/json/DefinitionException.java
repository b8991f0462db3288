package com.galvomex.fantasy.core.json;

/**
 * A definition failure that names where it happened: the source file and,
 * when known, the JSON path of the field. The message format is source, then
 * path, then detail, e.g.
 * {@code fantasy/mounts/walkable/horse.json: stats.speed: must be between
 * 0.05 and 0.6 but was 1.5}.
 */
public class DefinitionException extends RuntimeException {

    private final String source;
    private final String path;
    private final String detail;

    public DefinitionException(String source, String path, String detail) {
        // The message is fixed at construction; the parts are kept so callers can read them
        // separately.
        super(format(source, path, detail));
        this.source = source;
        this.path = path;
        this.detail = detail;
    }

    public DefinitionException(String source, String path, String detail, Throwable cause) {
        // Carries the underlying failure, e.g. the JSON parse error.
        super(format(source, path, detail), cause);
        this.source = source;
        this.path = path;
        this.detail = detail;
    }

    private static String format(String source, String path, String detail) {
        StringBuilder message = new StringBuilder(source);
        // A null or empty path drops that segment, giving "source: detail".
        if (path != null && !path.isEmpty()) {
            message.append(": ").append(path);
        }
        return message.append(": ").append(detail).toString();
    }

    public String source() { return source; }

    /** The field path, empty for whole-file problems. */
    public String path() { return path; }

    public String detail() { return detail; }
}
