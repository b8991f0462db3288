/*
 * Declares the "Whistle" config section: two on/off switches and two numbers that GoldenWhistle
 * reads through the static CONFIG.
 */
package com.galvomex.fantasy.mount.item;

import net.minecraftforge.common.ForgeConfigSpec;

public class WhistleConfig
{

    /**
     * Every whistle method and event handler dereferences this. It must be assigned an instance
     * before any of them run.
     */
    public static WhistleConfig CONFIG;

    public final ForgeConfigSpec.ConfigValue<Boolean> allowWhistle, immuneWhileFollowing;
    public final ForgeConfigSpec.ConfigValue<Double> soundVolume, maxDistance;

    public WhistleConfig(ForgeConfigSpec.Builder builder)
    {
        // Every value defined between this push and the pop at the end is stored under the
        // "Whistle" section.
        builder.push("Whistle");

        builder.comment("Global settings for Golden Whistle.");

        this.allowWhistle = builder
                .comment("Should horses obey the golden whistle commands.")
                .translation("fantasy.config.whistle.allowWhistle")
                .define("allowWhistle", true);

        this.immuneWhileFollowing = builder
                .comment("Horse immune while following you.")
                .translation("fantasy.config.whistle.immuneWhileFollowing")
                .define("immuneWhileFollowing", true);

        // Base for all whistle sounds, which are played at this value minus 0.4, minus 0.2 or plus
        // 1.
        this.soundVolume = builder
                .comment("The sound volume of the whistle commands (1.0F = 100%).")
                .translation("fantasy.config.whistle.soundVolume")
                .define("soundVolume", 1D);

        // Passed as a float to each new follow goal; changes affect only goals created afterwards.
        this.maxDistance = builder
                .comment("Max blocks away your horse can be for the whistle commands.")
                .translation("fantasy.config.whistle.maxDistance")
                .define("maxDistance", 2000D);

        builder.pop();
    }
}
