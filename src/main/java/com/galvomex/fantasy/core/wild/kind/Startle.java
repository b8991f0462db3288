package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildMemory;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A startled response, triggered by a player inside its radius. It is a
 * reaction behaviour. The {@link Response} decides what is done:
 *
 * <ul>
 *   <li>{@code flee} runs to a ground spot away from the player</li>
 *   <li>{@code retreat} stands still for {@code ticks}</li>
 *   <li>{@code freeze} stands still for {@code ticks}</li>
 *   <li>{@code blink} vanishes and reappears a short way off</li>
 *   <li>{@code dive} (water) leaps down and away</li>
 *   <li>{@code take_off} (flying) flies away and up, then lands</li>
 *   <li>{@code burrow} (soft ground) hides until no player is near</li>
 *   <li>{@code puff} stands still, shedding rings of particles</li>
 * </ul>
 *
 * Phases: react, hold.
 */
public final class Startle implements WildBehavior {

    static final int REACT = 0;
    static final int HOLD = 1;

    /** how long the shock lasts before anything happens */
    static final int REACT_TICKS = 8;

    /** how long a take-off climbs before it may land again */
    static final int TAKE_OFF_TICKS = 50;

    /** how long a fleeing creature may keep running */
    static final int ESCAPE_TICKS = 240;

    enum Response { FLEE, RETREAT, FREEZE, BLINK, DIVE, TAKE_OFF, BURROW, PUFF }

    private final Response response;

    /** how close a player must come to trigger it */
    private final double radius;

    /** how long to sit out the threat */
    private final IntRange ticks;

    /** whether a sneaking player can pass unnoticed */
    private final boolean sneakOk;

    /** shown when startled, and as rings while puffing */
    private final Optional<Id> particle;

    /** played when startled */
    private final Optional<Id> sound;

    Startle(JsonObjectReader r) {
        this.response = r.enumValue("response", Response.class, Response.FLEE);
        if (!r.has("response"))
            throw r.error("response", "is required");
        this.radius = r.number("radius", 6.0, 1.0, 24.0);
        this.ticks = IntRange.read(r, "ticks", new IntRange(40, 100), 5, 2400);
        this.sneakOk = r.bool("sneak_ok", true);
        this.particle = WildKit.id(r, "particle");
        this.sound = WildKit.id(r, "sound");
    }

    @Override public List<String> phases() {
        return List.of("react", "hold");
    }

    @Override public boolean reaction() {
        return true;
    }

    private double radius(WildContext ctx) {
        return radius * ctx.rules().wildStartleDistance();
    }

