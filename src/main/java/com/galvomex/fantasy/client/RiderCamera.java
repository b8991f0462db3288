package com.galvomex.fantasy.client;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5498;

/**
 * How far back the camera can sit from the eye without going through a block.
 *
 * <p>Besides the ray back from the eye, rays from the eight corners of a small
 * cube around the eye are cast as well, and the shortest distance wins.
 */
final class RiderCamera {
    private RiderCamera() {}

    /**
     * The camera's room: the ray back from {@code eye}, then the rays from the
     * eight corners of a cube around it, each limited to the room found so far.
     *
     * @param eye   where the view pivots from
     * @param pitch the view's pitch in degrees, positive looking down
     * @param want  the farthest back it should reach
     */
    static double room(class_1937 level, class_243 eye, float yRot, float pitch, double want, class_1297 viewer) {
        // Negating the forward vector points the ray out behind the view.
        class_243 back = forward(yRot, pitch).method_1021(-1.0);
        // Corners sit 0.25 from the eye on each axis, a cube 0.5 across.
        double corner = 0.25;

        double result = clip(level, eye, back, want, viewer);
        // Each corner ray is capped at the room found so far, so the result only shrinks, and the
        // loop stops once it reaches zero.
        for (int i = 0; i < 8 && result > 0.0; i++) {
            // Bits 0, 1 and 2 of i pick the sign on x, y and z, e.g. i = 5 gives (+, -, +).
            class_243 from = eye.method_1031(
                    (i & 1) == 0 ? -corner : corner,
                    (i & 2) == 0 ? -corner : corner,
                    (i & 4) == 0 ? -corner : corner);
            result = Math.min(result, clip(level, from, back, result, viewer));
        }
        return result;
    }

    /**
     * The room behind the viewer's eye for the given perspective; a front view
     * turns the look direction around.
     */
    static double room(class_1297 viewer, class_5498 view, double want) {
        float yRot = viewer.method_5705(1.0f);
        float pitch = viewer.method_5695(1.0f);
        // For a front view the look is turned around, so the room is measured on the side the
        // camera actually sits.
        if (view.method_31035()) {
            yRot += 180.0f;
            pitch = -pitch;
        }
        return room(viewer.method_73183(), viewer.method_33571(), yRot, pitch, want, viewer);
    }

    /** Distance to the nearest block along {@code back} from {@code from}, out to {@code max}. */
    private static double clip(class_1937 level, class_243 from, class_243 back, double max, class_1297 viewer) {
        class_239 hit = level.method_17742(
                new class_3959(from, from.method_1019(back.method_1021(max)),
                        class_3959.class_3960.field_23142, class_3959.class_242.field_1348, viewer));
        // A miss returns max. A hit returns its distance along back, which is unit length, clamped
        // at zero.
        return hit.method_17783() == class_239.class_240.field_1333
                ? max
                : Math.max(0.0, hit.method_17784().method_1020(from).method_1026(back));
    }

    private static class_243 forward(float yaw, float pitch) {
        float horizontal = (float) Math.toRadians(yaw);
        float vertical = (float) Math.toRadians(pitch);
        float cosPitch = class_3532.method_15362(vertical);
        // Yaw 0 and pitch 0 give (0, 0, 1). Pitch 90 gives (0, -1, 0), straight down.
        return new class_243(
                -class_3532.method_15374(horizontal) * cosPitch,
                -class_3532.method_15374(vertical),
                class_3532.method_15362(horizontal) * cosPitch);
    }
}
