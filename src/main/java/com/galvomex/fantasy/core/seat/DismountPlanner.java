package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Chooses where a rider lands when they leave a mount.
 *
 * <p>The mount's body is an obstacle, so every landing lies outside it. Candidates are tried in
 * order, and the first free spot with safe floor under it wins; failing that, the first free
 * spot without one is used.</p>
 */
public final class DismountPlanner {

    private DismountPlanner() {}

    /**
     * Ordered landing spots for a dismount, preferred side first.
     *
     * <p>The seat's dismount side is tried first, then the opposite side, then behind and in
     * front of the body, all pushed clear of it, and finally the top of the mount.</p>
     */
    public static List<Vec3> candidates(Seat seat, double scale,
                                        Vec3 mountPos, double mountYaw,
                                        double mountWidth, double mountHeight,
                                        double riderWidth) {
        // Half of each width plus a 0.1 margin, so the two bodies sit just apart; a 2.0 mount and
        // a 0.6 rider give 1.4.
        double clearance = (mountWidth + riderWidth) / 2.0 + 0.1;
        Vec3 side = seat.dismountSide().withY(0).normalize();
        // If the horizontal part normalizes to zero length, +x is used as the dismount side.
        if (side.lengthSquared() == 0) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 other = new Vec3(-side.x(), 0, -side.z());

        Vec3 behind = new Vec3(0, 0, -1);
        Vec3 front = new Vec3(0, 0, 1);
        // On each side, try level with the seat along the body first, then level with its centre.
        double seatAlong = seat.pos().z() * scale;
        // The order here is the order of preference in find: two spots on the dismount side, two
        // on the opposite side, then behind, in front and on top.
        List<Vec3> world = new ArrayList<>(7);
        for (Vec3 candidate : List.of(side, other)) {
            world.add(mountPos.add(clear(candidate, seatAlong, mountYaw, clearance)));
            world.add(mountPos.add(clear(candidate, 0, mountYaw, clearance)));
        }
        world.add(mountPos.add(clear(behind, 0, mountYaw, clearance)));
        world.add(mountPos.add(clear(front, 0, mountYaw, clearance)));
        // Last resort: on top of the mount.
        world.add(mountPos.add(0, mountHeight, 0));
        return world;
    }

    /**
     * Pushes a point at {@code along} on the body's length outward along {@code out} until it
     * clears the body, both rotated to the mount's yaw.
     */
    private static Vec3 clear(Vec3 out, double along, double mountYaw, double clearance) {
        Vec3 direction = out.rotateYaw(mountYaw);
        Vec3 shift = new Vec3(0, 0, along).rotateYaw(mountYaw);

        // Each horizontal axis gives the distance along the outward ray at which the point
        // clears the body on that axis; the nearest one suffices, but never less than the clearance.
        double reach = Double.POSITIVE_INFINITY;
        for (double[] axis : new double[][] {{direction.x(), shift.x()}, {direction.z(), shift.z()}}) {
            if (Math.abs(axis[0]) > 1.0e-9) {
                // The point is direction·t + shift, and on an axis with component d it clears once
                // sign(d)·(d·t + s) ≥ clearance, so t = (clearance − sign(d)·s)/|d|. Clearing one
                // axis is enough, so the smallest t is kept. Axes that are nearly zero are
                // skipped.
                reach = Math.min(reach, (clearance - Math.signum(axis[0]) * axis[1]) / Math.abs(axis[0]));
            }
        }
        // Never pushed less than the clearance, even when the shift alone already puts the point
        // past the body on some axis.
        return direction.scale(Math.max(clearance, reach)).add(shift);
    }

    /**
     * The first free landing with safe floor at or near the candidates, else the first free one.
     */
    public static Optional<Vec3> find(WorldQuery world, Seat seat, double scale,
                                      Vec3 mountPos, double mountYaw, double mountWidth,
                                      double mountHeight, double riderWidth, double riderHeight) {
        Vec3 floorless = null;
        for (Vec3 candidate : candidates(seat, scale, mountPos, mountYaw, mountWidth, mountHeight, riderWidth)) {
            // Search nearby heights, alternating up and down.
            for (double dy : new double[] {0, 1, -1, 2, -2}) {
                // Heights are tried at the candidate first, then one block up and down, then two.
                Vec3 feet = candidate.add(0, dy, 0);
                if (!world.isSpaceFree(feet, riderWidth, riderHeight)) {
                    continue;
                }
                // The block half a block under the feet is the one the rider would stand on.
                BlockKind floor = world.blockAt(BlockPos3.containing(
                        feet.add(0, -0.5, 0)));
                if (isSafeFloor(floor)) {
                    return Optional.of(feet);
                }
                // Only the first free spot without safe floor is kept as the fallback. If no spot
                // is free at all, the result is empty.
                if (floorless == null) {
                    floorless = feet;
                }
            }
        }
        return Optional.ofNullable(floorless);
    }

    /** Solid blocks, sand and snow count as safe ground to land on. */
    static boolean isSafeFloor(BlockKind floor) {
        return floor == BlockKind.SOLID || floor == BlockKind.SAND || floor == BlockKind.SNOW;
    }
}
