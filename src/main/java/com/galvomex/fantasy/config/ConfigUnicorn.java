/*
 * Defines the "Unicorn" section of a Forge config spec. The constructor pushes the category, then
 * defines each setting with a comment, a translation key and a default, then pops back out. Each
 * resulting ConfigValue handle is kept in a final field for reading later. CONFIG is a static slot
 * for one shared instance.
 */
package com.galvomex.fantasy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ConfigUnicorn
{
    /**
     * Static holder for a shared instance; it starts null until something assigns it.
     */
    public static ConfigUnicorn CONFIG;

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

    public ConfigUnicorn(ForgeConfigSpec.Builder builder)
    {
        // Every define until the matching pop is nested under the "Unicorn" category.
        builder.push("Unicorn");
        builder.comment("Global settings for Unicorns.");
        allowBreeding = builder.comment("Should unicorns be breed-able.").translation("fantasy.config.unicorn.allowBreeding").define("allowBreeding", true);
        allowGlow = builder.comment("Should unicorns glow with a golden stew.").translation("fantasy.config.unicorn.allowGlow").define("allowGlow", true);
        allowTwoSeater = builder.comment("Should unicorns allow for two seater riding.").translation("fantasy.config.unicorn.allowTwoSeater").define("allowTwoSeater", true);
        allowFrostWalk = builder.comment("Should unicorns have frost walking on water.").translation("fantasy.config.unicorn.allowFrostWalk").define("allowFrostWalk", true);

        // Defined before allowWildSpawns, so it comes first in the section even though the field
        // is declared later.
        spawnWeight = builder.comment("Unicorn spawn weight.").translation("fantasy.config.unicorn.spawnWeight").define("spawnWeight", 1);
        allowWildSpawns = builder.comment("Allow Unicorn's to spawn in the wild.").translation("fantasy.config.unicorn.allowWildSpawns").define("allowWildSpawns", true);
        // These defines have no range validator, so any integer is accepted, including a minimum
        // above the maximum.
        spawnMinCount = builder.comment("Unicorn spawn minimum count.").translation("fantasy.config.unicorn.spawnMinCount").define("spawnMinCount", 0);
        spawnMaxCount = builder.comment("Unicorn spawn maximum count.").translation("fantasy.config.unicorn.spawnMaxCount").define("spawnMaxCount", 1);

        glowingVisionRange = builder.comment("Unicorn glow range for glowing vision (in blocks).").translation("fantasy.config.unicorn.glowingVisionRange").define("glowingVisionRange", 500);
        // The Double default fixes this value's type.
        brightness = builder.comment("Unicorn passive brightness.").translation("fantasy.config.unicorn.brightness").define("brightness", 1.0D);
        // Closes the category opened by push so that later definitions on the same builder are not
        // nested under "Unicorn".
        builder.pop();
    }
}
