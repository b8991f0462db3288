/*
 * Builds one Forge config spec from four config classes that share a single builder.
 */
package com.galvomex.fantasy.config;

import com.galvomex.fantasy.mount.MountConfig;
import com.galvomex.fantasy.mount.item.WhistleConfig;
import com.galvomex.fantasy.mount.polarbear.PolarBearConfig;
import com.galvomex.fantasy.mount.unicorn.UnicornConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public class FantasyConfig {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final String PREFIX = "fantasy.config.";

    public static ForgeConfigSpec SPEC;

    /**
     * Each config must register on BUILDER before build() is called; SPEC stays null until this
     * runs.
     */
    public static void buildSpec() {
        WhistleConfig.CONFIG = new WhistleConfig(BUILDER);
        MountConfig.CONFIG = new MountConfig(BUILDER);
        UnicornConfig.CONFIG = new UnicornConfig(BUILDER);
        PolarBearConfig.CONFIG = new PolarBearConfig(BUILDER);
        SPEC = BUILDER.build();
    }
}
