package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;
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
 * Seeks out and kills prey it can see within the radius: stalk (close the distance), pounce
 * (a leap, or a stoop from above for air hunters, then a strike), feed (stand over the kill a
 * while; the client plays eating sounds). Honours the hunting rule gate. A pouncer that misses
 * goes back to stalking and retries a few times, then gives up.
 *
 * <p>Settings: {@code prey}, {@code radius}, {@code stalk} (walk up slowly first; false = charge),
 * {@code stalk_speed}, {@code chase_speed}, {@code leap} (pounce launch speed), {@code damage},
 * {@code from_air} (stoop from high above the prey; needs a flyer), {@code feed_ticks},
 * {@code sound} (played when the pounce starts).
 */
public final class Hunt implements WildBehavior {

    static final int STALK = 0;
    static final int POUNCE = 1;
    static final int FEED = 2;
    static final int STALK_TIMEOUT = 320;
    static final int POUNCE_TICKS = 16;
    static final int MAX_POUNCES = 3;
    static final double STOOP_HEIGHT = 7.0;

    private final List<IdRef> prey;
    private final int radius;
    private final boolean stalk;
    private final double stalkSpeed;
    private final double chaseSpeed;
    private final double leap;
    private final float damage;
    private final boolean fromAir;
    private final int feedTicks;
    private final Optional<Id> sound;

    Hunt(JsonObjectReader r) {
        this.prey = WildKit.refs(r, "prey", true);
        this.radius = r.integer("radius", 14, 2, 32);
        this.stalk = r.bool("stalk", true);
        this.stalkSpeed = r.number("stalk_speed", 0.55, 0.1, 3.0);
        this.chaseSpeed = r.number("chase_speed", 1.3, 0.1, 3.0);
        this.leap = r.number("leap", 0.7, 0.1, 2.0);
        this.damage = (float) r.number("damage", 6.0, 0.5, 100.0);
        this.fromAir = r.bool("from_air", false);
        this.feedTicks = r.integer("feed_ticks", 60, 1, 1200);
        this.sound = WildKit.id(r, "sound");
    }

    @Override public List<String> phases() {
        return List.of("stalk", "pounce", "feed");
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        if (!ctx.rules().wildHunting()) return Optional.empty();
        if (fromAir && !ctx.actor().canFly()) return Optional.empty();
        MountHost mount = ctx.mount();
        for (var candidate : ctx.wild().prey(mount.position(), radius, prey)) {
            if (!candidate.isAlive()) continue;
            // we only hunt what we can see
            if (!ctx.world().hasLineOfSight(mount.eyePosition(), candidate.eyePosition())) continue;
            WildRun run = new WildRun(entry, pace);
            run.partner = candidate.uuid();
            run.target = candidate.position();
            run.enter(STALK, 0);
            return Optional.of(run);
        }
        return Optional.empty();
    }

    /** Horizontally within {@code distance}, and vertically overlapping the mount (with a little slack). */
    private static boolean within(MountHost mount, EntityRef prey, double distance) {
        double dy = prey.position().y() - mount.position().y();
        return WildKit.flat(mount.position(), prey.position()) <= distance
                && dy > -prey.height() - 0.5 && dy < mount.height() + 0.5;
    }

    private static double pounceRange(MountHost mount, EntityRef prey) {
        return reach(mount, prey) + 1.5;
    }

    private static double reach(MountHost mount, EntityRef prey) {
        return (mount.width() + prey.width()) * 0.5 + 1.0;
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        Optional<EntityRef> found = ctx.actor().entity(run.partner);
        // once the kill has happened the prey is dead or gone: only feeding goes on without it
        if (run.phase() != FEED && (found.isEmpty() || !found.get().isAlive())) return false;
        switch (run.phase()) {
            case STALK -> {
                EntityRef quarry = found.get();
                run.target = quarry.position();
                if (run.phaseTicks() > STALK_TIMEOUT) return false;
                if (fromAir) {
                    Vec3 above = quarry.position().add(0, STOOP_HEIGHT, 0);
                    WildKit.flyTowards(ctx, above, 2.0, 0.9f);
                    if (WildKit.flat(mount.position(), quarry.position()) < 3.0
                            && mount.position().y() > quarry.position().y() + 3.0) {
                        return enterPounce(ctx, run);
                    }
                    return true;
                }
                if (within(mount, quarry, pounceRange(mount, quarry))) return enterPounce(ctx, run);
                if (run.phaseTicks() % 10 == 0) {
                    ctx.actor().walkTo(quarry.position(), stalk ? stalkSpeed : chaseSpeed);
                }
                WildKit.swimTowards(ctx, quarry.position(), chaseSpeed);
                return true;
            }
            case POUNCE -> {
                EntityRef quarry = found.get();
                if (fromAir) {
                    WildKit.flyTowards(ctx, quarry.position(), 0.0, 1.0f);   // stoop: full speed in
                } else if (run.phaseTicks() == 0) {
                    // the leap itself, once, along the approach line
                    Vec3 towards = quarry.position().subtract(mount.position()).withY(0).normalize();
                    ctx.actor().leap(towards.scale(leap).add(0, 0.35, 0));
                } else if (run.phaseTicks() % 4 == 0) {
                    ctx.actor().walkTo(quarry.position(), chaseSpeed);
                }
                WildKit.swimTowards(ctx, quarry.position(), chaseSpeed * 1.5);
                ctx.actor().face(quarry.position());
                if (run.phaseTicks() >= 2 && within(mount, quarry, reach(mount, quarry))) {
                    ctx.actor().strike(quarry, damage);
                    if (!quarry.isAlive()) {
                        run.done = true;
                        run.target = quarry.position();
                        run.enter(FEED, feedTicks);
                    } else {
                        run.count++;          // hit but still standing; stalk and strike again
                        run.enter(STALK, 0);
                    }
                    return true;
                }
                if (run.phaseTicks() > (fromAir ? 48 : POUNCE_TICKS)) {   // missed
                    run.count++;
                    if (run.count >= MAX_POUNCES) return false;
                    run.enter(STALK, 0);
                }
                return true;
            }
            case FEED -> {
                if (fromAir && !mount.onGround()) {
                    WildKit.land(ctx);
                } else {
                    ctx.actor().stop();
                    ctx.actor().face(run.target);
                }
                return !run.phaseOver();
            }
            default -> { return false; }
        }
    }

    private boolean enterPounce(WildContext ctx, WildRun run) {
        if (run.count >= MAX_POUNCES) return false;
        ctx.actor().stop();
        ctx.actor().face(run.target);
        run.enter(POUNCE, 0);
        sound.ifPresent(id -> ctx.effects().sound(id, WildKit.headPosition(ctx.mount()), 1.0f, 1.0f));
        return true;
    }

    @Override public void clientTick(WildView view) {
        // an eating sound at the kill, every 3/4 s
        if (view.phase() == FEED && view.phaseTicks() % 15 == 5) {
            view.wild().localSound(Id.of("minecraft", "entity.generic.eat"),
                    view.muzzle(), 0.6f, 0.8f + (float) view.rng().nextDouble() * 0.3f);
        }
    }

    @Override public boolean showing(int phase) {
        return true;
    }
}
