package com.galvomex.fantasy.block;

import com.galvomex.fantasy.lure.LureContents;
import com.galvomex.fantasy.registry.ModBlockEntities;
import com.galvomex.fantasy.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_10225;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2758;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_5819;

/**
 * A scent lure: a small block whose block entity holds the lure's contents and ticks on the server.
 *
 * <p>Crafted lures carry their contents on the item stack, copied onto the placed block by
 * {@link #method_9567}. Catalyst lures show an extra particle.</p>
 */
public class ScentLureBlock extends class_2237 {

    /** Visual fill level, from 1 to 3. */
    public static final class_2758 FULLNESS = class_2758.method_11867("fullness", 1, 3);

    /** Whether the lure's contents include a catalyst — set from the item on placement. */
    public static final class_2746 CATALYST = class_2746.method_11825("catalyst");

    /** Outline of the lure. */
    private static final class_265 SHAPE = class_2248.method_9541(3, 0, 3, 13, 5, 13);

    /**
     * Maps bites against the total to a fullness of 1 to 3; a non-positive total or a count at or past
     * the total reads as 3.
     */
    public static int fullness(int bitten, int maxBites) {
        // A non-positive total also avoids dividing by zero.
        if (maxBites <= 0 || bitten >= maxBites) return 3;
        // With maxBites 4: bitten 1 gives ceil(0.75) = 1, 2 gives ceil(1.5) = 2, 3 gives
        // ceil(2.25) = 3. A bitten of 0 or below clamps to 1.
        return Math.max(1, Math.min(3, (int) Math.ceil(3.0 * bitten / maxBites)));
    }

    private static final MapCodec<ScentLureBlock> CODEC = method_54094(ScentLureBlock::new);

    public ScentLureBlock(class_4970.class_2251 properties) {
        super(properties);
        // A fresh lure reads as full and without a catalyst until placement or a fill changes it.
        method_9590(field_10647.method_11664().method_11657(FULLNESS, 3).method_11657(CATALYST, false));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Both properties must be registered here, or the default state set in the constructor
        // could not carry them.
        builder.method_11667(FULLNESS, CATALYST);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The catalyst flag rides in on the item's stack.
        var catalyst = LureContents.read(context.method_8041())
                .map(LureContents::catalyst).orElse(false);
        // A stack without contents places a lure with no catalyst; fullness keeps its default of
        // 3.
        return method_9564().method_11657(CATALYST, catalyst);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // Survival depends only on the block below, checked against its upward face.
        return class_2248.method_20044(level, pos.method_10074(), class_2350.field_11036);
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_4538 level, class_10225 ticks, class_2338 pos,
            class_2350 direction, class_2338 neighbourPos, class_2680 neighbour, class_5819 random) {
        // Losing support below turns the lure into air through this update; no item is dropped
        // along this path.
        return direction == class_2350.field_11033 && !state.method_26184(level, pos)
                ? class_2246.field_10124.method_9564() : state;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new ScentLureBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Only the server gets a ticker; clients return null, so the block entity never ticks
        // there.
        return level.method_8608() ? null : method_31618(type, ModBlockEntities.SCENT_LURE.get(),
                (tickLevel, tickPos, tickState, bowl) -> ScentLureBlockEntity.serverTick(tickLevel, tickPos,
                        tickState, bowl));
    }

    /** A crafted lure's contents are copied into the placed block entity. */
    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // If the stack holds no contents, the block entity keeps what it was created with.
        if (!level.method_8608() && level.method_8321(pos) instanceof ScentLureBlockEntity bowl) {
            LureContents.read(stack).ifPresent(bowl::fill);
        }
    }

    /** An untouched lure broken by a player outside creative drops as an item carrying its contents. */
    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // Creative players, bitten lures and lures without contents drop nothing here; the super
        // call still runs afterward.
        if (!level.method_8608() && !player.method_68878()
                && level.method_8321(pos) instanceof ScentLureBlockEntity bowl && bowl.untouched()) {
            bowl.contents().ifPresent(contents -> {
                class_1799 stack = new class_1799(ModItems.SCENT_LURE.get());
                contents.write(stack);
                class_2248.method_9577(level, pos, stack);
            });
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
        // Ambient particles above the lure, plus one more kind for catalyst lures.
        double cx = pos.method_10263() + 0.5;
        double cy = pos.method_10264() + 0.3;
        double cz = pos.method_10260() + 0.5;
        // Per display tick: 1 in 3 for the first particle, 1 in 8 for the second, 1 in 10 for the
        // catalyst one. Horizontal offsets stay within 0.2 or 0.15 of the centre.
        if (random.method_43048(3) == 0) {
            level.method_8406(class_2398.field_23956, cx + (random.method_43058() - 0.5) * 0.4, cy,
                    cz + (random.method_43058() - 0.5) * 0.4, 0, 0.03, 0);
        }
        if (random.method_43048(8) == 0) {
            level.method_8406(class_2398.field_28803, cx + (random.method_43058() - 0.5) * 0.3,
                    cy + 0.1, cz + (random.method_43058() - 0.5) * 0.3, 0, 0.02, 0);
        }
        if (state.method_11654(CATALYST) && random.method_43048(10) == 0) {
            level.method_8406(class_2398.field_38002, cx + (random.method_43058() - 0.5) * 0.3,
                    cy + 0.15, cz + (random.method_43058() - 0.5) * 0.3, 0, 0.02, 0);
        }
    }
}
