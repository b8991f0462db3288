package com.galvomex.fantasy.core;

import java.util.Objects;

/**
 * A parsed reference: either an entry ({@code galvomex_fantasy:crimson_lance}) or a tag
 * ({@code #minecraft:beds}), marked by a leading {@code #}.
 */
public record IdRef(Id id, boolean tag) {

    /**
     * Only the id is required; the tag flag is what separates an entry from a tag.
     */
    public IdRef {
        Objects.requireNonNull(id, "id");
    }

    public static IdRef entry(Id id) {
        return new IdRef(id, false);
    }

    public static IdRef tag(Id id) {
        return new IdRef(id, true);
    }

    public static IdRef parse(String text) {
        Objects.requireNonNull(text, "text");
        // Exactly one leading # is stripped, and the rest goes to Id.parse unchanged.
        if (text.startsWith("#")) {
            return tag(Id.parse(text.substring(1)));
        }
        return entry(Id.parse(text));
    }

    @Override
    public String toString() {
        // Tags get their # back, in the same form parse accepts.
        return (tag ? "#" : "") + id;
    }
}
