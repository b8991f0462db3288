package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * A projectile fired by a mount. Its kind decides its flight, trail, impact sound and
 * the effect it leaves on what it hits; the trail may also be a particle named at launch.
 */
public class MountProjectile extends class_1676 {
	/** The kind of shot, synced so the client can draw it. */
	private static final class_2940<Byte> DATA_KIND = class_2945
		.method_12791(MountProjectile.class, class_2943.field_13319);
	/** The trail particle id given at launch, empty for the kind's default. */
	private static final class_2940<String> DATA_TRAIL = class_2945
		.method_12791(MountProjectile.class, class_2943.field_13326);

	/** Trail particles thrown out by a burst. */
	private static final int IMPACT_PARTICLES = 16;
	/** A shot that hits nothing is removed after this many ticks. */
	private static final int MAX_AGE = 100;
	/** Seconds a foxfire hit sets the target burning. */
	private static final float FOXFIRE_BURN_SECONDS = 4.0F;
	/** Ticks of poison a venom hit gives. */
	private static final int VENOM_POISON_TICKS = 100;
	/** Ticks of slowness a shard hit gives. */
	private static final int SHARD_SLOW_TICKS = 60;
	/**
	 * The kind is synced as this array's ordinal, so reordering ProjectileKind changes what every
	 * shot reads back as its kind.
	 */
	private static final EffectSink.ProjectileKind[] KINDS = EffectSink.ProjectileKind.values();
	/** Ticks the client stops drawing the trail after it sees a hit. */
	private static final int HIDE_TICKS = 10;

	private float damage;
	private UUID mountId;
	private class_2394 trail;
	/** The tick before which the client does not draw the trail. */
	private int hiddenUntil;

	public MountProjectile(class_1299<? extends MountProjectile> type, class_1937 level) {
		super(type, level);
	}

	/**
	 * Spawns a shot from the mount; the shooter, or else the mount itself, is its owner.
	 */
	static void launch(class_3218 level, FantasyBeast mount, class_1297 shooter,
			EffectSink.ProjectileKind kind, class_243 origin, class_243 velocity,
			float damage, Optional<Id> trail) {
		MountProjectile projectile = ModEntities.PROJECTILE.get().method_5883(level, class_3730.field_16461);
		// Creation may give null; the shot is then dropped without a word.
		if (projectile == null) {
			return;
		}
		projectile.method_7432(shooter != null ? shooter : mount);
		projectile.mountId = mount.method_5667();
		// The ordinal is cast to a byte, so a kind past index 127 wraps negative and kind() reads
		// it back as SPIT.
		projectile.field_6011.method_12778(DATA_KIND, (byte) kind.ordinal());
		// An empty string stands for no named trail; resolveTrail then uses the kind's default
		// particle.
		projectile.field_6011.method_12778(DATA_TRAIL, trail.map(Id::toString).orElse(""));
		projectile.damage = damage;
		projectile.method_5814(origin.field_1352, origin.field_1351, origin.field_1350);
		projectile.method_18799(velocity);
		level.method_8649(projectile);
	}

	private EffectSink.ProjectileKind kind() {
		int ordinal = field_6011.method_12789(DATA_KIND);
		// An out-of-range value falls back to SPIT instead of throwing.
		return ordinal >= 0 && ordinal < KINDS.length ? KINDS[ordinal] : EffectSink.ProjectileKind.SPIT;
	}

