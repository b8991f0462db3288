package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.anim.bake.BakedBone;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One figure of an escort set: a creature that keeps the host company. The
 * host's model carries the figure as a bone named after the look's prefix,
 * {@code escort_} and this seat ({@link #bone}); {@link #figures} finds the
 * seats a model carries.
 */
public record Escort(String seat, When when) {

    /** At most this many escorts per look. */
    public static final int MAX = 4;

    /** When the figure is shown. */
    public enum When {
        /** While the host has a driver. */
        RIDDEN,
        /** While the host is not tame. */
        WILD,
        /** Always. */
        ALWAYS
    }

    public Escort {
        Objects.requireNonNull(when, "when");
        // The null check runs before the pattern match.
        if (!SEAT.matcher(Objects.requireNonNull(seat, "seat")).matches()) {
            throw new IllegalArgumentException("invalid seat id \"" + seat + "\" (allowed: a-z 0-9 _)");
        }
    }

    /** The bone this figure uses in the host's model, under its look. */
    public String bone(String lookPrefix) {
        // For example, prefix "shiny_" and seat "left" give "shiny_escort_left".
        return lookPrefix + "escort_" + seat;
    }

    /**
     * The escort seats a model carries under a look: seat to bone index.
     * Synthetic bones and seat names that are not valid ids are skipped.
     */
    public static Map<String, Integer> figures(List<BakedBone> bones, String lookPrefix) {
        // This must build the same prefix as bone(), or seats would not be found.
        var figure = lookPrefix + Look.ESCORT_BONE;
        var out = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < bones.size(); i++) {
            var bone = bones.get(i);
            if (!bone.synthetic() && bone.name().startsWith(figure)) {
                var seat = bone.name().substring(figure.length());
                // The pattern needs at least one character, so a bone named exactly the prefix is
                // skipped.
                if (SEAT.matcher(seat).matches()) {
                    // When two bones give the same seat, the later index wins and the seat keeps
                    // its first place in the order.
                    out.put(seat, i);
                }
            }
        }
        return out;
    }

    /** Whether this figure is shown for a host in the given state. */
    public boolean shows(boolean hasDriver, boolean tame) {
        return switch (when) {
            case RIDDEN -> hasDriver;
            case WILD -> !tame;
            case ALWAYS -> true;
        };
    }

    static Escort parse(JsonObjectReader reader) {
        String seat = reader.string("seat");
        // Checked here so the error names the key. The constructor checks again.
        if (!SEAT.matcher(seat).matches()) {
            throw reader.error("seat", "invalid seat id \"" + seat + "\" (allowed: a-z 0-9 _)");
        }
        // With "when" left out, the figure shows only while ridden.
        When when = reader.enumValue("when", When.class, When.RIDDEN);
        reader.finish();
        return new Escort(seat, when);
    }

    private static final Pattern SEAT =
            Pattern.compile("[a-z0-9_]+");
}
