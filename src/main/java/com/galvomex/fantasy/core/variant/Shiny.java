package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A beast's shiny parameters, from the {@code shiny} object.
 *
 * <p>
 * {@code texture} is the shiny body texture; {@code emissive} optionally names
 * a glowing overlay. {@code particle_tint} is an optional particle color;
 * {@code aura} lists the aura emitters and {@code air_jump_trail} the optional
 * trail laid on air jumps.
 */
public record Shiny(Id texture, Optional<Id> emissive, Optional<Color> particleTint,
		List<ShinyAura> aura, Optional<AirJumpTrail> airJumpTrail) {

	public Shiny {
		Objects.requireNonNull(texture, "texture");
		Objects.requireNonNull(emissive, "emissive");
		Objects.requireNonNull(particleTint, "particleTint");
		Objects.requireNonNull(airJumpTrail, "airJumpTrail");
		// List.copyOf leaves an unmodifiable list and throws on a null list or a null element, so
		// the size check below sees the stored copy.
		aura = List.copyOf(aura);
		if (aura.size() > MAX_AURA) {
			throw new IllegalArgumentException("at most " + MAX_AURA + " aura emitters, got " + aura.size());
		}
	}

	/** Aura emitters one beast may have. */
	public static final int MAX_AURA = 6;

	static Shiny parse(JsonObjectReader reader) {
		Id texture = reader.id("texture", "fantasy");
		Optional<Id> emissive = reader.optionalId("emissive", "fantasy");
		// A bad colour is reported against the particle_tint key rather than as a bare exception.
		Optional<Color> tint = reader.optionalString("particle_tint").map(text -> {
			try {
				return Color.parse(text);
			} catch (IllegalArgumentException e) {
				throw reader.error("particle_tint", e.getMessage());
			}
		});
		List<ShinyAura> aura = reader.objectList("aura", ShinyAura::parse);
		// Checked here as well as in the constructor so the error names the aura key through the
		// reader.
		if (aura.size() > MAX_AURA) {
			throw reader.error("aura", "has " + aura.size() + " emitters; at most " + MAX_AURA + " are allowed");
		}
		Optional<AirJumpTrail> airJumpTrail = reader.optionalObject("air_jump_trail").map(AirJumpTrail::parse);
		reader.finish();
		return new Shiny(texture, emissive, tint, aura, airJumpTrail);
	}

	/**
	 * One roll: true with {@code 1} in {@code odds} chance. A non-positive odds
	 * never rolls shiny.
	 */
	public static boolean roll(Rng rng, int odds) {
		// The short-circuit keeps non-positive odds away from nextInt; with odds 4096, one result
		// in 4096 rolls shiny.
		return odds > 0 && rng.nextInt(odds) == 0;
	}

	/**
	 * A roll lifted by the parents: a shiny parent shortens the odds to
	 * {@code shinyParentOdds} (when that is better). Never shiny when the own
	 * odds are non-positive.
	 */
	public static boolean inherit(boolean parentA, boolean parentB, Rng rng, int odds, int shinyParentOdds) {
		if (odds <= 0) {
			return false;
		}
		// The parent odds apply only when positive and strictly shorter: odds 4096 with parent
		// odds 512 rolls 1 in 512, while parent odds 8192 keeps 1 in 4096.
		boolean boosted = (parentA || parentB) && shinyParentOdds > 0 && shinyParentOdds < odds;
		return roll(rng, boosted ? shinyParentOdds : odds);
	}
}
