package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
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
import com.galvomex.fantasy.core.wild.WildWorld;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Meet a kin, square up, trade blows, part. The leader picks an idle kin in
 * {@link #plan} and asks it to join; the partner enters through {@link #join}.
 * Width-aware standoff: the gap comes from the mounts' own widths, so small and
 * large mounts each fight at distances that fit them.
 *
 * <pre>{@code
 * { "kind": "spar", "style": "clash", "radius": 12, "ticks": 120,
 *   "impact_sound": "minecraft:entity.goat.ram_impact", "impact_interval": 24 }
 * }</pre>
 */
public final class Spar implements WildBehavior {
    /**
     * Phase numbers are positions in phases(): approach 0 through part 3.
     */
    static final int APPROACH = 0;
    static final int SQUARE_UP = 1;
    static final int BOUT = 2;
    static final int PART = 3;

    /** How long the two stand facing each other before the first exchange. */
    static final int SQUARE_TICKS = 20;
    /** The beat after the last exchange, before either walks off. */
    static final int PART_TICKS = 12;
    /** Ticks to reach the partner before giving up. */
    static final int APPROACH_TIMEOUT = 200;

    enum Style { CLASH, CHASE }

    private final Style style;
    private final int radius;
    private final int ticks;
    private final Id impactSound;
    private final int impactInterval;
    private final Id particle;

    Spar(JsonObjectReader r) {
        style = r.enumValue("style", Style.class, Style.CLASH);
        radius = r.integer("radius", 12, 2, 32);
        ticks = r.integer("ticks", 120, 20, 2400);
        impactSound = WildKit.id(r, "impact_sound").orElse(Id.of("minecraft", "entity.goat.ram_impact"));
        impactInterval = r.integer("impact_interval", 24, 8, 200);
        particle = WildKit.id(r, "particle").orElse(Id.of("minecraft", "crit"));
    }

    @Override public List<String> phases() { return List.of("approach", "square_up", "bout", "part"); }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        // The mount needs footing on ground or in water; an airborne mount does not spar.
        if (!ctx.mount().onGround() && !ctx.mount().inWater()) {
            return Optional.empty();
        }
        for (WildWorld.Kin kin : ctx.wild().kin(radius)) {
            // Only idle, adult, untamed kin are asked.
            if (!kin.idle() || kin.baby() || kin.tame()) {
                continue;
            }
            // The kin may refuse to join; then try the next one.
            if (kin.join(entry.name(), ctx.mount().uuid(), 0)) {
                WildRun run = new WildRun(entry, pace);
                run.partner = kin.ref().uuid();
                // Only the leader plays the impact sound and runs the chase course.
                run.leader = true;
                run.enter(APPROACH, 0);
                return Optional.of(run);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<WildRun> join(WildContext ctx, WildEntry entry, UUID partner, int delayTicks, double pace) {
        // The partner applies the same footing rule as the leader.
        if (!ctx.mount().onGround() && !ctx.mount().inWater()) {
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        run.partner = partner;
        // leader is not set on this side, so the partner takes the follower's branches.
        run.enter(APPROACH, 0);
        return Optional.of(run);
    }

    /** The standoff: half of both mounts' widths plus one block. */
    private static double gap(MountHost mount, EntityRef other) {
        // Example: widths 0.9 and 1.4 give 0.5 × 2.3 + 1 = 2.15 blocks.
        return (mount.width() + other.width()) * 0.5 + 1.0;
    }

    /**
     * Whether the partner, looked up within 32 blocks, is still running this
     * same behavior.
     */
    private static boolean partnerStays(WildContext ctx, WildRun run) {
        // The kin's running behavior name must equal this entry's name; a missing kin or an empty
        // running() fails.
        return ctx.wild().kin(run.partner, 32.0)
            .flatMap(k -> k.running())
            .filter(run.entry().name()::equals)
            .isPresent();
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        Optional<EntityRef> found = ctx.actor().entity(run.partner);
        // A missing or dead partner ends the run at once, on either side.
        if (found.isEmpty() || !found.get().isAlive()) {
            return false;
        }
        // The stay check skips the first 30 ticks, then runs every 20 ticks (40, 60, …).
        if (run.ticks() > 30 && run.ticks() % 20 == 0 && !partnerStays(ctx, run)) {
            return false;
        }
        EntityRef other = found.get();
        Vec3 here = mount.position();
        Vec3 there = other.position();
        double gap = gap(mount, other);

        switch (run.phase()) {
            case APPROACH -> {
                // This uses horizontal distance only, with 0.6 of slack over the gap.
                if (here.subtract(there).withY(0.0).length() <= gap + 0.6) {
                    // Close enough: square up.
                    ctx.actor().stop();
                    run.enter(SQUARE_UP, SQUARE_TICKS);
                } else {
                    // Give up if the partner is not reached in time; otherwise
                    // re-path every ten ticks as it moves, swimming if in water.
                    if (run.phaseTicks() > APPROACH_TIMEOUT) {
                        return false;
                    }
                    if (run.phaseTicks() % 10 == 0) {
                        ctx.actor().walkTo(there, 0.9);
                    }
                    WildKit.swimTowards(ctx, there, 0.9);
                }
            }
            case SQUARE_UP -> {
                ctx.actor().stop();
                ctx.actor().face(other.eyePosition());
                if (run.phaseOver()) {
                    // The bout lasts ticks (20 to 2400).
                    run.enter(BOUT, ticks);
                }
            }
            case BOUT -> {
                run.done = true;
                if (style == Style.CLASH) {
                    ctx.actor().face(other.eyePosition());
                    // Example: interval 24 gives impacts at 12, 36 and 60, and charges 8 ticks
                    // earlier, at 4, 28 and 52.
                    if (impactAt(run.phaseTicks())) {
                        // Both fighters spring back on each impact; only the
                        // leader plays the sound, so it is heard once.
                        Vec3 back = here.subtract(there).withY(0.0).normalize();
                        ctx.actor().leap(back.scale(0.28).add(0.0, 0.12, 0.0));
                        if (run.leader) {
                            ctx.effects().sound(impactSound,
                                here.add(there).scale(0.5).add(0.0, mount.height() * 0.6, 0.0),
                                1.4f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f);
                        }
                    } else if (impactAt(run.phaseTicks() + impactInterval / 3)) {
                        // A third of an interval before the clash, charge at the other.
                        ctx.actor().walkTo(there, 1.4);
                    }
                } else if (run.leader) {
                    // Chase: the leader runs to random points around the arena, re-aimed in bursts.
                    if (run.phaseTicks() % 30 == 0) {
                        if (run.anchor == null) {
                            // The arena centre is fixed where the leader stood at its first burst.
                            run.anchor = here;
                        }
                        ctx.actor().walkTo(WildKit.around(run.anchor, ctx.rng().between(0.0, 360.0),
                            ctx.rng().between(3.0, 7.0)), 1.4);
                    }
                } else if (run.phaseTicks() % 5 == 0) {
                    // The follower gives chase.
                    ctx.actor().walkTo(there, 1.5);
                }
                if (run.phaseOver()) {
                    // The mount stands still for PART_TICKS, then the run ends.
                    run.enter(PART, PART_TICKS);
                }
            }
            case PART -> {
                // Stand down briefly, then stop.
                ctx.actor().stop();
                if (run.phaseOver()) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Impact ticks: once per interval, half an interval in. */
    private boolean impactAt(int tick) {
        // Example: interval 24 hits at 12, 36 and 60; interval 9 hits at 4, 13 and 22.
        return tick % impactInterval == impactInterval / 2;
    }

    @Override
    public void clientTick(WildView view) {
        // Particles fall on the same impact ticks as the server's leap and sound, for each
        // fighter.
        if (view.phase() != BOUT || style != Style.CLASH || !impactAt(view.phaseTicks())) {
            return;
        }
        Vec3 at = view.head().add(WildKit.facing(view.mount()).scale(0.6));
        view.effects().particleJet(particle, at, new Vec3(0.0, 0.15, 0.0), 10, 0.3, 0.2);
    }

    @Override public boolean showing(int phase) { return phase == BOUT; }
}
