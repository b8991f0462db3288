/*
 * A tinted sprite particle that follows a fixed path ending at its spawn point, instead of moving
 * by its motion fields. The spawn coordinates are stored in the targetPos fields and the given
 * speeds act as an offset from them. Each func_189213_a step recomputes the position from the age
 * fraction t. Its Factory passes the color and the offset bounds from RainParticleType; the size
 * grows and the light rises with age.
 */
package com.galvomex.fantasy.client.particle;

import com.galvomex.fantasy.client.ClientLoader;
import com.galvomex.fantasy.core.draw.Color;
import com.galvomex.fantasy.core.util.RandomUtil;
import com.galvomex.fantasy.particle.Particles;
import com.galvomex.fantasy.particle.RainParticleType;

import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class RainParticle extends SpriteTexturedParticle {

	private final double targetPosX, targetPosY, targetPosZ;

	@SubscribeEvent
	public static void onRegisterParticle(ParticleFactoryRegisterEvent event) {
		ClientLoader.registerParticle(Particles.UNICORN_RAIN, Factory::new);
	}

	protected RainParticle(ClientWorld world, double x, double y, double z, double motionX, double motionY, double motionZ,
							 Color color, float colorLow, float colorHigh) {
		// Speeds are stored unscaled; func_189213_a here does not add them each step but
		// multiplies them by a path factor.
		super(world, x, y, z);
		field_187129_i = motionX;
		field_187130_j = motionY;
		field_187131_k = motionZ;

		field_187126_f = x;
		field_187127_g = y;
		field_187128_h = z;

		targetPosX = field_187126_f;
		targetPosY = field_187127_g;
		targetPosZ = field_187128_h;

		// nextFloat() lies in [0,1), so this gives 0.1 × 0.35 up to just under 0.1 × 0.55, that is
		// 0.035 to 0.055.
		field_70544_f = 0.1f * (field_187136_p.nextFloat() * 0.2f + 0.35f);

		// One offset is added to all three channels, so it shifts them together without changing
		// their differences; an offset of 0.1 on a red of 0.5 gives 0.6.
		float offset = RandomUtil.randFloat(field_187136_p, colorLow, colorHigh);
		field_70552_h = offset + color.getRed();
		field_70553_i = offset + color.getGreen();
		field_70551_j = offset + color.getBlue();
		field_82339_as = color.getAlpha();

		// Math.random() × 10 truncates to 0 through 9, so the limit is 40 to 49.
		field_70547_e = (int)(Math.random() * 10.0D) + 40;
	}

	public IParticleRenderType func_217558_b() {
		return IParticleRenderType.field_217602_b;
	}

	@Override
	public void func_187110_a(double x, double y, double z) {
		func_187108_a(func_187116_l().func_72317_d(x, y, z));
		func_187118_j();
	}

	public float func_217561_b(float scaleFactor) {
		// Size follows 1 − (1 − t)², easing out: t = 0.5 gives 0.75 of field_70544_f, and t = 0
		// gives nothing.
		float lifeTime = ((float)this.field_70546_d + scaleFactor) / this.field_70547_e;
		lifeTime = 1.0f - lifeTime;
		lifeTime *= lifeTime;
		lifeTime = 1.0F - lifeTime;
		return this.field_70544_f * lifeTime;
	}

	@Override
	public int func_189214_a(float partialTick) {
		int brightness = super.func_189214_a(partialTick);
		float lifeTime = (float)this.field_70546_d / (float)this.field_70547_e;
		lifeTime *= lifeTime;
		lifeTime *= lifeTime;
		int darkBrightness = brightness & 255;
		int naturalBrightness = brightness >> 16 & 255;
		// The same age-based light as in GlimmerParticle: at t = 0.8, 0.8⁴ × 240 ≈ 98 is added to
		// bits 16–23, capped at 240.
		naturalBrightness += (int)(lifeTime * 15.0F * 16.0F);
		if (naturalBrightness > 240) {
			naturalBrightness = 240;
		}
		return darkBrightness | naturalBrightness << 16;
	}

	public void func_189213_a() {
		this.field_187123_c = this.field_187126_f;
		this.field_187124_d = this.field_187127_g;
		this.field_187125_e = this.field_187128_h;

		if (this.field_70546_d++ >= this.field_70547_e) {
			this.func_187112_i();

		} else {
			float f3 = (float)this.field_70546_d / (float)this.field_70547_e;
			float f4 = -f3 + f3 * f3 * 2.0F;

			// f5 = 1 + t − 2t² scales the speed offset: it is 1 at t = 0, 1.125 at t = 0.25, 0.625
			// at t = 0.75 and 0 at t = 1, so the particle swings out slightly and then closes on
			// the target, while the added (1 − t) lowers y from 1 above the target to 0.
			float f5 = 1.0F - f4;
			this.field_187126_f = this.targetPosX + this.field_187129_i * f5;
			this.field_187127_g = this.targetPosY + this.field_187130_j * f5 + (1.0F - f3);
			this.field_187128_h = this.targetPosZ + this.field_187131_k * f5;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class Factory implements IParticleFactory<RainParticleType> {

		private final IAnimatedSprite spriteSet;

		public Factory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(RainParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			RainParticle particle = new RainParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, typeIn.getColor(), typeIn.getColorLow(), typeIn.getColorHigh());
			particle.func_217568_a(spriteSet);
			return particle;
		}

	}
}