    @Override public boolean triggered(WildContext ctx, WildMemory memory) {
        double reach = radius(ctx);
        if (reach <= 0) return false; // startling turned off
        if (ctx.actor().airborne()) return false; // already airborne
        return WildKit.nearestPlayer(ctx, reach, !sneakOk).isPresent();
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        MountHost mount = ctx.mount();
        Optional<EntityRef> scare = WildKit.nearestPlayer(ctx, radius(ctx) * 1.5, !sneakOk);
        Vec3 from = scare.map(EntityRef::position)
                .orElse(mount.position().add(WildKit.facing(mount)));
        WildKit.debug(ctx, () -> entry.name() + ": startled by "
                + scare.map(EntityRef::position).map(String::valueOf).orElse("nobody"));

        // the response has to fit where we actually stand
        switch (response) {
            case DIVE -> { if (!mount.inWater()) return Optional.empty(); }
            case TAKE_OFF -> { if (!ctx.actor().canFly()) return Optional.empty(); }
            case BURROW -> {
                if (!mount.onGround()
                        || !ctx.wild().isAny(WildKit.below(mount), Terrain.SOFT))
                    return Optional.empty();
            }
            default -> {}
        }

        WildRun run = new WildRun(entry, pace);
        run.anchor = from;

        if (response == Response.FLEE || response == Response.BLINK) {
            // a spot away from the scare, to run or blink to
            IntRange away = response == Response.FLEE
                    ? new IntRange(8, 12) : new IntRange(5, 9);
            run.target = WildKit.groundSpot(ctx, away, Set.of(),
                    Optional.of(from)).orElse(null);
            if (run.target == null) return Optional.empty();
        }
        run.enter(REACT, REACT_TICKS);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();

        if (run.phase() == REACT) {
            ctx.actor().stop();
            if (run.phaseTicks() == 0) {
                ctx.actor().face(run.anchor.add(0, 1.5, 0));
                sound.ifPresent(id -> ctx.effects().sound(id,
                        WildKit.headPosition(mount), 1.0f,
                        1.0f + (float) ctx.rng().nextDouble() * 0.2f));
            }
            if (run.phaseOver()) {
                run.enter(HOLD, ticks.pick(ctx.rng()));
                run.done = true; // started the response; now it plays
                if (response == Response.TAKE_OFF) {
                    Vec3 away = mount.position().subtract(run.anchor)
                            .withY(0).normalize();
                    run.target = mount.position().add(away.scale(10)).add(0, 6, 0);
                }
                if (response == Response.FLEE) {
                    ctx.actor().walkTo(run.target, 1.6);
                } else if (response == Response.BLINK) {
                    if (!ctx.actor().blinkTo(run.target)) {
                        return false; // cannot vanish; end here
                    }
                }
            }
            return true;
        }

        // ---- hold: ride it out ----
        Vec3 away = mount.position().subtract(run.anchor).withY(0).normalize();
        switch (response) {
            case FLEE -> {
                WildKit.swimTowards(ctx, run.target, 1.6);
                boolean clear = WildKit.flat(mount.position(), run.target) < 1.5;
                return !clear && (run.phaseTicks() <= 5
                        || ctx.actor().walking() || mount.inWater())
                        && run.phaseTicks() < ESCAPE_TICKS;
            }
            case RETREAT, FREEZE, PUFF -> ctx.actor().stop();
            case BLINK -> run.hide(run.phaseTicks() < 4); // gone, then back
            case DIVE -> {
                if (run.phaseTicks() < 20) {
                    ctx.actor().leap(away.scale(0.3).add(0, -0.2, 0)); // down and away
                    return true;
                }
                return false; // dive over
            }
            case TAKE_OFF -> {
                if (run.target == null)
                    run.target = mount.position().add(away.scale(10)).add(0, 6, 0);
                if (run.phaseTicks() < TAKE_OFF_TICKS) {
                    if (!WildKit.flyTowards(ctx, run.target, 1.5, 1.0f)) return true;
                }
                return !WildKit.land(ctx) && run.phaseTicks() < ESCAPE_TICKS;
            }
            case BURROW -> {
                run.hide(true);
                ctx.actor().stop(); // sunk, waiting it out
                // from time to time, check whether the player has gone
                if (run.phaseTicks() > 40 && run.phaseTicks() % 10 == 0
                        && WildKit.nearestPlayer(ctx, radius(ctx) * 1.5, true).isEmpty()) {
                    return false;
                }
            }
            default -> {}
        }
        return !run.phaseOver();
    }

    @Override public void clientTick(WildView view) {
        if (view.phase() == REACT && view.phaseTicks() == 0) {
            MountHost mount = view.mount();
            particle.ifPresent(id -> WildKit.pattern(view, WildKit.Pattern.BURST, id, 14));
            if (response == Response.BURROW) {
                view.wild().blockParticles(WildKit.below(mount),
                        mount.position().add(0, 0.2, 0), 20, mount.width() * 0.5);
                view.wild().blockSound(WildKit.below(mount), mount.position(), true, 1.0f);
            }
        }
        if (view.phase() == HOLD && response == Response.PUFF && view.every(6)) {
            particle.ifPresent(id -> WildKit.pattern(view, WildKit.Pattern.RING, id, 3));
        }
    }
}
