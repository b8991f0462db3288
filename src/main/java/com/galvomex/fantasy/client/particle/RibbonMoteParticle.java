package com.galvomex.fantasy.client.particle;

import net.minecraft.class_2400;
import net.minecraft.class_3940;
import net.minecraft.class_4002;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

/// A ribbon mote: a motionless, full-bright sprite billboard that holds its
/// full size for the first part of its life, then shrinks and fades out.
///
/// The spawn's x speed carries the colour as a packed RGB int and the y speed
/// the size (0 or less means [#DEFAULT_SIZE]).
public class RibbonMoteParticle extends class_3940 {

	public static final float DEFAULT_SIZE = 0.07f;
	private static final int MIN_LIFETIME = 14, LIFETIME_SPREAD = 6;

	private static final float HOLD = 0.45f, SHRUNK_TO = 0.55f;
	private static final int FULL_BRIGHT = 15_728_880;

	protected RibbonMoteParticle(
		class_638 level,
		double x, double y, double z,
		double rgb, double size,
		class_4002 sprites
	) {
		super(level, x, y, z, sprites.method_74304());
		// These zeros keep the mote motionless.
		field_3852 = 0;
		field_3869 = 0;
		field_3850 = 0;
		field_3844 = 0;
		field_3862 = false;
		// Lifetime is 14..19 ticks.
		field_3847 = MIN_LIFETIME + field_3840.method_43048(LIFETIME_SPREAD);
		field_17867 = size > 0 ? (float) size : DEFAULT_SIZE;
		// The packed colour arrives as a double. 0xFF8000 gives red 1, green 128/255 ≈ 0.5, blue
		// 0.
		int color = (int) rgb;
		method_74305(
			((color >> 16) & 0xFF) / 255f,
			((color >> 8) & 0xFF) / 255f,
			(color & 0xFF) / 255f
		);
	}

	/// 0 = peak size, 1 = gone — from lifetime progress, so size and alpha
	/// always agree.
	private float fade(float partialTick) {
		// Clamped so partial ticks near the end never push progress past 1.
		float life = Math.min(1f, (field_3866 + partialTick) / field_3847);
		// Zero for the first 45% of life, then linear to 1. Life 0.725 gives fade 0.5.
		return life < HOLD ? 0f : (life - HOLD) / (1f - HOLD);
	}

	@Override
	public void method_3070() {
		super.method_3070();
		float fade = fade(0f);
		// Quadratic alpha falloff.
		method_74308(1f - fade * fade);
	}

	@Override
	public float method_18132(float partialTick) {
		// Size goes from 100% at fade 0 to 55% at fade 1. Fade 0.5 gives 77.5%.
		return field_17867 * (1f - (1f - SHRUNK_TO) * fade(partialTick));
	}

	public boolean shouldCull() {
		return false;
	}

	/// Full-bright: a self-illuminated glint, not a lit object.
	@Override
	public int method_3068(float partialTick) {
		return FULL_BRIGHT;
	}

	protected class_3940.class_11941 method_74255() {
		return class_3940.class_11941.field_62641;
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
			return new RibbonMoteParticle(level, x, y, z, xd, yd, sprites);
		}
	}
}
