package com.galvomex.fantasy.core.seat;

/**
 * Third-person camera distance for a mount, scaled with the mount's size so larger mounts
 * stay in view.
 */
public final class MountCameraZoom {

    /** Reference mount size in blocks; mounts up to this size get no extra zoom. */
    public static final double HORSE_SIZE = 1.6;

    private MountCameraZoom() {}

    /**
     * Rider-view distance for a mount of {@code mountSize} blocks; never closer than
     * {@code vanilla}.
     *
     * @param vanilla      the player's own third-person distance
     * @param own          the mount's own camera distance
     * @param mountSize    the mount's size in blocks
     */
    public static double distance(double vanilla, double own, double mountSize) {
        // The mount's own distance is capped at vanilla before scaling. Example: vanilla 4, own 3,
        // size 3.2 gives fit 2 and a distance of 6.
        return Math.max(vanilla, Math.min(vanilla, own) * fit(mountSize));
    }

    /** The zoom-out factor for a mount of {@code mountSize} blocks, never below 1. */
    public static double fit(double mountSize) {
        // Example: size 0.8 gives 1, and size 4.0 gives 2.5.
        return Math.max(1.0, mountSize / HORSE_SIZE);
    }
}
