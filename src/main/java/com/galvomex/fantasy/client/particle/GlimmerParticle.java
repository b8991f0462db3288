/*
 * A short-lived tinted sprite particle, built by Factory (added on ParticleFactoryRegisterEvent)
 * with the color and optional brightness from its GlimmerParticleType. The constructor scales the
 * given speeds and picks a step limit of 4 to 10. Each func_189213_a step then fades green and
 * blue and slows the motion until field_70546_d reaches field_70547_e. func_189214_a returns the
 * fixed brightness if one was given; otherwise it raises the light with age.
 */
package com.galvomex.fantasy.client.particle;

import com.galvomex.fantasy.client.ClientLoader;
import com.galvomex.fantasy.core.draw.Color;
import com.galvomex.fantasy.particle.GlimmerParticleType;
import com.galvomex.fantasy.particle.Particles;

import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class GlimmerParticle extends SpriteTexturedParticle {

	/**
	 * Null means func_189214_a derives the value from the inherited one instead of returning a
	 * fixed value.
	 */
	private final Integer brightness;

	@SubscribeEvent
	public static void onRegisterParticle(ParticleFactoryRegisterEvent event) {
		ClientLoader.registerParticle(Particles.UNICORN_GLIMMER, Factory::new);
	}

	private GlimmerParticle(ClientWorld world, double x, double y, double z, double motionX, double motionY,
							  double motionZ, Color color, Integer brightness) {
		// Speeds passed to super are zero; the motion fields are then cut to a tenth and 0.4 of
		// the given speed is added, so a ySpeed of 0.5 contributes 0.2.
		super(world, x, y, z, 0.0D, 0.0D, 0.0D);

		this.field_187129_i *= 0.10000000149011612D;
		this.field_187130_j *= 0.10000000149011612D;
		this.field_187131_k *= 0.10000000149011612D;
		this.field_187129_i += motionX * 0.4D;
		this.field_187130_j += motionY * 0.4D;
		this.field_187131_k += motionZ * 0.4D;

		float f = (float)(Math.random() * 0.30000001192092896D + 0.6000000238418579D);
		this.field_70552_h = color.getRed();
		this.field_70553_i = color.getGreen();
		this.field_70551_j = color.getBlue();
		this.field_82339_as = color.getAlpha();
		this.field_70544_f *= 0.3F;

		this.brightness = brightness;

		// Math.random() lies in [0,1), which makes the divisor range from 0.6 to just under 1.4,
		// so the limit runs from 10 down to 4 (6/1.4 ≈ 4.29 truncates to 4); the max with 1 acts
		// as a floor.
		this.field_70547_e = Math.max((int)(6.0D / (Math.random() * 0.8D + 0.6D)), 1);
		this.field_190017_n = false;
		// Runs one step at once, so field_70546_d is already 1 and the particle has moved once
		// before first use.
		this.func_189213_a();
	}

	public float func_217561_b(float scaleFactor) {
		// The clamped ramp reaches 1 once the sum reaches field_70547_e/32; with a limit of 10 and
		// field_70546_d at 1, the product is already 3.2.
		return this.field_70544_f * MathHelper.func_76131_a(((float)this.field_70546_d + scaleFactor) / (float)this.field_70547_e * 32.0F, 0.0F, 1.0F);
	}

	public void func_189213_a() {
		this.field_187123_c = this.field_187126_f;
		this.field_187124_d = this.field_187127_g;
		this.field_187125_e = this.field_187128_h;

		// The post-increment compares the old count, so with a limit of 5, func_187112_i runs on
		// the step where the count was 5.
		if (this.field_70546_d++ >= this.field_70547_e) {
			this.func_187112_i();

		} else {
			this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);

			// Green keeps 0.96 and blue keeps 0.9 of its value per step, so the tint drifts toward
			// red; after 5 steps blue is about 0.59 of its start.
			this.field_70553_i = (float)((double)this.field_70553_i * 0.96D);
			this.field_70551_j = (float)((double)this.field_70551_j * 0.9D);
			this.field_187129_i *= 0.699999988079071D;
			this.field_187130_j *= 0.699999988079071D;
			this.field_187131_k *= 0.699999988079071D;
			this.field_187130_j -= 0.019999999552965164D;

			// When field_187132_l is set, x and z motion are cut again, to 0.49 of their value for
			// that step.
			if (this.field_187132_l) {
				this.field_187129_i *= 0.699999988079071D;
				this.field_187131_k *= 0.699999988079071D;
			}
		}
	}

	@Override
	public int func_189214_a(float partialTick) {
		if (brightness == null) {
			int brightness = super.func_189214_a(partialTick);
			float lifeTime = (float)this.field_70546_d / (float)this.field_70547_e;
			lifeTime *= lifeTime;
			lifeTime *= lifeTime;
			int darkBrightness = brightness & 255;
			int naturalBrightness = brightness >> 16 & 255;
			// The age fraction is raised to the fourth power, so at half the limit only 0.0625 ×
			// 240 = 15 is added to bits 16–23, capped at 240; the low byte is kept.
			naturalBrightness += (int)(lifeTime * 15.0F * 16.0F);
			if (naturalBrightness > 240) {
				naturalBrightness = 240;
			}
			return darkBrightness | naturalBrightness << 16;
		} else {
			return brightness;
		}
	}

	public IParticleRenderType func_217558_b() {
		return IParticleRenderType.field_217602_b;
	}

	@OnlyIn(Dist.CLIENT)
	public static class Factory implements IParticleFactory<GlimmerParticleType> {

		private final IAnimatedSprite spriteSet;

		public Factory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(GlimmerParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			GlimmerParticle particle = new GlimmerParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, typeIn.getColor(), typeIn.getBrightness());
			particle.func_217568_a(spriteSet);
			return particle;
		}

	}
}
