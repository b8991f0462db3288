package com.galvomex.fantasy.core.cargo;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Fitted containers, up to four of them, across two sides: the geometry,
 * indexing and encoding of saddlebags, with no game types in it.
 *
 * <h2>Indexing</h2>
 *
 * Containers are numbered left-to-right within a level and bottom level first,
 * so index {@code i} sits on the {@linkplain #side(int) side} that is
 * {@code i % 2} and the {@linkplain #level(int) level} that is {@code i / 2}.
 */
public final class Saddlebags {
    /** Every container there is: two levels of two. */
    public static final int CONTAINERS = 4;
    /** The most a harness ever fits on one side. */
    public static final int PER_SIDE_MAX = 2;
    /**
     * Each container is a 9 by 3 grid of 27 slots, so all four give 108 cargo slots.
     */
    public static final int CONTAINER_COLUMNS = 9;
    public static final int CONTAINER_ROWS = 3;
    public static final int CONTAINER_SLOTS = CONTAINER_COLUMNS * CONTAINER_ROWS;
    public static final int CARGO_SLOTS = CONTAINERS * CONTAINER_SLOTS;

    /** One bit per container: the mask with every container set. */
    public static final int ALL = (1 << CONTAINERS) - 1;

    private Saddlebags() {
    }

    /** The side of the mount a container hangs on. */
    public enum Side {
        LEFT,
        RIGHT
    }

    /**
     * What a mount wears, and so how many containers it carries per side.
     * An unknown ordinal reads as {@link #NONE}.
     */
    public enum Harness {
        /** Unfitted: no containers. */
        NONE(0),
        /** One container a side. */
        BASIC(1),
        /** Both containers a side. */
        HEAVY(2);

        private final int perSide;

        Harness(int perSide) {
            this.perSide = perSide;
        }

        /** The containers this harness fits a side. */
        public int perSide() {
            return perSide;
        }

        /** Whether this harness has room for container {@code container}. */
        public boolean holds(int container) {
            // Level 0 is the bottom. BASIC (1) holds only containers 0 and 1, HEAVY holds all
            // four, and NONE holds none.
            return level(container) < perSide;
        }

        /** The containers this harness fits, one bit each. */
        public int mask() {
            // For example, BASIC gives 0b0011, HEAVY 0b1111 and NONE 0.
            int mask = 0;
            for (int container = 0; container < CONTAINERS; container++) {
                if (holds(container)) {
                    mask |= 1 << container;
                }
            }
            return mask;
        }

        /** Whether every container in {@code fitted} still has room on this harness. */
        public boolean holdsAll(int fitted) {
            // Bits above the four containers are never in mask(), so any such bit makes this
            // false.
            return (fitted & ~mask()) == 0;
        }

        /** The harness in {@code ordinal}, or {@link #NONE} for one this build does not know. */
        public static Harness byOrdinal(int ordinal) {
            Harness[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    /** The side container {@code container} hangs on. */
    public static Side side(int container) {
        return container % 2 == 0 ? Side.LEFT : Side.RIGHT;
    }

    /** The level container {@code container} sits on: 0 bottom, 1 top. */
    public static int level(int container) {
        return container / 2;
    }

    /** The container on level {@code level} of {@code side}. */
    public static int container(Side side, int level) {
        // Inverse of side and level: the right side at level 1 is 1 * 2 + 1 = 3.
        return level * 2 + side.ordinal();
    }

    /** Whether bit {@code container} is set in a fit mask. */
    public static boolean fitted(int mask, int container) {
        return (mask & (1 << container)) != 0;
    }

    /** The first container {@code harness} has room for that is not yet fitted, or -1. */
    public static int firstFree(Harness harness, int fitted) {
        for (int container = 0; container < CONTAINERS; container++) {
            if (harness.holds(container) && !fitted(fitted, container)) {
                return container;
            }
        }
        return -1;
    }

    /** Whether a container may be fitted into {@code container}. */
    public static boolean mayFit(Harness harness, int fitted, int container) {
        return harness.holds(container) && !fitted(fitted, container);
    }

    /** Whether {@code replacement} still has room for every fitted container. */
    public static boolean mayReplaceHarness(int fitted, Harness replacement) {
        return replacement.holdsAll(fitted);
    }

    /**
     * One byte: 2 bits of {@linkplain Harness} ordinal, then 4 bits of fit mask.
     * {@link #harness} reads bits 0-1 and {@link #fittedMask} bits 2-5.
     */
    public static byte encode(Harness harness, int fitted) {
        // The ordinal gets bits 0-1, so Harness can have at most four constants. The mask is cut
        // to four bits so it cannot spill past bit 5. HEAVY with all fitted gives 2 | 15 << 2 =
        // 62.
        return (byte) (harness.ordinal() | ((fitted & ALL) << 2));
    }

    public static Harness harness(byte encoded) {
        // Ordinal 3 has no constant, so it reads as NONE.
        return Harness.byOrdinal(encoded & 0b11);
    }

    public static int fittedMask(byte encoded) {
        // The shift sign-extends the byte, but the & ALL keeps only bits 2-5.
        return (encoded >> 2) & ALL;
    }

    /**
     * Slot indices over one contiguous inventory: the harness slot, the four
     * container slots directly after it, then the cargo of every container.
     */
    public record Layout(int harnessSlot) {
        public Layout {
            if (harnessSlot < 0) {
                throw new IllegalArgumentException("harnessSlot must be >= 0");
            }
        }

        /** The slot of container {@code container}, directly after the harness. */
        public int containerSlot(int container) {
            checkContainer(container);
            // With harnessSlot 0, containers sit in slots 1 to 4, cargo starts at 5, and size is
            // 113.
            return harnessSlot + 1 + container;
        }

        /** The first cargo slot: directly after the four containers. */
        public int firstCargoSlot() {
            return harnessSlot + 1 + CONTAINERS;
        }

        /** Cargo slot {@code index} inside {@code container}. */
        public int cargoSlot(int container, int index) {
            checkContainer(container);
            if (index < 0 || index >= CONTAINER_SLOTS) {
                throw new IllegalArgumentException("cargo index out of range: " + index);
            }
            // With harnessSlot 0, container 2 index 5 gives 5 + 2 * 27 + 5 = 64.
            return firstCargoSlot() + container * CONTAINER_SLOTS + index;
        }

        /** The container {@code slot} belongs to, or -1 if it is not cargo. */
        public int containerOfCargo(int slot) {
            int offset = slot - firstCargoSlot();
            // The harness and container slots, and anything past the last cargo slot, give -1.
            return offset >= 0 && offset < CARGO_SLOTS ? offset / CONTAINER_SLOTS : -1;
        }

        /** The total number of slots in the layout. */
        public int size() {
            return firstCargoSlot() + CARGO_SLOTS;
        }

        private static void checkContainer(int container) {
            if (container < 0 || container >= CONTAINERS) {
                throw new IllegalArgumentException("container out of range: " + container);
            }
        }
    }

    /**
     * Which fitted container an eye ray meets first within {@code reach}, or
     * empty. Only boxes on the side the eye is on are considered.
     */
    public static OptionalInt pick(List<Box> boxes, int fitted, Vec3 eye, Vec3 direction, double reach) {
        // A near-zero direction cannot be normalized, and without reach nothing can be hit.
        if (direction.lengthSquared() < 1.0E-12 || reach <= 0.0) {
            return OptionalInt.empty();
        }
        Vec3 look = direction.normalize();
        int best = -1;
        // Starting at reach drops hits beyond it. Because the test below is <=, a later box at an
        // equal distance wins.
        double nearest = reach;
        for (Box box : boxes) {
            int container = box.container();
            if (!fitted(fitted, container) || !box.facing(eye)) {
                continue;
            }
            double t = box.entry(eye, look);
            // A miss comes back as -1, and an eye inside the box gives 0.
            if (t >= 0.0 && t <= nearest) {
                nearest = t;
                best = container;
            }
        }
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }

    /** One container's interaction box, an axis-aligned box from {@code min} to {@code max}. */
    public record Box(Side side, int level, Vec3 min, Vec3 max) {
        public Box {
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
            // Four containers over two per side allow levels 0 and 1 only.
            if (level < 0 || level >= CONTAINERS / PER_SIDE_MAX) {
                throw new IllegalArgumentException("level must be 0.." + (CONTAINERS / PER_SIDE_MAX - 1)
                        + ", was " + level);
            }
            if (!min.isFinite() || !max.isFinite()
                    || !(min.x() < max.x() && min.y() < max.y() && min.z() < max.z())) {
                throw new IllegalArgumentException("box min " + min + " must be below max " + max
                        + " on every axis");
            }
        }

        public int container() {
            return Saddlebags.container(side, level);
        }

        /** Whether the eye is on the side this box hangs off. */
        boolean facing(Vec3 eye) {
            // LEFT boxes face positive x and RIGHT boxes negative x; an eye at x 0 faces neither.
            return side == Side.LEFT ? eye.x() > 0.0 : eye.x() < 0.0;
        }

        /**
         * Where a normalized ray enters this box, or -1 for a miss. Slab test;
         * an axis the ray does not move along only checks the origin lies within it.
         */
        double entry(Vec3 origin, Vec3 look) {
            // Starting near at 0 ignores the part of the ray behind the origin, so a box wholly
            // behind it ends with near > far and misses.
            double near = 0.0;
            double far = Double.POSITIVE_INFINITY;
            double[] o = {origin.x(), origin.y(), origin.z()};
            double[] d = {look.x(), look.y(), look.z()};
            double[] lo = {min.x(), min.y(), min.z()};
            double[] hi = {max.x(), max.y(), max.z()};
            for (int axis = 0; axis < 3; axis++) {
                // A ray parallel to this axis would divide by zero, so it only has to start inside
                // the slab.
                if (Math.abs(d[axis]) < 1.0E-12) {
                    if (o[axis] < lo[axis] || o[axis] > hi[axis]) {
                        return -1.0;
                    }
                    continue;
                }
                // t0 and t1 swap order when the direction is negative, hence the min and max
                // below.
                double t0 = (lo[axis] - o[axis]) / d[axis];
                double t1 = (hi[axis] - o[axis]) / d[axis];
                near = Math.max(near, Math.min(t0, t1));
                far = Math.min(far, Math.max(t0, t1));
                if (near > far) {
                    return -1.0;
                }
            }
            return near;
        }
    }
}
