package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildWorld;

import java.util.List;
import java.util.Optional;

/**
 * The gather: finds the centroid of the untamed kin within {@code radius} and, when farther than
 * {@code distance} from it, moves toward it (walking, or flying when the creature flies). On the
 * client it shows nothing: the move itself is the animation.
 */
public final class Gather implements WildBehavior {

    /**
     * Index of "move" in phases().
     */
    static final int MOVE = 0;

    /** Beyond this from the centroid a flyer takes to the air rather than walking. */
    static final double FLY_FARTHER_THAN = 6.0;

    // --- config -----------------------------------------------------------------------------------
    private final int radius;
    private final double distance, speed;

    Gather(JsonObjectReader r) {
        radius = r.integer("radius", 24, 4, 64);
        distance = r.number("distance", 8, 2, 32);
        speed = r.number("speed", 1.0, 0.2, 3.0);
    }

    @Override public List<String> phases() { return List.of("move"); }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry e, double pace) {
        MountHost mount = ctx.mount();
        // Only untamed kin within the radius count toward the centroid.
        Vec3 sum = Vec3.ZERO;
        int seen = 0;
        for (WildWorld.Kin kin : ctx.wild().kin(radius)) {
            if (kin.tame()) continue;
            sum = sum.add(kin.ref().position());
            seen++;
        }
        if (seen == 0) return Optional.empty();           // alone: nothing to gather toward
        Vec3 centroid = sum.scale(1.0 / seen);
        if (WildKit.flat(mount.position(), centroid) <= distance) return Optional.empty(); // already there
        var run = new WildRun(e, pace);
        run.target = centroid;
        run.enter(MOVE, 0);                               // unbounded: ends on arrival
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        double left = WildKit.flat(mount.position(), run.target);

        // --- a flyer crosses the air, then lands -------------------------------------------------
        if (ctx.actor().canFly() && (ctx.actor().airborne() || left > FLY_FARTHER_THAN)) {
            // Ends after 400 ticks without marking the run done.
            if (run.phaseTicks() > 400) return false;       // the crossing must end somewhere
            // Once close enough, done latches, so later ticks keep landing even if drift carries
            // it farther again. The run lasts until land reports success. Example: distance 8
            // starts the landing within 4.
            if (left <= distance * 0.5 || run.done) { run.done = true; return !WildKit.land(ctx); }
            // Aims 3 blocks above the centroid, so the flight arrives high and then lands.
            WildKit.flyTowards(ctx, run.target.add(0, 3, 0), 1.0, 0.8f);
            return true;
        }

        // --- walkers -------------------------------------------------------------------------------
        return switch (WildKit.approach(ctx, run, speed, distance * 0.5)) {
            case ARRIVED -> {                               // arrived: the run ends, having happened
                run.done = true;
                yield false;
            }
            case ON_THE_WAY -> true;
            // A failed approach ends the run without marking it done.
            case FAILED -> false;
        };
    }

    // --- the move is not shown as an action -------------------------------------------------------
    @Override public boolean showing(int phase) { return false; }
}
