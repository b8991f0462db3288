package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A flying mount in the open sky: climb out to a point over where it stands,
 * circle there for a while, then come down to land.
 *
 * <p>Circling lasts {@code ticks}; the descent gives up after
 * {@link #DESCEND_TIMEOUT}. With {@code skim} the mount circles low over open
 * water instead of climbing.</p>
 *
 * <p>{@code storm} adds a passing thunderstorm: electric sparks around a
 * soaring mount, plus the occasional lightning strike nearby.</p>
 *
 * <pre>{@code
 * { "kind": "soar", "altitude": 16, "circle": 10, "ticks": [300, 600],
 *   "sound": "minecraft:entity.parrot.fly", "sound_interval": 200, "storm": false }
 * }</pre>
 */
public final class Soar implements WildBehavior {
    /**
     * Phase numbers are positions in phases(): climb 0, circle 1, descend 2.
     */
    static final int CLIMB = 0;
    static final int CIRCLE = 1;
    static final int DESCEND = 2;
    /** Safety valve for the descent leg, so a bad read can't strand it aloft. */
    static final int DESCEND_TIMEOUT = 300;
    /** How far past the mount the orbit's lead point sits, in degrees. */
    static final double LEAD = 30.0;

    private final int altitude;
    private final double circle;
    private final IntRange ticks;
    private final boolean storm;
    private final boolean skim;
    private final Optional<Id> sound;
    private final int soundInterval;

    Soar(JsonObjectReader r) {
        altitude = r.integer("altitude", 16, 2, 64);
        circle = r.number("circle", 10.0, 3.0, 48.0);
        ticks = IntRange.read(r, "ticks", new IntRange(300, 600), 20, 12000);
        storm = r.bool("storm", false);
        skim = r.bool("skim", false);
        sound = WildKit.id(r, "sound");
        soundInterval = r.integer("sound_interval", 120, 20, 2400);
    }

    @Override public List<String> phases() { return List.of("climb", "circle", "descend"); }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        if (!ctx.actor().canFly()) {
            return Optional.empty();
        }
        MountHost mount = ctx.mount();
        BlockPos3 head = BlockPos3.containing(mount.position()).offset(0, (int) Math.ceil(mount.height()), 0);
        // Climbing needs sky above the mount's head; skimming checks for sky above the water
        // instead.
        if (!skim && !ctx.world().canSeeSky(head)) {
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        if (skim) {
            // Skim over open water instead of climbing: pick water with sky
            // above it and circle a little over its surface.
            Optional<BlockPos3> water = ctx.wild().find(
                BlockPos3.containing(mount.position()), 12, 4, Set.of(Terrain.WATER),
                pos -> ctx.world().canSeeSky(pos.offset(0, 1, 0)));
            if (water.isEmpty()) {
                return Optional.empty();
            }
            int surface = ctx.wild().surfaceY(water.get().x(), water.get().z());
            // surfaceY gives Integer.MIN_VALUE when there is no surface; then the top of the water
            // block is used. Example: surface 62 gives a skim height of 63.5.
            double skimY = (surface == Integer.MIN_VALUE ? water.get().y() + 1 : surface) + 1.5;
            run.anchor = new Vec3(water.get().x() + 0.5, skimY, water.get().z() + 0.5);
        } else {
            // Climb to altitude above the ground beneath the mount.
            int ground = ctx.wild().surfaceY((int) Math.floor(mount.position().x()),
                (int) Math.floor(mount.position().z()));
            // This uses the same MIN_VALUE fallback, to the mount's own height. Example: ground 64
            // and altitude 16 give anchor y 80.
            double base = ground == Integer.MIN_VALUE ? mount.position().y() : ground;
            run.anchor = new Vec3(mount.position().x(), base + altitude, mount.position().z());
        }
        // Climb has no phase length; tick leaves it by its own rules.
        run.enter(CLIMB, 0);
        return Optional.of(run);
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        switch (run.phase()) {
            case CLIMB -> {
                // The climb aims at the orbit's edge ahead of the mount, circle blocks out from
                // the centre.
                Vec3 climbTo = run.anchor.add(WildKit.facing(mount).scale(circle));
                boolean there = WildKit.flyTowards(ctx, climbTo, 2.0, 0.9f);
                // Circling starts on arrival within 2 blocks, after 200 ticks, or once within 1.5
                // blocks of anchor height after 20 ticks.
                if (there || run.phaseTicks() > 200
                    || (Math.abs(mount.position().y() - run.anchor.y()) < 1.5 && run.phaseTicks() > 20)) {
                    run.enter(CIRCLE, ticks.pick(ctx.rng()));
                }
            }
            case CIRCLE -> {
                run.done = true;
                // Lead the orbit so we smoothly arrive rather than abruptly turn on the far point.
                double angle = WildKit.yawTowards(run.anchor, mount.position()) + LEAD;
                // The target is always 30° further round than the mount's bearing from the centre,
                // so the mount keeps chasing around the ring.
                Vec3 next = WildKit.around(run.anchor, angle, circle);
                // Skimming flies a little slower.
                WildKit.flyTowards(ctx, next, 0.0, skim ? 0.7f : 0.85f);
                // With the default interval of 120, the sound plays at circle ticks 40, 160, 280
                // and so on.
                if (sound.isPresent() && run.phaseTicks() % soundInterval == soundInterval / 3) {
                    ctx.effects().sound(sound.get(), WildKit.headPosition(mount), 2.5f,
                        0.9f + (float) ctx.rng().nextDouble() * 0.2f);
                }
                // Storm: now and then a lightning strike on the ground nearby.
                if (storm && run.phaseTicks() % 60 == 30 && ctx.rng().chance(0.6)) {
                    Vec3 strike = WildKit.around(mount.position(), ctx.rng().between(0.0, 360.0),
                        ctx.rng().between(6.0, 16.0));
                    int y = ctx.wild().surfaceY((int) Math.floor(strike.x()), (int) Math.floor(strike.z()));
                    if (y != Integer.MIN_VALUE) {
                        ctx.effects().lightning(strike.withY(y));
                    }
                }
                // When the circling time is up, come down to land.
                if (run.phaseOver()) {
                    run.enter(DESCEND, DESCEND_TIMEOUT);
                }
            }
            case DESCEND -> {
                // The run ends once land reports touchdown or the timeout runs out.
                if (WildKit.land(ctx) || run.phaseOver()) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clientTick(WildView view) {
        MountHost mount = view.mount();
        // Client effects run only while circling, matching showing.
        if (view.phase() != CIRCLE) {
            return;
        }
        // Storm: sparks drifting around the body.
        if (storm && view.every(3)) {
            view.effects().particles(Id.of("minecraft", "electric_spark"),
                mount.position().add(0.0, mount.height() * 0.5, 0.0), 3, mount.width() * 0.8, 0.1);
        }
        // Skim mode: a thin spray off the water as it cuts.
        if (skim && view.every(6)) {
            view.effects().particles(Id.of("minecraft", "splash"),
                mount.position().add(0.0, -1.2, 0.0), 3, 0.4, 0.0);
        }
    }

    @Override public boolean showing(int phase) { return phase == CIRCLE; }
}
