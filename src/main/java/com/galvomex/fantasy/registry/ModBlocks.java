/*
 * Registers the mod's blocks through Services.PLATFORM, one static RegistryEntry per block, each
 * built from a block constructor and a lambda that chains settings onto the properties object the
 * platform passes in. Registration happens during class initialization, which the empty
 * bootstrap() is there to trigger.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.block.BlossomBerryBushBlock;
import com.galvomex.fantasy.block.FadingWallBlock;
import com.galvomex.fantasy.block.LavaCrustBlock;
import com.galvomex.fantasy.block.ScentLureBlock;
import com.galvomex.fantasy.block.SkyBridgeBlock;
import com.galvomex.fantasy.block.WispLightBlock;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_3619;
import net.minecraft.class_3620;

/** Mod blocks. */
public final class ModBlocks {
    private ModBlocks() {}

    /**
     * Shared piston setting passed to method_50012 by every block here except WISP_LIGHT, so
     * changing it changes all of them at once.
     */
    private static final class_3619 BROKEN_BY_PISTONS = class_3619.field_15971;

    /**
     * method_9631 gets a lambda that ignores the block state, so every state of this block gets
     * the same constant, 3; the other blocks follow the same pattern with their own constants.
     */
    public static final RegistryEntry<class_2248, LavaCrustBlock> LAVA_CRUST = Services.PLATFORM.registerBlock(
            "lava_crust", LavaCrustBlock::new,
            p -> p.method_31710(class_3620.field_16012).method_9632(0.5F)
                    .method_9631(state -> 3).method_9626(class_2498.field_22143)
                    .method_50012(BROKEN_BY_PISTONS).method_42327());

    public static final RegistryEntry<class_2248, SkyBridgeBlock> SKY_BRIDGE = Services.PLATFORM.registerBlock(
            "sky_bridge", SkyBridgeBlock::new,
            p -> p.method_31710(class_3620.field_16024).method_9632(0.3F)
                    .method_9631(state -> 10).method_9626(class_2498.field_27197)
                    .method_50012(BROKEN_BY_PISTONS).method_42327());

    /**
     * CRYSTAL_WALL and RIME_WALL share FadingWallBlock and differ only in the settings chained
     * onto their properties.
     */
    public static final RegistryEntry<class_2248, FadingWallBlock> CRYSTAL_WALL = Services.PLATFORM.registerBlock(
            "crystal_wall", FadingWallBlock::new,
            p -> p.method_31710(class_3620.field_16014).method_9632(1.5F)
                    .method_9631(state -> 5).method_9626(class_2498.field_27197)
                    .method_50012(BROKEN_BY_PISTONS).method_42327());

    /**
     * Unlike CRYSTAL_WALL, sets method_9628 and passes no method_9631 lambda.
     */
    public static final RegistryEntry<class_2248, FadingWallBlock> RIME_WALL = Services.PLATFORM.registerBlock(
            "rime_wall", FadingWallBlock::new,
            p -> p.method_31710(class_3620.field_16016).method_9632(1.2F).method_9628(0.98F)
                    .method_9626(class_2498.field_11537).method_50012(BROKEN_BY_PISTONS).method_42327());

    /** Unbreakable light block. */
    public static final RegistryEntry<class_2248, WispLightBlock> WISP_LIGHT = Services.PLATFORM.registerBlock(
            "wisp_light", WispLightBlock::new,
            p -> p.method_31710(class_3620.field_16008).method_51371().method_22488()
                    .method_9629(-1.0F, 3600000.8F).method_9631(state -> 12).method_42327());

    /**
     * The only block whose chain sets no method_9632 value and does not end with method_42327.
     */
    public static final RegistryEntry<class_2248, BlossomBerryBushBlock> BLOSSOM_BERRY_BUSH = Services.PLATFORM.registerBlock(
            "blossom_berry_bush", BlossomBerryBushBlock::new,
            p -> p.method_9634().method_31710(class_3620.field_16030).method_9640()
                    .method_9626(class_2498.field_17579).method_50012(BROKEN_BY_PISTONS));

    /**
     * ModBlockEntities.SCENT_LURE reads this entry while registering its block entity type, so
     * initializing that class initializes this one first.
     */
    public static final RegistryEntry<class_2248, ScentLureBlock> SCENT_LURE = Services.PLATFORM.registerBlock(
            "scent_lure", ScentLureBlock::new,
            p -> p.method_31710(class_3620.field_15981).method_9632(0.3F)
                    .method_9626(class_2498.field_42771).method_22488()
                    .method_9631(state -> 2).method_50012(BROKEN_BY_PISTONS)
                    .method_42327());

    /**
     * Has no body; calling it still forces class initialization, which runs every registration
     * above in declaration order.
     */
    public static void bootstrap() {}
}
