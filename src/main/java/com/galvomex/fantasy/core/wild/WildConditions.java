package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Everything that has to be true of the place for a behaviour to be allowed to start:
 * where, when, the weather, the medium, the sky, the light.
 *
 * @param biomes  biome ids or tags, met by the rider's location; empty = anywhere
 * @param time    the part of the day
 * @param weather the weather at the rider
 * @param moon    the moon phase
 * @param medium  what the rider is in
 * @param sky     whether the block above has to be open sky ({@code true}),
 *                closed ({@code false}), or either ({@code empty})
 * @param minLight smallest light level the rider may stand in
 * @param maxLight largest light level the rider may stand in
 */
public record WildConditions(List<IdRef> biomes, WildConditions.Time time, WildConditions.Weather weather,
		WildConditions.Moon moon, WildConditions.Medium medium, Optional<Boolean> sky, int minLight, int maxLight) {

	/** Nothing stands in the way. */
	public static final WildConditions ALWAYS = new WildConditions(List.of(), Time.ANY, Weather.ANY,
			Moon.ANY, Medium.ANY, Optional.empty(), 0, 15);

	/**
	 * The biome list is copied, so later changes to the caller's list do not reach this record.
	 * The light bounds are checked here as well as in read, so records built in code obey the same
	 * 0 <= min <= max <= 15 rule.
	 */
	public WildConditions {
		biomes = List.copyOf(biomes);
		Objects.requireNonNull(time, "time");
		Objects.requireNonNull(weather, "weather");
		Objects.requireNonNull(moon, "moon");
		Objects.requireNonNull(medium, "medium");
		Objects.requireNonNull(sky, "sky");
		if (minLight < 0 || maxLight > 15 || minLight > maxLight) {
			throw new IllegalArgumentException("light must be 0 <= min <= max <= 15");
		}
	}

	/** Part of the day. */
	public enum Time {
		ANY, DAY, NIGHT, DUSK, DAWN;

		public boolean holds(long dayTime, boolean night) {
			// floorMod keeps the clock in 0..23999 even for a negative day time: -500 becomes
			// 23500, which counts as dawn.
			long clock = Math.floorMod(dayTime, 24000L);
			return switch (this) {
				case ANY -> true;
				case DAY -> !night;
				case NIGHT -> night;
				case DUSK -> clock >= 11500L && clock < 13500L;
				// Dawn wraps past the end of the clock, 22500..23999 and then 0..499, so the two
				// halves are joined with || and not &&.
				case DAWN -> clock >= 22500L || clock < 500L;
			};
		}
	}

	public enum Weather { ANY, CLEAR, RAIN, THUNDER }

	/** Moon phase: full is phase 0, new is phase 4. */
	public enum Moon {
		ANY, FULL, NEW;

		public boolean holds(int phase) {
			return switch (this) {
				case ANY -> true;
				case FULL -> phase == 0;
				case NEW -> phase == 4;
			};
		}
	}

	/** What the rider is in. */
	public enum Medium { ANY, LAND, WATER, UNDERWATER, LAVA, AIR }

	/**
	 * Whether the rider may act right now.
	 *
	 * @param ctx the rider's senses
	 * @return {@code true} when every condition holds
	 */
	public boolean holds(WildContext ctx) {
		// When nothing is constrained, the answer is true without reading the mount or the world
		// at all.
		if (biomes.isEmpty() && time == Time.ANY && weather == Weather.ANY && moon == Moon.ANY
				&& medium == Medium.ANY && sky.isEmpty() && minLight == 0 && maxLight == 15) {
			return true;
		}
		MountHost mount = ctx.mount();
		// The checks run in a fixed order, and the first one to fail ends the call; nothing after
		// it is read.
		if (time != Time.ANY && !time.holds(ctx.wild().dayTime(), ctx.world().isNight())) {
			return false;
		}
		if (moon != Moon.ANY && !moon.holds(ctx.wild().moonPhase())) {
			return false;
		}
		Vec3 feet = mount.position();
		// The block the rider is standing in; weather and sky are read at head height
		// above it, light in it.
		BlockPos3 pos = BlockPos3.containing(feet);
		boolean holdsWeather = switch (weather) {
			case ANY -> true;
			// The height is rounded up, so a 1.4-tall rider has its rain read two blocks above the
			// block at its feet.
			case CLEAR -> !ctx.wild().rainingAt(pos.offset(0, (int) Math.ceil(mount.height()), 0));
			case RAIN -> ctx.wild().rainingAt(pos.offset(0, (int) Math.ceil(mount.height()), 0));
			// Thunder is one world-wide flag and is not read at the rider's position.
			case THUNDER -> ctx.wild().thundering();
		};
		if (!holdsWeather) {
			return false;
		}
		boolean holdsMedium = switch (medium) {
			case ANY -> true;
			case LAND -> mount.onGround() && !mount.inWater() && !mount.inLava();
			case WATER -> mount.inWater();
			case UNDERWATER -> mount.eyesInWater();
			case LAVA -> mount.inLava();
			// Either the actor reports flight, or the rider is off the ground and more than 2
			// blocks above it.
			case AIR -> ctx.actor().airborne() || (!mount.onGround() && mount.heightAboveGround() > 2.0);
		};
		if (!holdsMedium) {
			return false;
		}
		if (sky.isPresent()) {
			BlockPos3 head = pos.offset(0, (int) Math.ceil(mount.height()), 0);
			if (ctx.world().canSeeSky(head) != sky.get()) {
				return false;
			}
		}
		// The light level is read only when the allowed range is narrower than the full 0..15.
		if (minLight > 0 || maxLight < 15) {
			int light = ctx.world().lightAt(pos);
			if (light < minLight || light > maxLight) {
				return false;
			}
		}
		if (!biomes.isEmpty()) {
			boolean inOne = false;
			for (IdRef biome : biomes) {
				// One matching biome is enough; the rest are not checked.
				if (ctx.wild().biome(feet, biome)) {
					inOne = true;
					break;
				}
			}
			if (!inOne) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An absent key takes the same value ALWAYS uses. A bad biome is reported with its index, as
	 * in "biomes[2]".
	 */
	public static WildConditions read(JsonObjectReader r) {
		List<IdRef> biomes = new ArrayList<>();
		List<String> names = r.stringList("biomes");
		WildKit.checkLength(r, "biomes", names);
		for (int i = 0; i < names.size(); i++) {
			try {
				biomes.add(IdRef.parse(names.get(i)));
			} catch (IllegalArgumentException e) {
				throw r.error("biomes[" + i + "]", e.getMessage());
			}
		}
		Time time = r.enumValue("time", Time.class, Time.ANY);
		Weather weather = r.enumValue("weather", Weather.class, Weather.ANY);
		Moon moon = r.enumValue("moon", Moon.class, Moon.ANY);
		Medium medium = r.enumValue("medium", Medium.class, Medium.ANY);
		Optional<Boolean> sky = r.has("sky") ? Optional.of(r.bool("sky", true)) : Optional.empty();
		r.ignore("sky");
		int minLight = r.integer("min_light", 0, 0, 15);
		int maxLight = r.integer("max_light", 15, 0, 15);
		// Each bound alone is held to 0..15 by the reader. The order is checked here so the error
		// names the field instead of coming from the constructor.
		if (minLight > maxLight) {
			throw r.error("min_light", "is above max_light");
		}
		r.finish();
		return new WildConditions(biomes, time, weather, moon, medium, sky, minLight, maxLight);
	}
}
