/*
 * Runs a two-phase rest. plan looks for a place where the chosen source is present, tick walks the
 * mount there and then holds it still while it heals, and clientTick draws particles during the
 * rest. When the source is missing, plan returns no run, so the behaviour only starts where it can
 * succeed. The target is stored on the WildRun, and the bask length is picked only on arrival.
 */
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

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Soaking up something the animal needs. {@code source} picks what: the sun (day, open to the
 * sky, dry), the warmth of lava or a hot block, a soul block, rain where the mount stands,
 * or moonlight (night, same conditions as the sun). Heals {@code heal} every 40 ticks while it
 * stays, then moves on.
 */
public final class Bask implements WildBehavior {

    /**
     * Chosen once per species from the "source" key, SUN by default; it decides where plan looks
     * and which particle is the default.
     */
    enum Source { SUN, HEAT, SOUL, RAIN, MOON }

    /**
     * Phase numbers; they index the names from phases(), so both must keep the same order.
     */
    static final int APPROACH = 0;
    static final int BASK = 1;

    private final Source source;
    private final int radius;
    private final IntRange ticks;
    private final double heal;
    private final Id particle;

    Bask(JsonObjectReader r) {
        source = r.enumValue("source", Source.class, Source.SUN);
        radius = r.integer("radius", 10, 1, 32);
        // How long the bask phase lasts, picked again from this range on each arrival.
        ticks = IntRange.read(r, "ticks", new IntRange(200, 400), 1, 12000);
        heal = r.number("heal", 1.0, 0.0, 20.0);
        // Without a "particle" id, each source gets its own vanilla particle; a new Source value
        // needs a case here.
        particle = WildKit.id(r, "particle").orElse(Id.of("minecraft", switch (source) {
            case SUN -> "wax_on";
            case HEAT -> "small_flame";
            case SOUL -> "soul";
            case RAIN -> "splash";
            case MOON -> "end_rod";
        }));
    }

    @Override public List<String> phases() { return List.of("approach", "bask"); }
    @Override public boolean tameSafe() { return true; }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        // Sun and moon need the right time of day and open sky; rain basks in place; heat and soul
        // stand beside a matching block.
        Optional<Vec3> spot = switch (source) {
            case SUN   -> (ctx.world().isNight()) ? Optional.empty() : openSky(ctx);
            case MOON  -> (ctx.world().isNight()) ? openSky(ctx) : Optional.empty();
            case RAIN  -> (ctx.wild().rainingAt(head(ctx.mount())))
                    ? Optional.of(ctx.mount().position()) : Optional.empty();
            case HEAT  -> beside(ctx, Set.copyOf(EnumSet.of(Terrain.LAVA, Terrain.HEAT)));
            case SOUL  -> beside(ctx, Set.of(Terrain.SOUL));
        };
        if (spot.isEmpty()) return Optional.empty();
        WildRun run = new WildRun(entry, pace);
        run.target = spot.get();
        run.enter(APPROACH, 0);
        return Optional.of(run);
    }

    /**
     * The block just above the mount's top: the feet block raised by the height rounded up, so a
     * 1.4-high mount checks 2 blocks up.
     */
    private static BlockPos3 head(MountHost mount) {
        return BlockPos3.containing(mount.position()).offset(0, (int) Math.ceil(mount.height()), 0);
    }

    private Optional<Vec3> openSky(WildContext ctx) {
        MountHost mount = ctx.mount();
        // The current spot wins if its head sees the sky and stays dry; otherwise up to four
        // random ground spots are tried.
        if (ctx.world().canSeeSky(head(mount))
                && !ctx.wild().rainingAt(head(mount))) return Optional.of(mount.position());
        for (int attempt = 0; attempt < 4; attempt++) {
            // Distance range min(3, radius) to radius, so a radius of 2 gives exactly 2 rather
            // than an inverted range.
            Optional<Vec3> spot = WildKit.groundSpot(ctx,
                    new IntRange(Math.min(3, radius), radius), Set.of(), Optional.empty());
            if (spot.isPresent()) {
                BlockPos3 top = BlockPos3.containing(spot.get()).offset(0, (int) Math.ceil(mount.height()), 0);
                if (ctx.world().canSeeSky(top) && !ctx.wild().rainingAt(top)) return spot;
            }
        }
        return Optional.empty();
    }

    private Optional<Vec3> beside(WildContext ctx, Set<Terrain> warmth) {
        BlockPos3 centre = BlockPos3.containing(ctx.mount().position());
        // Either finding no block or finding no standing place beside it leaves the result empty.
        return ctx.wild().find(centre, radius, 3, warmth, p -> true)
                .flatMap(block -> WildKit.standBeside(ctx, block));
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        if (run.phase() == APPROACH) {
            // Arrival tolerance is half the width but at least 0.8, so a 2.4-wide mount stops
            // within 1.2 blocks.
            switch (WildKit.approach(ctx, run, 1.0, Math.max(0.8, ctx.mount().width() * 0.5))) {
                case ARRIVED -> run.enter(BASK, ticks.pick(ctx.rng()));
                // A failed approach ends the run without marking it done.
                case FAILED -> { return false; }
                default -> { }
            }
            return true;
        }
        ctx.actor().stop();
        // Heals once per 40 phase ticks, when the count leaves remainder 39.
        if (heal > 0 && (run.phaseTicks() % 40) == 39) ctx.mount().heal((float) heal);
        // Only a bask that runs its full length counts as done.
        if (run.phaseOver()) { run.done = true; return false; }
        return true;
    }

    @Override
    public void clientTick(WildView view) {
        if (view.phase() != BASK) return;
        // Rain particles every 4 ticks, other sources every 12, rising from 80% of the mount's
        // height.
        if (view.every(source == Source.RAIN ? 4 : 12)) {
            MountHost mount = view.mount();
            view.effects().particles(particle,
                    mount.position().add(0, mount.height() * 0.8, 0), 1, mount.width() * 0.4, 0.02);
        }
    }

    @Override public boolean showing(int phase) { return phase == BASK; }
}
