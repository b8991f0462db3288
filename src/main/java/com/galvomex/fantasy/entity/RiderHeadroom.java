package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.seat.Headroom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_3532;

/**
 * How deep each rider is sunk into the saddle so that its head stays clear of the blocks above.
 *
 * <p>The depth is worked out per rider from the solid boxes over its head, settled from tick to tick
 * and interpolated for drawing. A rider's state is dropped once it settles back to zero.
 */
final class RiderHeadroom {
    /** Share of the rider's width checked for head clearance. */
    private static final double HEAD_WIDTH = 0.8;

    /** The sink state of one rider. */
    private static final class Sink {
        /** What the previous tick settled to, read by {@link #sinkAt} to step rather than snap. */
        double previous;

        /** What this tick settled to. */
        double current;

        /** The mount tick this sink was last updated on, so each tick steps only once. */
        int tick;
    }

    /**
     * An entry stays until its sink settles back to zero or forget is called.
     */
    private final Map<class_1297, Sink> sinks = new IdentityHashMap<>();

    /**
     * The settled sinking of one rider this tick: 0 while the mount owes it nothing. Riders without
     * noclip or spectator mode are measured; others settle back to 0.
     */
    double sink(FantasyBeast mount, class_1297 passenger, double offsetX, double offsetY, double offsetZ) {
        double target = passenger.field_5960 || passenger.method_7325()
                ? 0
                : neededSink(mount, passenger, offsetX, offsetY, offsetZ);

        Sink s = sinks.get(passenger);
        if (s == null) {
            // A rider that needs no sink and has no entry is not given one, so the map holds only
            // sunk or settling riders.
            if (target <= 0) {
                return 0;
            }
            s = new Sink();
            // A new entry starts with previous at 0, so the first tick settles up from 0 instead
            // of jumping.
            s.tick = mount.field_6012;
            sinks.put(passenger, s);
        } else if (s.tick != mount.field_6012) {
            // Only the first call of a tick moves anything, so recalling never re-runs its own step.
            s.previous = s.current;
            s.tick = mount.field_6012;
        }

        s.current = Headroom.settle(s.previous, target);
        // Both values must be zero, so the entry lasts one more tick after reaching 0 and sinkAt
        // can ease down to 0.
        if (s.current <= 0 && s.previous <= 0) {
            sinks.remove(passenger); // settled clear: release it rather than hold the memory
        }
        return s.current;
    }

    /** The sink to draw with, interpolated between the previous and the current tick. */
    double sinkAt(class_1297 passenger, float partialTick) {
        Sink s = sinks.get(passenger);
        return s == null ? 0 : class_3532.method_16436(partialTick, s.previous, s.current);
    }

    /** Whether the rider is currently sunk at all. */
    boolean isSunk(class_1297 passenger) {
        Sink s = sinks.get(passenger);
        return s != null && s.current > 0;
    }

    void forget(class_1297 passenger) {
        sinks.remove(passenger);
    }

    /** How far this rider must sink for its head to clear the solid boxes above it. */
    private static double neededSink(
            FantasyBeast mount, class_1297 passenger, double offsetX, double offsetY, double offsetZ) {
        double eye = offsetY + passenger.method_5751();
        // This is the head height above the eye, never less than 0.25.
        double head = Math.max(0.25, passenger.method_17682() - passenger.method_5751());

        // This is the lowest the eye may go: the mount's eye, or where a head just fits under the
        // mount's top, whichever is lower. For example, a mount at y 64 with eye 1.5, height 2 and
        // head 0.25 gives min(65.5, 65.75) = 65.5.
        double floor = Math.min(mount.method_23318() + mount.method_5751(), mount.method_23318() + mount.method_17682() - head);
        if (floor >= eye) {
            return 0; // the eye is already no higher than the lowest it may go
        }

        // A rider 0.6 wide gives 0.24, which is raised to 0.25.
        double radius = Math.max(0.25, passenger.method_17681() * HEAD_WIDTH / 2);
        // The region is moved by the mount's movement since the last tick.
        class_238 region = new class_238(offsetX - radius, floor - 0.25, offsetZ - radius,
                        offsetX + radius, eye + head, offsetZ + radius)
                .method_1012(mount.method_23317() - mount.field_6014, 0, mount.method_23321() - mount.field_5969);

        // The vertical spans of every solid box in the rider's head column, moved along with the mount.
        List<Headroom.Span> solids = null;
        for (class_265 shape : mount.method_73183().method_20812(passenger, region)) {
            for (class_238 box : shape.method_1090()) {
                if (box.method_994(region)) {
                    if (solids == null) {
                        solids = new ArrayList<>();
                    }
                    solids.add(new Headroom.Span(box.field_1322, box.field_1325));
                }
            }
        }
        if (solids == null) {
            return 0;
        }

        // The sink is how far the eye has to drop from where it is now.
        return eye - Headroom.clearEye(eye, floor, 0.25, head, solids);
    }
}
