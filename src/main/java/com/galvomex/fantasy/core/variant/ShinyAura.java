/*
 * Parses and validates one aura emitter. `parse` reads each key with a default and a range,
 * reporting bad input against the key's name. The compact constructor repeats the count and point
 * limits, so directly built emitters obey the same rules. A missing `spread` is kept as NaN rather
 * than a default.
 */
package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One shiny aura emitter, from the {@code aura} list. Points are
 * beast-relative; empty points mean "at the feet".
 */
public record ShinyAura(Id particle, int count, double minSpeed, boolean tinted,
		Optional<Color> color, List<Vec3> points, double spread, boolean flying) {

	public ShinyAura {
		Objects.requireNonNull(particle, "particle");
		Objects.requireNonNull(color, "color");
		// Copying makes the record's list immutable; `List.copyOf` throws on a null list or null
		// elements.
		points = List.copyOf(points);
		// These are the same bounds `parse` passes to `reader.integer`, so parsed input never
		// reaches this throw.
		if (count < 1 || count > 20) {
			throw new IllegalArgumentException("count must be 1..20 but was " + count);
		}
		if (points.size() > MAX_POINTS) {
			throw new IllegalArgumentException("at most " + MAX_POINTS + " points, got " + points.size());
		}
	}

	/** Points one emitter may name. */
	public static final int MAX_POINTS = 8;

	/** Parses one `shiny.aura[]` entry; every key is optional. */
	static ShinyAura parse(JsonObjectReader reader) {
		Id particle = reader.optionalId("particle", "minecraft")
				.orElse(Id.of("minecraft", "end_rod"));
		int count = reader.integer("count", 1, 1, 20);
		double minSpeed = reader.number("min_speed", 0, 0, 2);
		boolean tinted = reader.bool("tinted", false);
		Optional<Color> color = reader.optionalString("color").map(text -> {
			try {
				return Color.parse(text);
			} catch (IllegalArgumentException e) {
				throw reader.error("color", e.getMessage());
			}
		});
		List<Vec3> points = reader.vec3List("points");
		// An empty list already means "at the feet", so an explicitly empty `points` is rejected;
		// the feet are asked for by leaving the key out.
		if (reader.has("points") && points.isEmpty()) {
			throw reader.error("points", "needs at least one [x, y, z] point (leave it out for the feet)");
		}
		// Checked before construction so the error names the `points` key rather than surfacing as
		// a bare constructor exception.
		if (points.size() > MAX_POINTS) {
			throw reader.error("points", "has " + points.size() + " points; at most " + MAX_POINTS + " are allowed");
		}
		// NaN spread marks it as not given.
		double spread = reader.has("spread") ? reader.number("spread", 0.5, 0, 4) : Double.NaN;
		boolean flying = reader.bool("flying", false);
		return new ShinyAura(particle, count, minSpeed, tinted, color, points, spread, flying);
	}
}
