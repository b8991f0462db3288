/*
 * Defines a berry bush block that grows like the sweet berry bush it extends but does nothing to
 * entities moving through it. Using a ripe bush drops Blossom Berries and resets its age to 1, and
 * pick-block gives the berries item.
 */
package com.galvomex.fantasy.block;

import com.galvomex.fantasy.registry.ModItems;

import net.minecraft.class_10774;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3830;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5712;

/**
 * A berry bush that yields Blossom Berries and, unlike the sweet berry bush, leaves whatever walks
 * through it alone.
 */
public class BlossomBerryBushBlock extends class_3830 {

    public BlossomBerryBushBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state, boolean includeData) {
        return new class_1799(ModItems.BLOSSOM_BERRIES.get());
    }

    @Override
    protected void method_9548(class_2680 state, class_1937 level, class_2338 pos, class_1297 entity,
            class_10774 applier, boolean firstMove) {
        // Intentionally empty: no slowing, no damage.
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
            class_1657 player, class_3965 hit) {
        return pick(state, level, pos, player);
    }

    /** Picks a ripe bush with empty hands, dropping berries and resetting it to age 1. */
    private class_1269 pick(class_2680 state, class_1937 level, class_2338 pos, class_1657 player) {
        int age = state.method_11654(field_17000);
        // Ages 0 and 1 carry no berries, so the use passes and nothing happens.
        if (age <= 1) return class_1269.field_5811;
        // Drops, sound and the state change happen only on the server, while both sides report
        // success.
        if (!level.method_8608()) {
            // The random term adds 0 or 1, so age 2 drops 1 or 2 berries and age 3 drops 2 or 3.
            int count = 1 + level.method_8409().method_43048(2) + (age == 3 ? 1 : 0);
            method_9577(level, pos, new class_1799(ModItems.BLOSSOM_BERRIES.get(), count));
            // The pitch varies randomly between 0.8 and 1.2.
            level.method_8396(null, pos, class_3417.field_17617, class_3419.field_15245, 1.0F,
                    0.8F + level.method_8409().method_43057() * 0.4F);
            class_2680 stripped = state.method_11657(field_17000, 1);
            // Flag 2 sends the new state to clients without updating neighbouring blocks.
            level.method_8652(pos, stripped, 2);
            level.method_43276(class_5712.field_28733, pos, class_5712.class_7397.method_43286(player, stripped));
        }
        return class_1269.field_5812;
    }
}
