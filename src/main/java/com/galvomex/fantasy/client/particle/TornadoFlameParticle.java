package com.galvomex.fantasy.client.particle;

import net.minecraft.class_2400;
import net.minecraft.class_3940;
import net.minecraft.class_4002;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

/// The tornado's flame licks: full-bright, leaned sprite wisps. Each wisp
/// picks one of [#FORMS] animated forms, a random lean ([#tilt]) that sways
/// slowly over its life ([#swayPhase]), and a tint from white toward red.
public class TornadoFlameParticle extends class_3940 {

	private static final float MIN_SIZE = 0.42f, SIZE_SPREAD = 0.28f;
	private static final int MIN_LIFETIME = 10, LIFETIME_SPREAD = 7;

	/// Per-tick velocity decay.
	private static final float FRICTION = 0.96f;
	/// Max lean off vertical (radians, ~14°).
	private static final float MAX_TILT = 0.25f;
	/// Per-tick tilt wander amplitude and rate.
	private static final float SWAY = 0.14f, SWAY_RATE = 0.45f;
	private static final float FLARE = 0.2f;

	/// Scale at birth and at death.
	private static final float GROWN_FROM = 0.6f, SHRUNK_TO = 0.7f;

	private static final int FULL_BRIGHT = 15_728_880;

	/// Number of sprite forms a wisp can pick from.
	private static final int FORMS = 3;
	/// Frames in each form (form `f` owns sprites `f*FRAMES …`).
	private static final int FRAMES = 8;

	/// How far green and blue drop, at most, while red holds.
	private static final float GREEN_SPREAD = 0.14f, BLUE_SPREAD = 0.25f;

	private final class_4002 sprites;
	private final int form;
	/// Whether this wisp's sprite is flipped horizontally.
	private final boolean mirrored;
	/// Per-particle rest lean and sway phase, both random so no two wisps
	/// wander in step.
	private final float tilt, swayPhase;

	protected TornadoFlameParticle(
		class_638 level,
		double x, double y, double z,
		double xd, double yd, double zd,
		class_4002 sprites
	) {
		super(level, x, y, z, sprites.method_74304());
		this.sprites = sprites;
		field_3852 = xd;
		field_3869 = yd;
		field_3850 = zd;
		field_28786 = FRICTION;
		field_3862 = false;
		// Lifetime is 10..16 ticks.
		field_3847 = MIN_LIFETIME + field_3840.method_43048(LIFETIME_SPREAD);
		// Base size is 0.42..0.70.
		field_17867 = MIN_SIZE + field_3840.method_43057() * SIZE_SPREAD;

		this.form = field_3840.method_43048(FORMS);
		this.mirrored = field_3840.method_43056();

		// One random shade pulls green and blue down together while red holds.
		float shade = field_3840.method_43057();
		method_74305(1f, 1f - GREEN_SPREAD * shade, 1f - BLUE_SPREAD * shade);

		// Previous and current roll match at spawn so the lean doesn't jump.
		this.tilt = (field_3840.method_43057() * 2f - 1f) * MAX_TILT;
		this.swayPhase = field_3840.method_43057() * (float) (Math.PI * 2);
		this.field_62637 = this.tilt;
		this.field_62638 = this.tilt;

		pickFrame();
	}

	/// Picks this wisp's frame of its form from how far through its life it is.
	private void pickFrame() {
		// Maps age onto frames 0..7, so age 5 of 10 gives 5 * 7 / 10 = 3. max(1, …) avoids
		// dividing by zero, and min holds the last frame once age reaches lifetime.
		int frame = Math.min(FRAMES - 1, field_3866 * (FRAMES - 1) / Math.max(1, field_3847));
		// Form f uses sprites f*8..f*8+7. The bound 23 is written as FRAMES * 3, so it must change
		// along with FORMS.
		method_74307(sprites.method_18138(form * FRAMES + frame, FRAMES * 3 - 1));
	}

	@Override
	public void method_3070() {
		super.method_3070();
		// After super's tick, only a particle that is still alive updates its frame and lean.
		if (!field_3843) {
			pickFrame();
			// Sway the lean around its rest tilt.
			field_62638 = field_62637;
			// The lean wanders within tilt ± 0.14.
			field_62637 = tilt + SWAY * (float) Math.sin(field_3866 * SWAY_RATE + swayPhase);
		}
	}

	public boolean shouldCull() {
		return false;
	}

	/// Moves without collision checks.
	@Override
	public void method_3069(double dx, double dy, double dz) {
		// Shifts the bounding box directly and re-syncs the position from it, with no collision
		// checks.
		method_3067(method_3064().method_989(dx, dy, dz));
		method_3072();
	}

	/// Grows from [#GROWN_FROM] to full size over the first fifth of its life,
	/// then shrinks toward [#SHRUNK_TO].
	@Override
	public float method_18132(float partialTick) {
		float life = Math.min(1f, (field_3866 + partialTick) / field_3847);
		// Life 0.1 gives 0.8, life 0.6 gives 0.85, and the end of life gives 0.7.
		float grown = life < FLARE
				? GROWN_FROM + (1f - GROWN_FROM) * life / FLARE
				: 1f - (1f - SHRUNK_TO) * (life - FLARE) / 0.8f;
		return field_17867 * grown;
	}

	/// Swaps the sprite's U bounds for mirrored wisps.
	@Override
	protected float method_18133() {
		// Mirroring is done by swapping the minimum and maximum U, not by changing the sprite.
		return mirrored ? super.method_18134() : super.method_18133();
	}

	@Override
	protected float method_18134() {
		return mirrored ? super.method_18133() : super.method_18134();
	}

	/// Full-bright: a self-illuminated wisp.
	@Override
	public int method_3068(float partialTick) {
		return FULL_BRIGHT;
	}

	@Override
	protected class_3940.class_11941 method_74255() {
		return class_3940.class_11941.field_62640;
	}

	public static final class Provider implements class_707<class_2400> {
		private final class_4002 sprites;

		public Provider(class_4002 sprites) {
			this.sprites = sprites;
		}

		@Override
		public class_703 method_3090(
				class_2400 type,
				class_638 level,
				double x, double y, double z,
				double xd, double yd, double zd,
				class_5819 random
		) {
			return new TornadoFlameParticle(level, x, y, z, xd, yd, zd, sprites);
		}
	}
}
