package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Geometry, movement, effects and readers shared by the behaviour kinds.
 */
public final class WildKit {

	/** How long a walk may take before the rider stops trying. */
	public static final int APPROACH_TIMEOUT = 20 * 45;
	/** How long a walk may go without getting any closer. */
	public static final int APPROACH_STALL = 20 * 6;
	/** How long a flight may run. */
	public static final int FLIGHT_TIMEOUT = 20 * 20;

	/** How often a stopped walk is re-pathed. */
	static final int REPATH_TICKS = 5;
	/** Blocks a swimming rider closes per tick at speed 1.0. */
	static final double SWIM_SPEED = 0.12;

	/** Vertical band within which a target counts as reached. */
	static final double REACH_HEIGHT = 2.5;

	/** How much looser a later arrival is than an immediate one. */
	static final double NEAR_ENOUGH = 1.5;

	/**
	 * Receives one line per thing worth saying about a rider: an approach that gave up,
	 * a path that was not found. Unset, nothing is said.
	 */
	public static volatile Consumer<String> debug;

	/**
	 * Say something about this rider. The line is not built until someone is listening.
	 *
	 * @param ctx  the rider
	 * @param what the line to speak, built only on need
	 */
	public static void debug(WildContext ctx, Supplier<String> what) {
		// The volatile field is read once into a local. A listener cleared between the check and
		// the call therefore cannot cause a null dereference.
		var sink = debug;
		if (sink != null) {
			// The supplier runs only when a listener is set.
			sink.accept(ctx.mount().uuid() + " at " + ctx.mount().position() + ": " + what.get());
		}
	}

	private WildKit() {
	}

	/** The way the rider's body is pointing, taken around the vertical axis alone. */
	public static Vec3 facing(MountHost mount) {
		return Vec3.fromYawPitch(mount.bodyYaw(), 0.0);
	}

	/** Where the rider's head would be: near its front, a little above centre. */
	public static Vec3 headPosition(MountHost mount) {
		return mount.position()
				.add(facing(mount).scale(mount.width() * 0.55))
				.add(0.0, mount.height() * 0.75, 0.0);
	}

	/** Where a thrown object should leave from: in front of the rider, not inside it. */
	public static Vec3 muzzle(MountHost mount) {
		// The point sits 0.4 past the rider's half-width. For width 2.0 that is 1.4 forward and
		// 0.1 up.
		return mount.position().add(facing(mount).scale(mount.width() * 0.5 + 0.4))
				.add(0.0, 0.1, 0.0);
	}

	/** The block underfoot. The offset picks the block the rider is standing on. */
	public static BlockPos3 below(MountHost mount) {
		// Dropping 0.2 puts the point inside the block underfoot. Feet at y = 64.0 give the block
		// at y = 63.
		return BlockPos3.containing(mount.position().add(0.0, -0.2, 0.0));
	}

