package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.port.BlockPos3;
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
 * Gathers loose items of the given kinds and brings them to the actor's home: seek, pick up,
 * carry, drop. An actor already carrying something goes straight to carrying it home. Never
 * starts in water or lava, only takes items where the world allows block changes, and honours
 * the hoarding rule gate.
 *
 * <p>Settings: {@code items} (item kinds worth hoarding), {@code radius} (how far the hoarder
 * sees loot, in blocks), {@code speed} (walking speed while fetching; flyers fly when the target
 * is far).
 */
public final class Hoard implements WildBehavior {

    static final int SEEK = 0;
    static final int PICK_UP = 1;
    static final int CARRY = 2;
    static final int DROP = 3;
    static final int HANDLE_TICKS = 15;
    static final double FLY_FARTHER_THAN = 6.0;

    private final List<IdRef> items;
    private final int radius;
    private final double speed;

    Hoard(JsonObjectReader r) {
        this.items = WildKit.refs(r, "items", true);
        this.radius = r.integer("radius", 16, 2, 32);
        this.speed = r.number("speed", 1.2, 0.2, 3.0);
    }

    @Override public List<String> phases() {
        return List.of("seek", "pick_up", "carry", "drop");
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        MountHost mount = ctx.mount();
        if (mount.inWater() || mount.inLava()) return Optional.empty();
        WildRun run = new WildRun(entry, pace);
        if (ctx.actor().carrying()) {
            run.target = ctx.actor().home();
            run.enter(CARRY, 0);
            return Optional.of(run);
        }
        if (!ctx.rules().wildHoarding()) return Optional.empty();
        WildWorld.ItemSighting wanted = null;
        for (var sighting : ctx.wild().items(mount.position(), radius, items)) {
            if (ctx.wild().mayChangeBlocks(BlockPos3.containing(sighting.position()))) {
                wanted = sighting;   // first sighting the world lets us touch
                break;
            }
        }
        if (wanted == null) return Optional.empty();
        run.item = wanted;
        run.target = run.item.position();
        run.enter(SEEK, 0);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        switch (run.phase()) {
            case SEEK -> {
                if (travel(ctx, run, 1.2)) run.enter(PICK_UP, HANDLE_TICKS);
                else if (run.count < 0) return false;
                return true;
            }
            case PICK_UP -> {
                ctx.actor().stop();
                ctx.actor().face(run.target);
                if (run.phaseOver()) {
                    if (!ctx.actor().pickUp(run.item)) return false;   // someone got there first
                    run.target = ctx.actor().home();
                    run.count = 0;
                    run.enter(CARRY, 0);
                }
                return true;
            }
            case CARRY -> {
                if (travel(ctx, run, 1.5)) run.enter(DROP, HANDLE_TICKS);
                else if (run.count < 0) return false;
                return true;
            }
            case DROP -> {
                ctx.actor().stop();
                if (run.phaseOver()) {
                    ctx.actor().dropCarried(ctx.actor().home());
                    run.done = true;
                    return false;
                }
                return true;
            }
            default -> { return false; }
        }
    }

    /** Get to {@code run.target}: fly when we can and it is far, else walk. A count of -1 marks failure. */
    private boolean travel(WildContext ctx, WildRun run, double reach) {
        MountHost mount = ctx.mount();
        double across = WildKit.flat(mount.position(), run.target);
        boolean flying = ctx.actor().canFly() && (ctx.actor().airborne() || across > FLY_FARTHER_THAN);
        if (flying) {
            if (run.phaseTicks() > 400) { run.count = -1; return false; }   // stuck; give up
            if (across > reach) {
                // aim a little above the target
                WildKit.flyTowards(ctx, run.target.add(0, 2.0, 0), 0.6, 0.9f);
                return false;
            }
            return WildKit.land(ctx);
        }
        switch (WildKit.approach(ctx, run, speed, reach)) {
            case ARRIVED -> { return true; }
            case FAILED -> run.count = -1;
            default -> { }
        }
        return false;
    }

    @Override public boolean showing(int phase) {
        return phase != SEEK;
    }
}
