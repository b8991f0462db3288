/*
 * Describes one particle emitter of a look and reads it from a JSON object. parse fills defaults
 * for absent keys and range-checks values through the reader. It reports a bad colour or point
 * list as a reader error that names the key. The compact constructor repeats the count and point
 * limits, so a record built in code keeps the same ranges. A spread of NaN marks an absent key, so
 * code that reads it must test with Double.isNaN rather than with equality.
 */
package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One particle emitter of a look. {@code points} are offsets to emit from;
 * with none, the emitter uses the feet.
 */
public record LookAura(
        Id particle,
        int count,
        double minSpeed,
        boolean tinted,
        Optional<Color> color,
        List<Vec3> points,
        /**
         * A radius the emitter scatters over. NaN when not given.
         */
        double spread,
        /**
         * Emit only while flying. Defaults off.
         */
        boolean flying) {

    public static final int MAX_POINTS = 8;

    public LookAura {
        Objects.requireNonNull(particle, "particle");
        Objects.requireNonNull(color, "color");
        // Copies the points, so later changes to the caller's list do not reach the record.
        points = List.copyOf(points);
        if (count < 1 || count > 20) {
            throw new IllegalArgumentException("count must be 1..20 but was " + count);
        }
        if (points.size() > MAX_POINTS) {
            throw new IllegalArgumentException("at most " + MAX_POINTS + " points, got " + points.size());
        }
    }

    static LookAura parse(JsonObjectReader reader) {
        // Without a particle key the emitter falls back to end_rod in the minecraft namespace.
        Id particle = reader.optionalId("particle", "minecraft")
                .orElse(Id.of("minecraft", "end_rod"));
        int count = reader.integer("count", 1, 1, 20);
        double minSpeed = reader.number("min_speed", 0.0, 0.0, 2.0);
        boolean tinted = reader.bool("tinted", false);

        // A colour that Color.parse rejects is reported against the color key, carrying parse's
        // message.
        Optional<Color> color = reader.optionalString("color")
                .map(text -> {
                    try {
                        return Color.parse(text);
                    } catch (IllegalArgumentException e) {
                        throw reader.error("color", e.getMessage());
                    }
                });

        List<Vec3> points = reader.vec3List("points");
        // An explicit empty list is an error, so leaving the key out is the only way to emit from
        // the feet.
        if (reader.has("points") && points.isEmpty()) {
            throw reader.error("points", "needs at least one [x, y, z] point (leave it out for the feet)");
        }
        if (points.size() > MAX_POINTS) {
            throw reader.error("points", "has " + points.size() + " points; at most " + MAX_POINTS + " are allowed");
        }

        // The key's presence is checked first, so the 0.5 default is never used: absent, spread
        // stays NaN; present, it must lie in 0..4.
        double spread = reader.has("spread") ? reader.number("spread", 0.5, 0.0, 4.0) : Double.NaN;
        boolean flying = reader.bool("flying", false);
        return new LookAura(particle, count, minSpeed, tinted, color, points, spread, flying);
    }
}
