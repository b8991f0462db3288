package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.ability.Ability;
import com.galvomex.fantasy.core.ability.AbilityContext;
import com.galvomex.fantasy.core.ability.CosmeticTrails;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.variant.AirJumpTrail;
import com.galvomex.fantasy.core.variant.Color;
import com.galvomex.fantasy.core.variant.Shiny;
import com.galvomex.fantasy.registry.ModParticles;

import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * A shiny beast's cosmetics: a twinkle and the aura emitters always, a
 * one-time reveal burst when the local player comes in range, and the
 * air-jump trail. Per-entity phase state lives here, not on the entity.
 */
final class ShinyEffects {

	/** Reveal-burst trigger range. */
	private static final double REVEAL_RANGE = 32;
	/** The reveal's chime: a three-note glissando, ticks into the burst. */
	private static final int[] CHIME_TICKS = { 0, 3, 6 };
	/**
	 * Matched by index with CHIME_TICKS, so both arrays must keep the same length; each entry is a
	 * sound pitch multiplier.
	 */
	private static final float[] CHIME_PITCHES = { 1.0f, 1.26f, 1.5f };
	private static final Id CHIME = Id.of("minecraft", "block.note_block.chime");

	/** Vanilla's firework spark, the reveal's star. */
	private static final Id STAR = Id.of("minecraft", "firework");
	/** Twinkle cadence in ticks. */
	private static final int TWINKLE_TICKS = 5;
	private static final int BURST_STARS = 28;
	/**
	 * RGB used when the shiny names no particle_tint.
	 */
	private static final int DEFAULT_TINT = 0xFFE9A0;

	/** How often the reveal looks for the local player in range. */
	private static final int REVEAL_CHECK_TICKS = 10;

	/** Ribbon mote size relative to the trail's pitch. */
	private static final double MOTE_SIZE = 0.62;
	/** Ribbon source height as a fraction of the beast's height. */
	private static final double RIBBON_HEIGHT = 0.5;

	/**
	 * Cached aura emitters, rebuilt when the beast's shiny instance changes.
	 */
	private Shiny auraFor;
	private List<Ability> aura = List.of();
	private boolean revealed;
	/**
	 * -1 means no chime is pending.
	 */
	private int revealStart = -1;
	/** Ticks of air-jump trail left. */
	private int ribbonTicks;
	/** The last source point; the next rows are laid forward from it. */
	private Vec3 ribbonEnd;

	/**
	 * Per tick: aura emitters, twinkles, the reveal, and the air-jump trail
	 * for a shiny beast.
	 */
	void tick(final FantasyBeast mount, final AbilityContext ctx, final Shiny shiny) {
		final var effects = ctx.effects();
		// Identity check, so the emitter list is rebuilt only when a different Shiny instance
		// arrives, not every tick.
		if (shiny != this.auraFor) {
			this.auraFor = shiny;
			this.aura = shiny.aura().stream().map(CosmeticTrails::of).toList();
		}
		for (Ability emitter : this.aura) {
			emitter.onTick(ctx);
		}
		final int tint = shiny.particleTint().map(Color::rgb).orElse(DEFAULT_TINT);
		// One twinkle every 5 ticks, four a second at 20 ticks per second.
		if ((mount.tickCount % TWINKLE_TICKS) == 0) {
			twinkle(mount, effects, tint);
		}
		reveal(mount, effects, tint);
		ribbon(mount, effects, shiny);
	}

	/** Arms the air-jump trail; a jump while it runs restarts its ticks. */
	void airJump(final FantasyBeast mount, final Shiny shiny) {
		shiny.airJumpTrail().ifPresent(trail -> {
			// A fresh trail anchors at the current source point.
			if (this.ribbonTicks <= 0) {
				this.ribbonEnd = ribbonSource(mount);
			}
			this.ribbonTicks = trail.ticks();
		});
	}

	/**
	 * Lays the trail from the last anchor to the current source point while
	 * the beast is airborne; landing or entering fluid ends it.
	 */
	private void ribbon(final FantasyBeast mount, final EffectSink effects, final Shiny shiny) {
		if (this.ribbonTicks <= 0) {
			return;
		}
		// The shiny may have changed since the trail was armed; without a trail the ribbon stops.
		final AirJumpTrail trail = shiny.airJumpTrail().orElse(null);
		if (trail == null || mount.onGround() || mount.isInWater() || mount.isInLava()) {
			this.ribbonTicks = 0;
			return;
		}
		this.ribbonTicks--;
		final Vec3 to = ribbonSource(mount);
		final double size = trail.pitch() * MOTE_SIZE;
		// Pitch 0 keeps the facing horizontal whatever the beast's own pitch.
		final Vec3 facing = Vec3.fromYawPitch(mount.getYRot(), 0);
		final int rows = trail.lay(this.ribbonEnd, to, facing, (at, color) -> mount.level().addParticle(
				ModParticles.RIBBON_MOTE.get(), at.x(), at.y(), at.z(), color.rgb(), size, 0));
		if (rows > 0) {
			effects.particles(STAR, to, 1, trail.width() * 0.5, 0);
		}
		// Move the anchor once a row was laid or a full pitch was covered.
		if (rows > 0 || to.subtract(this.ribbonEnd).length() >= trail.pitch()) {
			this.ribbonEnd = to;
		}
	}

