package com.galvomex.fantasy.entity;

import net.minecraft.class_1308;
import net.minecraft.class_1409;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_7;

/**
 * Ground navigation for a mount that walks on lava: lava-related path node
 * types are accepted and lava blocks count as valid positions.
 */
final class LavaWalkerNavigation extends class_1409 {

    LavaWalkerNavigation(class_1308 mob, class_1937 level) {
        super(mob, level);
    }

    @Override
    protected boolean method_26338(class_7 type) {
        // The parent is asked only when none of the three listed types match.
        return type == class_7.field_14 || type == class_7.field_3 || type == class_7.field_9
                || super.method_26338(type);
    }

    /** Advances along the path only when {@link MountNavigation#nextWaypoint} allows it. */
    @Override
    protected void method_6339() {
        // When MountNavigation refuses, the waypoint does not advance and the current node stays
        // the goal.
        if (MountNavigation.nextWaypoint(this.field_6684, this.field_6681)) {
            super.method_6339();
        }
    }

    /** Lava counts as a valid position. */
    @Override
    public boolean method_6333(class_2338 pos) {
        // A lava block counts on its own. Any other block falls back to the normal test.
        return this.field_6677.method_8320(pos).method_27852(class_2246.field_10164)
                || super.method_6333(pos);
    }
}
