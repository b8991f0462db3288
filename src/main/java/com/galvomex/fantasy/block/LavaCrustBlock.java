package com.galvomex.fantasy.block;

import net.minecraft.class_1927;
import net.minecraft.class_1936;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * A brief crust block: it turns back into its underlying block on its scheduled tick, and also when it is
 * broken or blown up and leaves air behind.
 */
public class LavaCrustBlock extends class_2248 {

    public LavaCrustBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        // This runs only from a scheduled tick, so the crust lasts exactly as long as the delay it
        // was scheduled with.
        level.method_8501(pos, class_2246.field_10164.method_9564());
    }

    @Override
    public void method_9585(class_1936 level, class_2338 pos, class_2680 state) {
        super.method_9585(level, pos, state);
        // The super call runs first. meltBack then acts only if the spot is air, so a block placed
        // there in the meantime is kept.
        meltBack(level, pos);
    }

    @Override
    public void method_9586(class_3218 level, class_2338 pos, class_1927 explosion) {
        super.method_9586(level, pos, explosion);
        meltBack(level, pos);
    }

    /** Restores the underlying block where the crust left air, on the server only. */
    private static void meltBack(class_1936 level, class_2338 pos) {
        // Client worlds are skipped, and only air is filled, so nothing already occupying the spot
        // is overwritten.
        if (!level.method_8608() && level.method_8320(pos).method_26215()) {
            // Flag 3 notifies both neighbours and clients of the restored block.
            level.method_8652(pos, class_2246.field_10164.method_9564(), 3);
        }
    }
}