	/**
	 * Where the ribbon lays its end point: just behind the beast at half its
	 * height.
	 */
	private static Vec3 ribbonSource(final FantasyBeast mount) {
		// The negative scale puts the point behind the beast; a width of 1.4 places it 0.7 back.
		final Vec3 back = Vec3.fromYawPitch(mount.getYRot(), 0).scale(-mount.getBbWidth() * 0.5);
		return new Vec3(mount.getX() + back.x(),
			mount.getY() + (mount.getBbHeight() * RIBBON_HEIGHT),
			mount.getZ() + back.z());
	}

	private static void twinkle(final FantasyBeast mount, final EffectSink effects, final int tint) {
		final RandomSource random = mount.getRandom();
		final double width = mount.getBbWidth();
		final Vec3 at = new Vec3(
			mount.getX() + ((random.nextDouble() - 0.5) * width),
			mount.getY() + (random.nextDouble() * mount.getBbHeight()),
			mount.getZ() + ((random.nextDouble() - 0.5) * width));
		effects.particles(STAR, at, 1, 0, 0.02);
		effects.tintedParticles(tint, at, 1, 0.15);
	}

	private void reveal(final FantasyBeast mount, final EffectSink effects, final int tint) {
		// revealed is never cleared here, so the burst fires at most once per instance; the
		// setting and the player range are read only on every tenth tick.
		if (!this.revealed && (mount.tickCount % REVEAL_CHECK_TICKS) == 0
				&& FantasyConfigs.client().get(FantasySettings.Client.SHINY_REVEAL).booleanValue()
				&& near(mount)) {
			this.revealed = true;
			this.revealStart = mount.tickCount;
			burst(mount, effects, tint);
		}
		if (this.revealStart < 0) {
			return;
		}
		// the three-note chime rings out over the ticks from the burst on
		final int since = mount.tickCount - this.revealStart;
		// since is 0 on the burst tick, so the notes sound at 0, 3 and 6 ticks.
		for (int k = 0; k < CHIME_TICKS.length; k++) {
			if (since == CHIME_TICKS[k]) {
				final float pitch = CHIME_PITCHES[k];
				final float volume = FantasyConfigs.client().get(FantasySettings.Client.VOLUME_MILESTONES)
						.floatValue();
				Lookup.sound(CHIME).ifPresent(sound -> mount.level().playLocalSound(
					mount.getX(), mount.getY(), mount.getZ(),
					sound, SoundSource.NEUTRAL, volume, pitch, false));
			}
		}
		// At since 7 the chime ends and later ticks return early.
		if (since > CHIME_TICKS[CHIME_TICKS.length - 1]) {
			this.revealStart = -1;
		}
	}

	private static void burst(final FantasyBeast mount, final EffectSink effects, final int tint) {
		final Vec3 middle = new Vec3(mount.getX(), mount.getY() + (mount.getBbHeight() * 0.6), mount.getZ());
		for (int i = 0; i < BURST_STARS; i++) {
			// 28 stars spaced 360/28, about 12.9 degrees apart, with a random pitch between -15
			// and -45.
			final Vec3 out = Vec3.fromYawPitch(360.0 * i / BURST_STARS,
				-15 - (mount.getRandom().nextDouble() * 30));
			effects.particleJet(STAR, middle, out.scale(0.22), 1, 0.15, 0.03); // outward scatter
		}
		effects.tintedParticles(tint, middle, 16, mount.getBbWidth() * 0.6);
	}

	private static boolean near(final FantasyBeast mount) {
		// Squared distances avoid a square root: 32 squared is 1024.
		final double range = (REVEAL_RANGE * REVEAL_RANGE);
		for (Player player : mount.level().players()) {
			if (player.isLocalPlayer()) {
				// Only the first local player found decides the result.
				return player.distanceToSqr(mount) <= range;
			}
		}
		return false;
	}
}
