/*
 * Defines the "Whistle" section of a Forge config spec, covering whether horses obey the whistle,
 * immunity while following, sound volume and maximum range. Each setting gets a comment, a
 * translation key and a default, and its ConfigValue handle is kept in a final field.
 */
package com.galvomex.fantasy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ConfigWhistle
{
    /**
     * Static slot for a shared instance; null until assigned.
     */
    public static ConfigWhistle CONFIG;

    public final ForgeConfigSpec.ConfigValue<Boolean> allowWhistle;
    public final ForgeConfigSpec.ConfigValue<Boolean> immuneWhileFollowing;
    public final ForgeConfigSpec.ConfigValue<Double> soundVolume;
    public final ForgeConfigSpec.ConfigValue<Double> maxDistance;

    public ConfigWhistle(ForgeConfigSpec.Builder builder)
    {
        builder.push("Whistle");
        builder.comment("Global settings for Golden Whistle.");
        allowWhistle = builder.comment("Should horses obey the golden whistle commands.").translation("fantasy.config.whistle.allowWhistle").define("allowWhistle", true);
        immuneWhileFollowing = builder.comment("Horse immune while following you.").translation("fantasy.config.whistle.immuneWhileFollowing").define("immuneWhileFollowing", true);
        // Stored as a Double. 1.0 means full volume, so 0.5 would be half volume.
        soundVolume = builder.comment("The sound volume of the whistle commands (1.0F = 100%).").translation("fantasy.config.whistle.soundVolume").define("soundVolume", 1.0D);
        maxDistance = builder.comment("Max blocks away your horse can be for the whistle commands.").translation("fantasy.config.whistle.maxDistance").define("maxDistance", 2000.0D);
        // Must pair with the push above, or later settings would land inside "Whistle".
        builder.pop();
    }
}
