package com.galvomex.fantasy.particle;

import com.galvomex.fantasy.core.draw.Color;
import com.galvomex.fantasy.mount.unicorn.particle.UnicornParticleType;

import javax.annotation.Nullable;

/**
 * Particle type for the unicorn glimmer. It behaves like a Unicorn particle,
 * with an optional brightness.
 */
public class GlimmerParticleType extends UnicornParticleType
{

	/**
	 * Stays null unless given by the three-argument constructor or the setter.
	 */
	private Integer brightness;

	public GlimmerParticleType(boolean alwaysShow)
	{
		super(alwaysShow);
	}

	public GlimmerParticleType(boolean alwaysShow, Color color)
	{
		super(alwaysShow, color);
	}

	public GlimmerParticleType(boolean alwaysShow, Color color, Integer brightness)
	{
		super(alwaysShow, color);
		this.brightness = brightness;
	}

	/**
	 * Null when no brightness was set.
	 */
	@Nullable
	public Integer getBrightness()
	{
		return brightness;
	}

	public void setBrightness(Integer brightness)
	{
		this.brightness = brightness;
	}
}
