/*
 * Drives a jump out of water. plan accepts only a mount with its eyes under water at a fitting
 * depth below the surface. tick pushes it upward until its eyes leave the water, launches the
 * leap, waits for it to come down, then plays a splash. In the leap phase run.count is reused as a
 * flag for having left the water, and run.done is set as soon as that phase is reached. clientTick
 * turns the same phases into splash bursts and falling-water drips.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;

/**
 * The leap from under the water: rise toward the surface, break it, arc through the air and
 * splash back in. {@code depth} is how far below the surface it must be to start.
 */
public final class Breach implements WildBehavior {

    /**
     * Phase numbers matching phases(); the timeouts cap the rise and the airtime in ticks.
     */
    static final int RISE = 0;
    static final int LEAP = 1;
    static final int SPLASH = 2;
    static final int RISE_TIMEOUT = 80;
    static final int AIR_TIMEOUT = 60;
    static final int SPLASH_TICKS = 15;

    private final int depth;
    private final double leap;
    private final double forward;
    private final Id sound;

    Breach(JsonObjectReader r) {
        // How far, in blocks, the water surface must lie above the mount's top before a breach may
        // start.
        depth = r.integer("depth", 3, 1, 16);
        // Upward part of the launch impulse; forward scales the facing direction.
        leap = r.number("leap", 0.9, 0.2, 2.0);
        forward = r.number("forward", 0.5, 0.0, 2.0);
        sound = WildKit.id(r, "sound").orElse(Id.of("minecraft", "entity.generic.splash"));
    }

    @Override public List<String> phases() { return List.of("rise", "leap", "splash"); }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        MountHost mount = ctx.mount();
        if (!mount.eyesInWater()) return Optional.empty();
        // the water's top right here; no surface, no breach
        int surface = ctx.wild().surfaceY(
                (int) Math.floor(mount.position().x()), (int) Math.floor(mount.position().z()));
        if (surface == Integer.MIN_VALUE) return Optional.empty();
        // Gap from the top of the body to the surface: feet at 60, height 1 and surface 64 give 3.
        double below = surface - (mount.position().y() + mount.height());
        // Accepts gaps from depth - 1 up to 14; with depth 3 a gap of 2 passes but 1.5 does not.
        if (below < depth - 1 || below > 14) return Optional.empty();
        WildRun run = new WildRun(entry, pace);
        run.anchor = new Vec3(mount.position().x(), surface, mount.position().z());
        run.enter(RISE, 0);
        return Optional.of(run);
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        // Facing is read fresh each tick, so the pushes follow any turning.
        Vec3 ahead = WildKit.facing(mount);
        switch (run.phase()) {
            case RISE -> {
                if (!mount.eyesInWater()) {
                    // eyes in the air: leap now
                    ctx.actor().leap(ahead.scale(forward).add(0, leap, 0));
                    // The leap impulse is given once, on the tick the eyes clear the water.
                    run.enter(LEAP, 0);
                    return true;
                }
                // Gives up after 80 rise ticks without marking the run done.
                if (run.phaseTicks() > RISE_TIMEOUT) return false;
                // push up toward the surface
                ctx.actor().leap(ahead.scale(0.25).add(0, 0.45, 0));
            }
            case LEAP -> {
                // Reaching the leap phase already counts as a finished breach.
                run.done = true;
                // count becomes 1 once the mount is out of the water and is never reset.
                if (!mount.inWater()) run.count = 1; // cleared the surface
                // Landing only counts after the surface was cleared, so still touching water on
                // the first airborne ticks does not end the leap.
                boolean down = run.count == 1 && (mount.inWater() || mount.onGround());
                // Stays airborne until it comes down or 60 leap ticks pass.
                if (!down && run.phaseTicks() <= AIR_TIMEOUT) return true;
                // back in the water, on the ground, or out of time in the air
                ctx.effects().sound(sound, mount.position(), 1.2f, 0.8f + (float) ctx.rng().nextDouble() * 0.2f);
                // The splash phase lasts a fixed 15 ticks; the sound's pitch varies between 0.8
                // and 1.0.
                run.enter(SPLASH, SPLASH_TICKS);
            }
            case SPLASH -> { if (run.phaseOver()) return false; }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void clientTick(WildView view) {
        MountHost mount = view.mount();
        // a splash burst both when leaving the water and on re-entry
        if ((view.phase() == LEAP || view.phase() == SPLASH) && view.phaseTicks() == 0) {
            // Three upward jets of 12 splash particles each, then 10 bubbles.
            for (int i = 0; i < 3; i++)
                view.effects().particleJet(Id.of("minecraft", "splash"), mount.position(),
                        new Vec3(0, 0.4, 0), 12, mount.width() * 0.6, 0.15);
            view.effects().particles(Id.of("minecraft", "bubble"), mount.position(), 10, mount.width() * 0.5, 0.1);
        }
        // Drips every other tick while airborne, from 40% of the body's height.
        if (view.phase() == LEAP && view.every(2))
            view.effects().particles(Id.of("minecraft", "falling_water"),
                    mount.position().add(0, mount.height() * 0.4, 0), 2, mount.width() * 0.4, 0.0);
    }

    /**
     * Everything but the underwater rise is shown.
     */
    @Override public boolean showing(int phase) { return phase != RISE; }
}