	/**
	 * What this tick's flight meets: the nearest entity along the path up to any block in
	 * the way, else the block result.
	 */
	private class_239 findHit() {
		class_243 from = method_73189();
		class_243 motion = method_18798();
		class_243 to = from.method_1019(motion);

		// The block ray is cast first so the entity search ends at the wall; a target behind a
		// block is never hit.
		class_239 block = method_73183().method_17742(new class_3959(from, to,
			class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
		if (block.method_17783() != class_239.class_240.field_1333) {
			to = block.method_17784();
		}

		class_1297 nearest = null;
		class_243 nearestAt = null;
		double nearestDistance = Double.MAX_VALUE;
		// Candidates lie in the shot's box swept along this tick's motion and grown by one block,
		// filtered by method_26958, so owner and mount never qualify.
		for (class_1297 entity : method_73183().method_8333(this,
			method_5829().method_18804(motion).method_1014(1.0), this::method_26958)) {
			class_238 box = entity.method_5829().method_1014(HIT_MARGIN);
			// A box that already holds the start counts as hit right there, at distance zero, so
			// an overlapping target always wins.
			Optional<class_243> at = box.method_1006(from) ? Optional.of(from) : box.method_992(from, to);
			// Squared distances are compared; the strict test keeps the first entity found on a
			// tie.
			if (at.isPresent() && from.method_1025(at.get()) < nearestDistance) {
				nearest = entity;
				nearestAt = at.get();
				nearestDistance = from.method_1025(nearestAt);
			}
		}
		return nearest != null ? new class_3966(nearest, nearestAt) : block;
	}

	/** How much each entity's box is grown so a shot grazing it still hits. */
	private static final double HIT_MARGIN = 0.3;

	/** The trail particle, resolved once and cached until the synced data changes. */
	private class_2394 trailParticle() {
		// Null means not yet resolved; method_5674 sets it back to null when kind or trail data
		// changes.
		if (trail == null) {
			trail = resolveTrail();
		}
		return trail;
	}

	private class_2394 resolveTrail() {
		String named = field_6011.method_12789(DATA_TRAIL);
		if (!named.isEmpty()) {
			try {
				// An id without a namespace is read in "minecraft". A well-formed id naming no
				// particle falls through to the default without a warning.
				Optional<class_2394> particle = Lookup.particle(Id.parse(named, "minecraft"));
				if (particle.isPresent()) {
					return particle.get();
				}
			} catch (IllegalArgumentException e) {
				Fantasy.LOGGER.warn("A mount projectile's trail '{}' is no particle id: {}", named, e.getMessage());
			}
		}
		return switch (kind()) {
			case FOXFIRE -> class_2398.field_22246;
			case VENOM -> class_2398.field_11246;
			case SHARD -> class_2398.field_11207;
			default -> class_2398.field_11228;
		};
	}

	/** The sound the shot makes when it breaks, by kind. */
	private java.util.Optional<class_3414> impactSound() {
		String path = switch (kind()) {
			case FOXFIRE -> "entity.generic.burn";
			case VENOM -> "entity.slime.squish";
			case SHARD -> "block.amethyst_block.break";
			default -> "entity.slime.squish_small";
		};
		return Lookup.sound(Id.of("minecraft", path));
	}

	/** The particles and sound of a shot breaking, on the server. */
	private void burst() {
		if (method_73183() instanceof class_3218 level) {
			level.method_65096(trailParticle(), method_23317(), method_23318(), method_23321(),
				IMPACT_PARTICLES, 0.2, 0.2, 0.2, 0.12);
			level.method_65096(class_2398.field_11205, method_23317(), method_23318(), method_23321(),
				6, 0.15, 0.15, 0.15, 0.25);
			// Pitch runs from 0.9 up to, not including, 1.2; with no such sound the burst stays
			// silent.
			impactSound().ifPresent(sound -> level.method_43128(null,
				method_23317(), method_23318(), method_23321(), sound,
				class_3419.field_15254, 1.0F, 0.9F + field_5974.method_43057() * 0.3F));
		}
	}

	/** A changed kind or trail must not keep the old cached particle. */
	@Override
	public void method_5674(class_2940<?> key) {
		super.method_5674(key);
		if (DATA_TRAIL.equals(key) || DATA_KIND.equals(key)) {
			trail = null;
		}
	}

	@Override
	protected void method_5693(class_2945.class_9222 builder) {
		// Until launch sets them, a shot reads as kind 0 with no named trail.
		builder.method_56912(DATA_KIND, (byte) 0);
		builder.method_56912(DATA_TRAIL, "");
	}

	@Override
	public void method_5773() {
		super.method_5773();
		// Past 100 ticks, about five seconds at 20 ticks a second, the shot is removed before it
		// checks or moves.
		if (field_6012 > MAX_AGE) {
			method_31472();
			return;
		}
		// The hit test covers the step about to be taken, before the move, so a thin target
		// between two positions is not skipped.
		class_239 hit = findHit();
		if (hit.method_17783() != class_239.class_240.field_1333) {
			if (method_73183().method_8608()) {
				/* The server handles the hit; the client only hides the trail for a while. */
				hiddenUntil = field_6012 + HIDE_TICKS;
			} else {
				method_7488(hit);
			}
		}

		class_243 motion = method_18798();
		EffectSink.ProjectileKind kind = kind();
		// The move uses the old velocity; drag and gravity only shape the next tick. With drag
		// 0.99 and gravity 0.03, a motion of (1, 0, 0) becomes (0.99, -0.03, 0).
		method_5814(method_23317() + motion.field_1352, method_23318() + motion.field_1351, method_23321() + motion.field_1350);
		method_18799(motion.method_1021(kind.drag()).method_1031(0.0, -kind.gravity(), 0.0));

		// Only the client draws the trail, and not while a seen hit has it hidden.
		if (method_73183().method_8608() && field_6012 >= hiddenUntil) {
			// A few motes strung along the last step's flight, lying behind the shot.
			class_2394 particle = trailParticle();
			for (int i = 0; i < 3; i++) {
				// Motes sit 0, 1/3 and 2/3 of the last step behind the new position, each jittered
				// by up to 0.05 on every axis.
				double back = i / 3.0;
				method_73183().method_8406(particle,
					method_23317() - motion.field_1352 * back + (field_5974.method_43058() - 0.5) * 0.1,
					method_23318() - motion.field_1351 * back + (field_5974.method_43058() - 0.5) * 0.1,
					method_23321() - motion.field_1350 * back + (field_5974.method_43058() - 0.5) * 0.1,
					0.0, 0.01, 0.0);
			}
		}
	}

	/** Never hits its owner, anything ridden together with the owner, or the mount that
	 * fired it, parts included. */
	@Override
	protected boolean method_26958(class_1297 target) {
		if (!super.method_26958(target)) {
			return false;
		}
		// Mapping a part to its parent, then both sides to their roots, rules out everything in
		// the owner's riding stack.
		class_1297 root = (target instanceof MountPart part ? part.getParent() : target).method_5668();
		class_1297 owner = method_24921();
		if (owner != null && (target == owner || root == owner.method_5668())) {
			return false;
		}
		// Without a mount id only the owner rule above excludes anything.
		return mountId == null || !root.method_5667().equals(mountId);
	}

	/** With an owner the PvP rule applies; without one, the rule for unowned harm. */
	private boolean mayHarm(class_1297 target) {
		return method_24921() != null
			? PlayerHarm.mayHarm(this, target, FantasyConfigs.RULES.allowPvp())
			: PlayerHarm.mayHarmUnanswered(target);
	}

	@Override
	protected void method_7454(class_3966 result) {
		super.method_7454(result);
		class_1297 target = result.method_17782();
		// On the client, or against a target the rules protect, the shot just vanishes: no damage,
		// effect or burst.
		if (!(method_73183() instanceof class_3218 level) || !mayHarm(target)) {
			method_31472();
			return;
		}

		// Zero or negative damage skips the hurt step and goes straight to the effects.
		if (damage > 0.0F) {
			class_1297 owner = method_24921();
			boolean hurt = WorldActions.hurt(target, level,
				owner instanceof class_1309 living ? method_48923().method_48800(this, living) : method_48923().method_48830(),
				damage);
			if (!hurt) {
				/* The target took no damage: the shot still bursts, but leaves no effect. */
				burst();
				method_31472();
				return;
			}
		}

		if (kind() == EffectSink.ProjectileKind.FOXFIRE) {
			WorldActions.ignite(target, FOXFIRE_BURN_SECONDS);
		}
		if (kind() == EffectSink.ProjectileKind.VENOM && target instanceof class_1309 poisoned) {
			// Both durations pass through the configured effect-ticks rule; slowness uses
			// amplifier 1, level II.
			poisoned.method_6092(Effects.instance(EffectKind.POISON, FantasyConfigs.RULES.effectTicks(VENOM_POISON_TICKS), 0));
		}
		if (kind() == EffectSink.ProjectileKind.SHARD && target instanceof class_1309 slowed) {
			slowed.method_6092(Effects.instance(EffectKind.SLOWNESS, FantasyConfigs.RULES.effectTicks(SHARD_SLOW_TICKS), 1));
		}
		burst();
		method_31472();
	}

	@Override
	protected void method_24920(class_3965 result) {
		super.method_24920(result);
		// Block hits burst and remove the shot only on the server.
		if (!method_73183().method_8608()) {
			burst();
			method_31472();
		}
	}

	@Override
	public boolean method_31746() {
		return false;
	}
}
