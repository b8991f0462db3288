package com.galvomex.fantasy.particle;

import com.galvomex.fantasy.core.draw.Color;
import com.galvomex.fantasy.mount.unicorn.particle.UnicornParticleType;

/**
 * Particle used for Unicorn Rain. It carries a low and a high color bound
 * in addition to the Unicorn particle settings.
 */
public class RainParticleType extends UnicornParticleType
{

	/**
	 * Lower and upper colour bounds; Particles uses 0.03 and 0.3 for every rain entry.
	 */
	private float colorLow;
	private float colorHigh;

	public RainParticleType(boolean alwaysShow, Color color, float colorLow, float colorHigh)
	{
		super(alwaysShow, color);
		this.colorLow = colorLow;
		this.colorHigh = colorHigh;
	}

	public float getColorLow()
	{
		return colorLow;
	}

	public void setColorLow(float colorLow)
	{
		this.colorLow = colorLow;
	}

	public float getColorHigh()
	{
		return colorHigh;
	}

	public void setColorHigh(float colorHigh)
	{
		this.colorHigh = colorHigh;
	}
}
