/*
 * Declares the mount settings in a "Mount" section of a ForgeConfigSpec builder. The push and pop
 * calls must stay paired, so that later entries fall outside this section.
 */
package com.galvomex.fantasy.mount;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Config for mounts mods
 */
public class MountConfig {

    /**
     * Not assigned in this class.
     */
    public static MountConfig CONFIG;

    //Mount Config Fields
    public final ForgeConfigSpec.ConfigValue<Boolean> allow360WhilePassenger;

    public MountConfig(ForgeConfigSpec.Builder builder) {
        builder.push("Mount");
        builder.comment("Global settings for Mounts.");

        // The setting defaults to true and is read through the returned ConfigValue.
        allow360WhilePassenger = builder.comment("Can passengers on two seater mounts turn their camera 360 degrees while riding.")
                .translation("fantasy.config.mount.allow360WhilePassenger")
                .define("allow360WhilePassenger", true);

        builder.pop();
    }

}
