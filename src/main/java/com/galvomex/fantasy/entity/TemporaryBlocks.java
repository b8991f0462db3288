package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.registry.ModBlocks;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2360;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3726;
import net.minecraft.class_4770;

/**
 * Places and renews the short-lived blocks that entities create, and lights fires, within the
 * griefing, block-damage and build-permission rules.
 */
public final class TemporaryBlocks {

    private static final double SEAL_DEPTH = 2.0;

    private TemporaryBlocks() {}

    /** The block placed for each kind. */
    static class_2248 block(EffectSink.TemporaryBlock kind) {
        return switch (kind) {
            case FROSTED_ICE -> class_2246.field_10110;
            case MAGMA_CRUST -> ModBlocks.LAVA_CRUST.get();
            case SKY_BRIDGE -> ModBlocks.SKY_BRIDGE.get();
            case WISP_LIGHT -> ModBlocks.WISP_LIGHT.get();
            case CRYSTAL_WALL -> ModBlocks.CRYSTAL_WALL.get();
            case RIME_WALL -> ModBlocks.RIME_WALL.get();
        };
    }

    /**
     * Places {@code kind} at {@code pos} to expire after {@code ticks}, or renews it when the block is
     * already there.
     */
    static boolean place(class_1297 placer, class_3218 level,
                         class_2338 pos, EffectSink.TemporaryBlock kind, int ticks) {
        // When the config disallows it under the current mob-griefing rule, even renewals of
        // existing blocks are refused.
        if (!FantasyConfigs.temporaryBlocks().allows(WorldActions.mobGriefing(level))) return false;
        class_2248 block = block(kind);
        class_2680 current = level.method_8320(pos);
        // Only a block of the same kind is renewed. Renewal skips the permission and seal-in
        // checks.
        if (current.method_27852(block)) {
            renew(level, pos, current, block, ticks);
            return true;
        }
        // A new block needs change permission and must not seal over anyone the placer may not
        // harm.
        if (!mayChange(placer, level, pos) || sealsIn(placer, level, pos, kind)) return false;
        class_2680 state = block.method_9564();
        // The level's placement check for this state at pos must pass, or nothing is placed.
        if (!level.method_8628(state, pos, class_3726.method_16194())) return false;
        level.method_8501(pos, state);
        // The expiry tick is scheduled at least 1 tick ahead, so a tick count of 0 or less still
        // expires on the next tick.
        level.method_64310(pos, block, Math.max(1, ticks));
        return true;
    }

    /**
     * Whether frosted ice or magma crust here would seal over an entity, within {@link #SEAL_DEPTH}
     * below, that is not on the placer's own ride and that the placer may not harm.
     */
    private static boolean sealsIn(class_1297 placer, class_3218 level,
                                   class_2338 pos, EffectSink.TemporaryBlock kind) {
        // Only frosted ice and magma crust can seal anyone in; other kinds skip this check.
        if (kind != EffectSink.TemporaryBlock.FROSTED_ICE && kind != EffectSink.TemporaryBlock.MAGMA_CRUST) return false;
        // The block's box extended 2 down: for pos y 64 it covers y 62 to 65.
        class_238 below = new class_238(pos).method_1012(0, -SEAL_DEPTH, 0);
        class_1297 ridden = placer.method_5668();
        // Entities on the placer's own root vehicle, the placer included, never block. Any other
        // entity the placer may not harm does.
        return !level.method_8390(class_1297.class, below,
                entity -> entity.method_5668() != ridden
                        && !PlayerHarm.mayHarm(placer, entity, FantasyConfigs.RULES.allowPvp())).isEmpty();
    }

    private static void renew(class_3218 level, class_2338 pos,
                              class_2680 current,
                              class_2248 block, int ticks) {
        // Frosted ice has an age value. Setting it back to 0 with flag 2 updates clients without
        // neighbour updates.
        if (current.method_28498(class_2360.field_11097)) {
            if (current.method_11654(class_2360.field_11097) > 0) {
                level.method_8652(pos, current.method_11657(class_2360.field_11097, 0), 2);
            }
            // Frosted ice: reset its age, and schedule a tick only when none is pending.
            if (!level.method_14196().method_8674(pos, block)) {
                level.method_64310(pos, block, Math.max(1, ticks));
            }
        } else {
            // Other blocks: replace any pending tick with a fresh one.
            level.method_14196().method_39380(new class_3341(pos));
            // The tick was just cleared, so the block lasts the full new count from now.
            level.method_64310(pos, block, Math.max(1, ticks));
        }
    }

    /** Lights a fire at {@code pos} when block damage and mob griefing are allowed and the placer may change it. */
    public static boolean ignite(class_1297 placer, class_3218 level,
                                 class_2338 pos) {
        // Fire checks the block-damage and mob-griefing rules directly, not the temporary-block
        // config.
        if (!FantasyConfigs.RULES.allowBlockDamage() || !WorldActions.mobGriefing(level)) return false;
        // Fire must pass the fire block's own placement check at pos.
        if (!class_4770.method_30032(level, pos, class_2350.field_11043)) return false;
        if (!mayChange(placer, level, pos)) return false;
        // The fire state is chosen by the fire block for this position.
        level.method_8501(pos, class_4770.method_24416(level, pos));
        return true;
    }

    public static boolean mayChange(class_1297 placer, class_3218 level, class_2338 pos) {
        // Players must be allowed to build and to modify pos. Every placer also needs the
        // platform's check.
        if (placer instanceof class_1657 player
                && (!player.method_7294() || !level.method_8505(player, pos))) {
            return false;
        }
        return Services.PLATFORM.mayPlaceBlock(placer, level, pos);
    }
}
