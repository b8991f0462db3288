/*
 * Declares the unicorn settings in a Forge config spec. The constructor pushes a Unicorn section
 * on the builder and defines eleven values, each with a comment, a translation key and a default,
 * then pops the section. The final fields keep the ConfigValue handles that other code reads.
 * CONFIG is a static slot for one instance.
 */
package com.galvomex.fantasy.mount.unicorn;

import net.minecraftforge.common.ForgeConfigSpec;

public class UnicornConfig {
	
	public static UnicornConfig CONFIG;
	
	public final ForgeConfigSpec.ConfigValue<Boolean> allowBreeding;
	public final ForgeConfigSpec.ConfigValue<Boolean> allowGlow;
	public final ForgeConfigSpec.ConfigValue<Boolean> allowTwoSeater;
	public final ForgeConfigSpec.ConfigValue<Boolean> allowFrostWalk;
	
	public final ForgeConfigSpec.ConfigValue<Boolean> allowWildSpawns;
	public final ForgeConfigSpec.ConfigValue<Integer> spawnWeight;
	public final ForgeConfigSpec.ConfigValue<Integer> spawnMinCount;
	public final ForgeConfigSpec.ConfigValue<Integer> spawnMaxCount;
	
	public final ForgeConfigSpec.ConfigValue<Integer> glowingVisionRange;
	public final ForgeConfigSpec.ConfigValue<Double> brightness;
	public final ForgeConfigSpec.ConfigValue<Double> customSpawnChance;
	
	public UnicornConfig(ForgeConfigSpec.Builder builder) {
		// Every define up to pop() below is nested under the Unicorn section, so a key such as
		// allowBreeding sits at Unicorn.allowBreeding.
		builder.push("Unicorn");
		builder.comment("Global settings for Unicorns.");		
		
		allowBreeding = builder.comment("Should unicorns be breed-able.").translation("fantasy.config.unicorn.allowBreeding").define("allowBreeding", true);
		allowGlow = builder.comment("Should unicorns glow with a golden stew.").translation("fantasy.config.unicorn.allowGlow").define("allowGlow", true);	
		allowTwoSeater = builder.comment("Should unicorns allow for two seater riding.").translation("fantasy.config.unicorn.allowTwoSeater").define("allowTwoSeater", true);
		allowFrostWalk = builder.comment("Should unicorns have frost walking on water.").translation("fantasy.config.unicorn.allowFrostWalk").define("allowFrostWalk", true);
		
		// spawnWeight, spawnMinCount and spawnMaxCount use plain define, so the builder enforces
		// no range on them. Their defaults are 1, 0 and 1.
		spawnWeight = builder.comment("Unicorn spawn weight.").translation("fantasy.config.unicorn.spawnWeight").define("spawnWeight", 1);
		allowWildSpawns = builder.comment("Allow Unicorn's to spawn in the wild.").translation("fantasy.config.unicorn.allowWildSpawns").define("allowWildSpawns", true);
		spawnMinCount = builder.comment("Unicorn spawn minimum count.").translation("fantasy.config.unicorn.spawnMinCount").define("spawnMinCount", 0);
		spawnMaxCount = builder.comment("Unicorn spawn maximum count.").translation("fantasy.config.unicorn.spawnMaxCount").define("spawnMaxCount", 1);
		
		glowingVisionRange = builder.comment("Unicorn glow range for glowing vision (in blocks).").translation("fantasy.config.unicorn.glowingVisionRange").define("glowingVisionRange", 500);
		brightness = builder.comment("Unicorn passive brightness.").translation("fantasy.config.unicorn.brightness").define("brightness", 1.0d);
		// Stored as a fraction, not a percent: the default 0.2 reads as 20%, and 1.0 would read as
		// 100%.
		customSpawnChance = builder.comment("Unicorn custom spawn chance, lower this percentage to make rarer, i.e. 0.2 = 20% chance to spawn after succeeding spawn weight.").translation("fantasy.config.unicorn.customSpawnChance").define("customSpawnChance", 0.2d);
			
		// Closes the Unicorn section. Without it, whatever this builder defines next would also be
		// nested inside Unicorn.
		builder.pop();
	}
}
