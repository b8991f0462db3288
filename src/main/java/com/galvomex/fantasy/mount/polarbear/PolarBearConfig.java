/*
 * Declares the polar bear settings in a "PolarBear" section of a Forge config. The constructor
 * defines each entry on the builder it receives and keeps the returned handles, which are read at
 * runtime and return the current stored value.
 */
package com.galvomex.fantasy.mount.polarbear;

import net.minecraftforge.common.ForgeConfigSpec;

public class PolarBearConfig {

    /**
     * Null until something assigns it, so it must be set before any code reads settings through
     * it.
     */
    public static PolarBearConfig CONFIG;

    public final ForgeConfigSpec.ConfigValue<Boolean> allowTwoSeater;
    public final ForgeConfigSpec.ConfigValue<Boolean> allowWildSpawns;
    public final ForgeConfigSpec.ConfigValue<Integer> spawnWeight;
    public final ForgeConfigSpec.ConfigValue<Integer> spawnMinCount;
    public final ForgeConfigSpec.ConfigValue<Integer> spawnMaxCount;

    public PolarBearConfig(ForgeConfigSpec.Builder builder) {
        // PolarBear.
        {
            // The push and the pop at the end wrap these entries in one section; dropping the pop
            // would put every later entry on the same builder inside "PolarBear".
            builder.push("PolarBear");
            builder.comment("Global settings for Polar Bears.");
            // Defaults to true, so polar bears accept two riders unless the config turns this off.
            allowTwoSeater = builder
                    .comment("Should Polar Bear's allow for two seater riding.")
                    .translation("fantasy.config.polar_bear.allowTwoSeater")
                    .define("allowTwoSeater", true);
            // Defined without a range, so any integer the file holds is accepted.
            spawnWeight = builder
                    .comment("Polar Bear spawn weight.")
                    .translation("fantasy.config.polar_bear.spawnWeight")
                    .define("spawnWeight", 1);
            allowWildSpawns = builder
                    .comment("Allow Polar Bears to spawn in the wild.")
                    .translation("fantasy.config.polar_bear.allowWildSpawns")
                    .define("allowWildSpawns", true);
            // The defaults give groups of one or two bears; neither bound is checked against the
            // other.
            spawnMinCount = builder
                    .comment("Polar Bear spawn minimum count.")
                    .translation("fantasy.config.polar_bear.spawnMinCount")
                    .define("spawnMinCount", 1);
            spawnMaxCount = builder
                    .comment("Polar Bear spawn maximum count.")
                    .translation("fantasy.config.polar_bear.spawnMaxCount")
                    .define("spawnMaxCount", 2);
            builder.pop();
        }
    }

}
