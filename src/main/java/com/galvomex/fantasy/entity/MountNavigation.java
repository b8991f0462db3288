/*
 * Picks a path navigation class for each MountType.Navigation value. The four classes defined here
 * share one waypoint rule: before the base step in method_6339, nextWaypoint skips the current
 * node once the mob stands close enough to it, and the base step runs only while the path is
 * unfinished. Flyers get two flags set when created. Lava waders get a zero penalty for three node
 * types on the mob before their LavaWalkerNavigation is built.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.catalog.MountType;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1410;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5766;
import net.minecraft.class_7;

/**
 * Builds the path navigation for a mount's navigation type. Every variant
 * advances its waypoints through {@link #nextWaypoint} before the vanilla step.
 */
final class MountNavigation {

    private MountNavigation() {
    }

    static class_1408 create(class_1308 mob, class_1937 level, MountType.Navigation navigation) {
        // The switch covers the enum without a default, so any new Navigation value needs a case
        // here.
        return switch (navigation) {
            case GROUND -> new Ground(mob, level);
            case AMPHIBIOUS -> new Amphibious(mob, level);
            case FLYER -> {
                Flyer flying = new Flyer(mob, level);
                flying.method_70687(false);
                flying.method_6354(true);
                yield flying;
            }
            case CLIMBER -> new Climber(mob, level);
            case LAVA_WADER -> {
                // Node types this mount walks without penalty.
                mob.method_5941(class_7.field_14, 0f);
                mob.method_5941(class_7.field_9, 0f);
                mob.method_5941(class_7.field_3, 0f);
                yield new LavaWalkerNavigation(mob, level);
            }
        };
    }

    private static final class Climber extends class_1410 {
        Climber(class_1308 mob, class_1937 level) {
            super(mob, level);
        }

        @Override
        protected void method_6339() {
            // A false result means the path is done, so the base step is skipped.
            if (nextWaypoint(field_6684, field_6681)) {
                super.method_6339();
            }
        }
    }

    private static final class Amphibious extends class_5766 {
        Amphibious(class_1308 mob, class_1937 level) {
            super(mob, level);
        }

        @Override
        protected void method_6339() {
            if (nextWaypoint(field_6684, field_6681)) {
                super.method_6339();
            }
        }

        @Override
        public void method_6354(boolean canFloat) {
            // Passes the flag straight to field_6678's method_14 in place of the base handling.
            field_6678.method_14(canFloat);
        }
    }

    private static final class Flyer extends class_1407 {
        Flyer(class_1308 mob, class_1937 level) {
            super(mob, level);
        }

        @Override
        protected void method_6339() {
            if (nextWaypoint(field_6684, field_6681)) {
                super.method_6339();
            }
        }
    }

    private static final class Ground extends class_1409 {
        Ground(class_1308 mob, class_1937 level) {
            super(mob, level);
        }

        @Override
        protected void method_6339() {
            if (nextWaypoint(field_6684, field_6681)) {
                super.method_6339();
            }
        }
    }

    /**
     * Advances the path once the mob is within reach of the next node, scaled
     * by its width and within a block of its height; true while the path goes on.
     */
    static boolean nextWaypoint(class_1308 mob, class_11 path) {
        class_2338 node = path.method_31032();
        float width = mob.method_17681();
        // Example: width 0.6 gives reach 0.75 - 0.3 = 0.45 and offset (int) 1.6 * 0.5 = 0.5; width
        // 2.0 gives reach 1.0 and offset 1.5.
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        double offset = (int)(width + 1.0F) * 0.5;
        if (Math.abs(mob.method_23317() - (node.method_10263() + offset)) <= reach
                && Math.abs(mob.method_23321() - (node.method_10260() + offset)) <= reach
                && Math.abs(mob.method_23318() - node.method_10264()) < 1.0) {
            path.method_44();
        }
        return !path.method_46();
    }
}