	/** Horizontal distance between two points, ignoring height. */
	public static double flat(Vec3 a, Vec3 b) {
		double dx = a.x() - b.x();
		double dz = a.z() - b.z();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** The yaw that faces from one point to another. */
	public static float yawTowards(Vec3 from, Vec3 to) {
		// Yaw 0 points toward +z. A target one block toward -x gives atan2(1, 0) = 90 degrees.
		return (float) Math.toDegrees(Math.atan2(-(to.x() - from.x()), to.z() - from.z()));
	}

	/** A point the given distance from a centre, on a horizontal line at the given
	 * yaw. */
	public static Vec3 around(Vec3 centre, double yawDegrees, double distance) {
		return centre.add(Vec3.fromYawPitch(yawDegrees, 0.0).scale(distance));
	}

	/**
	 * The nearest player within range.
	 *
	 * @param sneakers whether crouching players count
	 * @return the nearest eligible player, or empty if none is close enough
	 */
	public static Optional<EntityRef> nearestPlayer(WildContext ctx, double radius, boolean sneakers) {
		Vec3 at = ctx.mount().position();
		EntityRef best = null;
		double bestDistance = Double.MAX_VALUE;
		for (EntityRef player : ctx.world().playersNear(at, radius)) {
			if (!sneakers && player.crouching()) {
				continue;
			}
			// Squared distances are compared; they give the same order as true distances without a
			// square root.
			double distance = player.position().subtract(at).lengthSquared();
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return Optional.ofNullable(best);
	}

	/**
	 * A place to stand on or beside a block rather than in it.
	 *
	 * @param ctx   the rider's senses
	 * @param block the block to stand beside
	 * @return the spot chosen, or empty when no spot will hold the rider
	 */
	public static Optional<Vec3> standBeside(WildContext ctx, BlockPos3 block) {
		MountHost mount = ctx.mount();
		// The reach is never below 1.0. For width 3.0 it is 2.0.
		double reach = Math.max(1.0, mount.width() * 0.5 + 0.5);
		Vec3 centre = new Vec3(block.x() + 0.5, block.y(), block.z() + 0.5);
		// On top of the block is tried before the sides.
		Vec3 top = centre.add(0, 1, 0);
		if (ctx.actor().canStandAt(top)) {
			return Optional.of(top);
		}
		// Each side at its own level, one below, and one above; nearest first.
		List<Vec3> candidates = new ArrayList<>();
		// Four sides times three heights (same level, one below, one above) make 12 candidates.
		for (int i = 0; i < 4; i++) {
			Vec3 direction = Vec3.fromYawPitch(i * 90.0, 0.0);
			for (int dy = 0; dy >= -1; dy--) {
				candidates.add(centre.add(direction.scale(reach)).add(0, dy, 0));
			}
			candidates.add(centre.add(direction.scale(reach)).add(0, 1, 0));
		}
		Vec3 nearest = mount.position();
		// The sort is by squared distance from the rider, so the first spot that holds is the one
		// nearest the rider.
		candidates.sort((a, b) -> Double.compare(
				a.subtract(nearest).lengthSquared(), b.subtract(nearest).lengthSquared()));
		for (Vec3 candidate : candidates) {
			Vec3 feet = new Vec3(candidate.x(), Math.floor(candidate.y()), candidate.z());
			if (ctx.actor().canStandAt(feet)) {
				return Optional.of(feet);
			}
		}
		return Optional.empty();
	}

	/**
	 * A spot on the ground within range, walkable and on a terrain the rider may
	 * wander. Sampling rather than scanning.
	 *
	 * @param ctx         the rider's senses
	 * @param distance    how far from the rider the spot may lie, horizontally
	 * @param ground      terrains the spot may rest on; empty = anything with a floor
	 * @param awayFrom    if present, the spot is chosen away from it rather than at random
	 * @return a solid place to stand, or empty after 12 tries
	 */
	public static Optional<Vec3> groundSpot(WildContext ctx, IntRange distance, Set<Terrain> ground,
			Optional<Vec3> awayFrom) {
		Vec3 from = ctx.mount().position();
		Rng rng = ctx.rng();
		// Exactly 12 random tries are made; if none fits, the result is empty.
		for (int attempt = 0; attempt < 12; attempt++) {
			// Away is a direction plus scatter, not a mirrored point.
			double yaw = awayFrom.isPresent()
					? yawTowards(awayFrom.get(), from) + rng.between(-50, 50)
					: rng.between(0, 360);
			Vec3 flat = around(from, yaw, distance.pick(rng));
			int y = ctx.wild().floorY((int) Math.floor(flat.x()), (int) Math.floor(flat.z()), (int) Math.floor(from.y()));
			// MIN_VALUE from floorY means no floor was found. A floor more than 6 blocks above or
			// below the rider is also rejected.
			if (y == Integer.MIN_VALUE || Math.abs(y - from.y()) > 6.0) {
				continue;
			}
			// The spot is moved to the centre of its block column.
			Vec3 feet = new Vec3(Math.floor(flat.x()) + 0.5, y, Math.floor(flat.z()) + 0.5);
			// The terrain is tested on the block under the feet, not the block the feet are in.
			if (!ground.isEmpty() && !ctx.wild().isAny(BlockPos3.containing(feet).below(), ground)) {
				continue;
			}
			if (!ctx.actor().canStandAt(feet)) {
				continue;
			}
			return Optional.of(feet);
		}
		return Optional.empty();
	}

	/**
	 * A spot at a bearing from a point, trying a few fixed turns around that bearing.
	 *
	 * @param ctx      the rider's senses
	 * @param from     where to measure from
	 * @param yaw      the way to try first, in degrees
	 * @param distance how far to go
	 * @return a stand-able place near that bearing, or empty when none of the tries fits
	 */
	public static Optional<Vec3> spotAt(WildContext ctx, Vec3 from, double yaw, double distance) {
		// Height is compared with the rider's own y, not with from's y.
		double y0 = ctx.mount().position().y();
		// The bearing itself is tried first, then 15 degrees either side; the first spot that
		// holds wins.
		for (double turn : new double[] {0, 15, -15}) {
			var spot = around(from, yaw + turn, distance);
			int y = ctx.wild().floorY((int) Math.floor(spot.x()), (int) Math.floor(spot.z()), (int) Math.floor(y0));
			if (y != Integer.MIN_VALUE && !(Math.abs(y - y0) > 6.0)) {
				Vec3 feet = new Vec3(Math.floor(spot.x()) + 0.5, y, Math.floor(spot.z()) + 0.5);
				if (ctx.actor().canStandAt(feet)) {
					return Optional.of(feet);
				}
			}
		}
		return Optional.empty();
	}

	/** Where an approach stands. */
	public enum Approach {
		/** Reached. */
		ARRIVED,
		/** Not there yet, and still worth keeping on. */
		ON_THE_WAY,
		/** The place cannot be walked to. */
		FAILED
	}

	/**
	 * Walk to the run's target, one tick per call, with the reach measured horizontally.
	 *
	 * @param ctx      the rider's senses
	 * @param run      the behaviour's run, whose counter times the approach
	 * @param speed    walking speed
	 * @param reach    how close counts as there
	 * @return whether to walk on, stand and act, or concede
	 */
	public static Approach approach(WildContext ctx, WildRun run, double speed, double reach) {
		Vec3 from = ctx.mount().position();
		Vec3 to = run.target;
		// Arrival needs the horizontal reach and at most 2.5 blocks of height difference.
		if (flat(from, to) <= reach && Math.abs(from.y() - to.y()) <= REACH_HEIGHT) {
			ctx.actor().stop();
			return Approach.ARRIVED;
		}
		// The first tick starts the walk; no path at all is a failure straight away.
		if (run.phaseTicks() == 0) {
			if (!ctx.actor().walkTo(to, speed)) {
				debug(ctx, () -> run.entry().name() + ": no path to " + to);
				return Approach.FAILED;
			}
			return Approach.ON_THE_WAY;
		}
		// Track the closest the rider has come, and when, to notice a stalled walk.
		double remaining = from.subtract(to).length();
		// Only a gain of more than 0.5 blocks counts as progress, so small jitter does not restart
		// the stall timer. This distance is in 3D, while arrival is measured flat.
		if (remaining < run.closest - 0.5) {
			run.closest = remaining;
			run.closestAt = run.phaseTicks();
		}
		// This looser test (reach + 1.5, so 3.5 for a reach of 2) is accepted only after a timeout
		// or stall, or once the walk has stopped.
		boolean arrived = flat(from, to) <= reach + NEAR_ENOUGH
				&& Math.abs(from.y() - to.y()) <= REACH_HEIGHT;
		// The walk gives up after 900 ticks in all, or after 120 ticks without that much progress.
		if (run.phaseTicks() > APPROACH_TIMEOUT
				|| run.phaseTicks() - run.closestAt > APPROACH_STALL) {
			if (arrived) {
				ctx.actor().stop();
				return Approach.ARRIVED;
			}
			debug(ctx, () -> run.entry().name() + ": didn't reach " + to + " (stuck " + (run.phaseTicks() - run.closestAt)
					+ " ticks " + String.format(Locale.ROOT, "%.1f", remaining) + " away)");
			return Approach.FAILED;
		}
		// Swimming runs every tick alongside the walk and does nothing out of water.
		swimTowards(ctx, to, speed);
		if (ctx.actor().walking()) {
			return Approach.ON_THE_WAY;
		}
		if (arrived) {
			return Approach.ARRIVED;
		}
		// The walk stopped short: re-path every few ticks.
		if (run.phaseTicks() % REPATH_TICKS == 0 && !ctx.actor().walkTo(to, speed)) {
			debug(ctx, () -> run.entry().name() + ": stopped short of " + to + " and found no new path");
			return Approach.FAILED;
		}
		return Approach.ON_THE_WAY;
	}

	/**
	 * One tick of swimming toward a point; a no-op unless the rider is swimming
	 * in water and not airborne.
	 *
	 * @param ctx   the rider's senses
	 * @param to    where to swim
	 * @param speed swimming speed, scaling {@link #SWIM_SPEED}
	 */
	public static void swimTowards(WildContext ctx, Vec3 to, double speed) {
		var mount = ctx.mount();
		// Nothing happens out of water, in flight, or when standing on the bottom with the eyes
		// above the surface.
		if (!mount.inWater() || ctx.actor().airborne() || (mount.onGround() && !mount.eyesInWater())) {
			return;
		}
		var step = to.subtract(mount.position());
		double length = step.length();
		// Within half a block nothing is done.
		if (length < 0.5) {
			return;
		}
		// The step is SWIM_SPEED * speed long but never longer than the gap. At speed 1.0 and 10
		// blocks away it moves 0.12 blocks and never overshoots.
		ctx.actor().swim(step.scale(Math.min(SWIM_SPEED * speed, length) / length));
		ctx.actor().face(to);
	}

	/**
	 * Fly toward a point, one tick per call.
	 *
	 * @param ctx   the rider's senses
	 * @param to    the point to fly to
	 * @param reach stop this far from it
	 * @param speed forward input while airborne
	 * @return true once the point is reached
	 */
	public static boolean flyTowards(WildContext ctx, Vec3 to, double reach, float speed) {
		var mount = ctx.mount();
		Vec3 from = mount.position();
		var to3 = to.subtract(from);
		if (to3.length() <= reach) {
			ctx.actor().steer(RiderInput.idle(yawTowards(from, to)), false);
			return true;
		}
		float yaw = yawTowards(from, to);
		// Pitch is read against the flat, and capped at 55 degrees either way.
		double flat = Math.max(0.01, Math.sqrt(to3.x() * to3.x() + to3.z() * to3.z()));
		// A target above gives a negative pitch, and one below a positive pitch.
		float pitch = (float) Math.max(-55, Math.min(55, -Math.toDegrees(Math.atan2(to3.y(), flat))));
		boolean airborne = ctx.actor().airborne();
		// Climbing starts when the target is more than 1 block up, descending when it is more than
		// 1.5 blocks down; between those, neither is asked.
		boolean up = to3.y() > 1.0;
		boolean down = to3.y() < -1.5;
		// On the ground, lift is always asked for, to take off.
		boolean lift = up || !airborne;
		// Forward only while airborne.
		ctx.actor().steer(new RiderInput(airborne ? speed : 0, 0, lift, down, false, yaw, pitch), !airborne);
		return false;
	}

	/**
	 * Touch down: glide down until the rider is on the ground or in water or lava.
	 * One tick per call.
	 *
	 * @return {@code true} once it is back on a surface
	 */
	public static boolean land(WildContext ctx) {
		var mount = ctx.mount();
		if (mount.onGround() || mount.inWater() || mount.inLava()) {
			return true;
		}
		// The glide keeps the current yaw, pitches 40 degrees, and asks for a slow forward input
		// with descent.
		ctx.actor().steer(new RiderInput(0.35f, 0, false, true, false, mount.yaw(), 40), false);
		return false;
	}

	/**
	 * The particle shapes a behaviour may draw around the rider.
	 */
	public enum Pattern {
		/** A ring around the rider at mid-height, turning over time. */
		RING,
		/** A rising spiral, repeating every 30 ticks. */
		SPIRAL,
		/** A burst from the rider's middle with outward velocity. */
		BURST,
		/** Particles over the top of the rider. */
		RISE,
		/** Particles orbiting the rider's head. */
		ORBIT,
		/** An upward jet from above the head. */
		FOUNTAIN
	}

	/**
	 * Draw a pattern around the rider. The shape is {@code phaseTicks}-timed.
	 */
	public static void pattern(WildView view, Pattern pattern, Id particle, int count) {
		var mount = view.mount();
		Vec3 at = mount.position();
		double reach = mount.width() * 0.6 + 0.3;
		double height = mount.height();
		int phase = view.phaseTicks();
		switch (pattern) {
			case RING -> {
				for (int i = 0; i < count; i++) {
					// The ring turns 0.35 radians per tick, with points spaced evenly; four points
					// sit 90 degrees apart.
					double a = phase * 0.35 + i * (Math.PI * 2 / Math.max(1, count));
					view.effects().particles(particle,
							at.add(Math.cos(a) * reach, height * 0.4, Math.sin(a) * reach),
							1, 0.02, 0.0);
				}
			}
			case SPIRAL -> {
				for (int i = 0; i < count; i++) {
					// Points alternate on opposite sides. The rise climbs from 0 to 1.4 times the
					// height over 30 ticks, then starts again.
					double a = phase * 0.45 + i * Math.PI;
					double rise = (phase % 30) / 30.0 * height * 1.4;
					view.effects().particles(particle,
							at.add(Math.cos(a) * reach, rise, Math.sin(a) * reach), 1, 0.02, 0.01);
				}
			}
			case BURST -> {
				Vec3 origin = at.add(0.0, height * 0.5, 0.0);
				for (int i = 0; i < count; i++) {
					// The vertical part is drawn from -0.2 to 1, so most particles head upward.
					Vec3 direction = new Vec3(view.rng().between(-1, 1), view.rng().between(-0.2, 1),
							view.rng().between(-1, 1)).normalize();
					view.effects().particleJet(particle, origin, direction.scale(0.25), 1, 0.1, 0.03);
				}
			}
			case RISE -> view.effects().particles(particle,
					at.add(0.0, height * 0.9, 0.0), count, mount.width() * 0.4, 0.03);
			case ORBIT -> {
				Vec3 head = view.head();
				for (int i = 0; i < count; i++) {
					double a = phase * 0.5 + i * (Math.PI * 2 / Math.max(1, count));
					view.effects().particles(particle,
							head.add(Math.cos(a) * 0.7, 0.4, Math.sin(a) * 0.7), 1, 0.01, 0.0);
				}
			}
			case FOUNTAIN -> view.effects().particleJet(particle,
					view.head().add(0.0, 0.3, 0.0), new Vec3(0.0, 0.3, 0.0), count, 0.1, 0.08);
		}
	}

	/**
	 * Reads a set of named terrains; an absent key gives the fallback, an unknown name
	 * fails to load.
	 */
	public static Set<Terrain> terrains(JsonObjectReader r, String key, Set<Terrain> fallback) {
		// An absent key gives the fallback. A present but empty list is an error, not an empty
		// set.
		if (!r.has(key)) {
			r.ignore(key);
			return fallback;
		}
		var names = r.stringList(key);
		if (names.isEmpty()) {
			throw r.error(key, "must name at least one terrain");
		}
		checkLength(r, key, names);
		var found = EnumSet.noneOf(Terrain.class);
		for (int i = 0; i < names.size(); i++) {
			final String name = names.get(i);
			// Names are matched against each terrain's key(), not the enum constant name.
			final Terrain terrain = Arrays.stream(Terrain.values()).filter(t -> t.key().equals(name)).findFirst().orElse(null);
			if (terrain == null) {
				throw r.error(key + "[" + i + "]", "unknown terrain \"" + name + "\" (allowed: "
						+ String.join(", ", Arrays.stream(Terrain.values()).map(Terrain::key).toList()) + ")");
			}
			found.add(terrain);
		}
		return Set.copyOf(found);
	}

	/**
	 * The one length cap shared by every list field.
	 *
	 * @param r    the reader, for errors that name the file
	 * @param key  the field whose list this is
	 * @param list the entries as read
	 */
	public static void checkLength(JsonObjectReader r, String key, List<?> list) {
		// A list of exactly 64 entries passes; 65 fails.
		if (list.size() > MAX_LIST) {
			throw r.error(key, "at most " + MAX_LIST + " entries");
		}
	}

	/** The largest list any field here takes. */
	public static final int MAX_LIST = 64;

	/** An optional id, in the minecraft namespace unless it names another. */
	public static Optional<Id> id(JsonObjectReader r, String key) {
		return r.optionalId(key, "minecraft");
	}

	/**
	 * Id or tag refs, parsed at load so a malformed ref fails at the line it is written on.
	 *
	 * @param required {@code true} when a missing or empty list is itself the mistake
	 */
	public static List<IdRef> refs(JsonObjectReader r, String key, boolean required) {
		// An absent optional list gives an empty list. An absent or empty required list fails to
		// load.
		if (!r.has(key)) {
			if (required) {
				throw r.error(key, "is required");
			}
			r.ignore(key);
			return List.of();
		}
		var raw = r.stringList(key);
		if (required && raw.isEmpty()) {
			throw r.error(key, "must name at least one id or #tag");
		}
		checkLength(r, key, raw);
		var out = new ArrayList<IdRef>();
		for (int i = 0; i < raw.size(); i++) {
			try {
				out.add(IdRef.parse(raw.get(i)));
			} catch (IllegalArgumentException e) {
				// The error names the bad entry by index, as in "key[3]".
				throw r.error(key + "[" + i + "]", e.getMessage());
			}
		}
		return List.copyOf(out);
	}
}
