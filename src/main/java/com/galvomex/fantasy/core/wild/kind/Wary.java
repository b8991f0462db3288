package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildMemory;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildWorld;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Flees whoever it notices and alerts its herd, unless a player holding a
 * lure stands still long enough to calm it.
 *
 * <p>Three phases: {@link #FLEE} gets somewhere else, {@link #WATCH} stays
 * put and decides, {@link #TEMPTED} stays while being lured. Config sets the
 * stand-off (radius, sneak_radius, keep), how far the alarm reaches its herd
 * (herd, 0 for none), its gait (speed), the lure items (lure), how long it
 * stays alert once nobody is around (calm_ticks) and its moves (style: bolt,
 * skittish, evasive, circle, scuttle).
 */
public final class Wary implements WildBehavior {

    static final int FLEE = 0;                  ///< running
    static final int WATCH = 1;                 ///< stopped, deciding
    static final int TEMPTED = 2;               ///< stopped, being lured
    static final double SPRINT_FACTOR = 1.5;    ///< how much farther it notices a sprinter
    static final double STILL = 0.05;           ///< moving less than this is standing still, blocks per tick
    static final int TEMPT_AFTER = 20;          ///< ticks of stillness before a feeder is believed
    static final double CURIOUS_DISTANCE = 2.5; ///< ground kept between the mob and a still feeder
    static final double TEMPTED_FLINCH = 0.3;   ///< blocks the feeder may close before it spooks again
    static final int MAX_TICKS = 1200;          ///< longest a run may last
    static final int RELEG_TICKS = 20;          ///< how often the mob picks a fresh place to run to
    static final int WATCH_AT_LEAST = 10;       ///< a detected player is worth at least this much watching
    static final double CIRCLE_INSIDE = 2.0;    ///< a circler picks its ground this much inside the ring
    static final int CIRCLE_LEGS = 4;

    enum Style { BOLT, SKITTISH, EVASIVE, CIRCLE, SCUTTLE }

    private final Style style;
    private final double radius;
    private final double sneakRadius;
    private final double keep;
    private final double track;
    private final double speed;
    private final List<IdRef> lure;
    private final int calmTicks;
    private final double herd;

    Wary(final JsonObjectReader r) {
        this.style = r.enumValue("style", Style.class, Style.BOLT);
        // The reader needs a default, but a missing style is rejected here, so BOLT is never
        // silently kept.
        if (!r.has("style")) {
            throw r.error("style", "is required");
        }
        this.radius = r.number("radius", 10.0, 2.0, 32.0);
        // Capped at radius so a crouching player is never noticed farther off than a walking one;
        // radius 3 gives a default of 3.
        this.sneakRadius = r.number("sneak_radius", Math.min(4.0, this.radius), 0.0, this.radius);
        // At least radius, so the mob runs until it is beyond noticing range; radius 10 gives a
        // default of 14.
        this.keep = r.number("keep", this.radius + 4.0, this.radius, 48.0);
        // Tracking covers both the stand-off and the sprint reach; radius 10 with keep 14 gives
        // 15, and the largest possible value is 48.
        this.track = Math.max(this.keep, this.radius * SPRINT_FACTOR);
        this.speed = r.number("speed", 1.4, 0.2, 3.0);
        this.lure = WildKit.refs(r, "lure", false);
        this.calmTicks = r.integer("calm_ticks", 60, 10, MAX_TICKS);
        this.herd = r.number("herd", 12.0, 0.0, 32.0);
    }

    @Override
    public List<String> phases() {
        return List.of("flee", "watch", "tempted");
    }

    @Override
    public boolean reaction() {
        return true;
    }

    @Override
    public boolean yields(final WildBehavior other, final int phase) {
        // only a startle interrupts, and only while fleeing
        return other instanceof Startle && phase == FLEE;
    }

    @Override
    public boolean triggered(final WildContext ctx, final WildMemory memory) {
        if (ctx.actor().airborne()) {
            return false;
        }
        return this.noticed(ctx).isPresent();
    }

    /** The nearest player this mob's eyes and ears would reach. */
    private Optional<EntityRef> noticed(final WildContext ctx) {
        final Vec3 at = ctx.mount().position();
        EntityRef best = null;
        double bestDistance = Double.MAX_VALUE;
        // Queried at the widest reach, a sprinter's; each player is then held to their own reach,
        // which never exceeds it since sneak_radius is at most radius.
        for (final EntityRef player : ctx.world().playersNear(at, this.radius * SPRINT_FACTOR)) {
            final double reach;
            if (player.crouching()) {
                reach = this.sneakRadius;
            } else if (player.sprinting()) {
                reach = this.radius * SPRINT_FACTOR;
            } else {
                reach = this.radius;
            }
            final double distance = WildKit.flat(player.position(), at);
            // The strict comparison keeps the first of two equally near players.
            if (distance <= reach && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The nearest living player still within tracking range. */
    private Optional<EntityRef> nearest(final WildContext ctx) {
        final Vec3 at = ctx.mount().position();
        EntityRef best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final EntityRef player : ctx.world().playersNear(at, this.track)) {
            final double distance = WildKit.flat(player.position(), at);
            if (player.isAlive() && distance <= this.track && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    @Override
    public Optional<WildRun> plan(final WildContext ctx, final WildEntry entry, final double pace) {
        final Optional<EntityRef> player = this.noticed(ctx);
        if (player.isEmpty()) {
            return Optional.empty();
        }
        final WildRun run = new WildRun(entry, pace);
        run.partner = player.get().uuid();
        run.anchor = player.get().position();
        // An empty lure list means there is no lure at all.
        if (!this.lure.isEmpty() && player.get().holds(this.lure)) {
            // a player holding the lure is watched rather than fled
            run.enter(WATCH, 0);
        } else {
            this.enterFlee(run);
        }
        return Optional.of(run);
    }

    @Override
    public Optional<WildRun> join(final WildContext ctx, final WildEntry entry, final UUID partner,
                                  final int delayTicks, final double pace) {
        // A herd member joins against the nearest player in tracking range, even one it hasn't
        // noticed itself; its partner becomes that player, not the mob that raised the alarm.
        final Optional<EntityRef> player = this.nearest(ctx);
        if (player.isEmpty()) {
            return Optional.empty();
        }
        final WildRun run = new WildRun(entry, pace);
        run.partner = player.get().uuid();
        run.anchor = player.get().position();
        // A negative delay counts as none.
        run.delay = Math.max(0, delayTicks);
        // Joiners never lead, so they never raise a second alarm.
        run.leader = false;
        this.enterFlee(run);
        return Optional.of(run);
    }

    @Override
    public boolean tick(final WildContext ctx, final WildRun run) {
        final MountHost mount = ctx.mount();
        // Hard cap on any run, whatever the phase.
        if (run.ticks() > run.paced(MAX_TICKS)) {
            return false;
        }
        final Optional<EntityRef> near = this.threat(ctx, run);
        if (near.isEmpty()) {
            // nobody around: land if airborne, then stay alert for calm_ticks
            ctx.actor().stop();
            // The calm countdown only advances once the mob is on the ground.
            if (ctx.actor().airborne()) {
                WildKit.land(ctx);
                return true;
            }
            // count doubles as the calm counter: calm_ticks ticks in a row with nobody around end
            // the run, and any threat resets it.
            return ++run.count < run.paced(this.calmTicks);
        }
        run.count = 0;
        final EntityRef threat = near.get();
        if (!threat.uuid().equals(run.partner)) {
            // a different player: start watching afresh
            run.partner = threat.uuid();
            // Clearing the anchor makes the next tick not still, so the new player has to earn
            // stillness from scratch.
            run.anchor = null;
            run.streak = 0;
        }
        final Vec3 there = threat.position();
        // Stillness compares with last tick's position; moving up to 0.05 blocks counts as still.
        final boolean still = run.anchor != null && WildKit.flat(there, run.anchor) <= STILL;
        // How much nearer the player got this tick: 5.0 last tick and 4.6 now gives 0.4, past
        // TEMPTED_FLINCH.
        final double closer = run.anchor == null ? 0.0
            : WildKit.flat(mount.position(), run.anchor) - WildKit.flat(mount.position(), there);
        // Updated only after both checks above have used the old position.
        run.anchor = there;
        run.streak = still ? run.streak + 1 : 0;
        final double gap = WildKit.flat(mount.position(), there);
        // a sprinting player holding the lure doesn't count
        final boolean luring = !this.lure.isEmpty() && threat.holds(this.lure) && !threat.sprinting();
        // Calming takes run.paced(TEMPT_AFTER) still ticks in a row with the lure out.
        final boolean calmed = luring && run.streak >= run.paced(TEMPT_AFTER);
        switch (run.phase()) {
            // Fleeing again waits at least WATCH_AT_LEAST ticks; with radius 10 a moving watcher
            // sets it off inside 7 blocks.
            case WATCH -> {
                ctx.actor().stop();
                ctx.actor().face(threat.eyePosition());
                if (calmed) {
                    run.enter(TEMPTED, 0);
                } else if (run.phaseTicks() >= run.paced(WATCH_AT_LEAST)
                        && (threat.sprinting() || (!still && gap < this.radius * 0.7))) {
                    // a sprinter, or the watcher closing in, sends it off again
                    this.enterFlee(run);
                }
                return true;
            }
            case TEMPTED -> {
                if (!luring) {
                    // lure put away: flee
                    this.enterFlee(run);
                    return true;
                }
                // Only a step that closes more than 0.3 blocks in one tick counts; shuffling in
                // place does not.
                if (!still && closer > TEMPTED_FLINCH) {
                    // the feeder stepped closer: back to watching
                    run.enter(WATCH, 0);
                    return true;
                }
                run.done = true;
                ctx.actor().face(threat.eyePosition());
                // It stops CURIOUS_DISTANCE from its own edge: width 1.0 keeps 3.0 blocks between
                // the two.
                if (still && gap > CURIOUS_DISTANCE + mount.width() * 0.5) {
                    // edge towards a still feeder, re-issuing the walk every tenth tick
                    if (run.phaseTicks() % 10 == 0) {
                        ctx.actor().walkTo(there, 0.5);
                    }
                } else {
                    ctx.actor().stop();
                }
                return true;
            }
            default -> {
                run.done = true;
                // Only the run's leader raises the alarm, and herd 0 turns it off.
                if (run.leader && !run.signalled && this.herd > 0.0) {
                    // one alarm per run, not one per tick of running
                    run.signalled = true;
                    for (final WildWorld.Kin kin : ctx.wild().kin(this.herd)) {
                        // Busy or tamed kin are left alone; each joiner starts after a random 0 to
                        // 5 tick delay.
                        if (kin.idle() && !kin.tame()) {
                            kin.join(run.entry().name(), mount.uuid(), ctx.rng().nextInt(6));
                        }
                    }
                }
                // A lure-holder standing still long enough calms it even while it is fleeing.
                if (calmed) {
                    ctx.actor().stop();
                    run.enter(TEMPTED, 0);
                    return true;
                }
                return this.flee(ctx, run, threat, gap);
            }
        }
    }

    /**
     * The player to react to: the watched partner while still in range, unless
     * someone else is noticed; otherwise whoever is noticed, or the nearest.
     */
    private Optional<EntityRef> threat(final WildContext ctx, final WildRun run) {
        final Vec3 at = ctx.mount().position();
        EntityRef watched = null;
        if (run.partner != null) {
            for (final EntityRef player : ctx.world().playersNear(at, this.track)) {
                if (player.isAlive() && player.uuid().equals(run.partner)
                        && WildKit.flat(player.position(), at) <= this.track) {
                    watched = player;
                }
            }
        }
        final Optional<EntityRef> intruder = this.noticed(ctx);
        // The partner stays the threat unless someone else is noticed, so a newcomer within
        // noticing range takes over.
        if (watched != null && (intruder.isEmpty() || intruder.get().uuid().equals(watched.uuid()))) {
            return Optional.of(watched);
        }
        // With nobody noticed, the nearest player within tracking range still keeps it reacting,
        // so stepping out of noticing range doesn't end the run.
        return intruder.isPresent() ? intruder : this.nearest(ctx);
    }

    /** The bearing away from every known player, not just the trigger - so a beast hemmed in between two runs for the gap, not at whoever it saw first. */
    private double awayYaw(final WildContext ctx, final Vec3 at, final EntityRef threat) {
        double x = 0.0;
        double z = 0.0;
        for (final EntityRef player : ctx.world().playersNear(at, this.track)) {
            final double dx = at.x() - player.position().x();
            final double dz = at.z() - player.position().z();
            final double lengthSqr = dx * dx + dz * dz;
            // A player standing on the mob is skipped: its direction is undefined and the division
            // below would blow up.
            if (!player.isAlive() || lengthSqr < 1e-6 || lengthSqr > this.track * this.track) {
                continue;
            }
            // Each player pushes along its direction divided by distance: one at 2 blocks adds
            // 0.5, one at 8 adds 0.125, so nearer players weigh more.
            x += dx / lengthSqr;
            z += dz / lengthSqr;
        }
        if (x * x + z * z < 1e-8) {
            // the pulls cancel out: run straight away from the threat
            return WildKit.yawTowards(threat.position(), at);
        }
        return WildKit.yawTowards(at, at.add(new Vec3(x, 0, z)));
    }

    /**
     * Clears the leg, the flying flag and the leg history, so flee() picks a fresh spot and CIRCLE
     * and EVASIVE count legs from zero.
     */
    private static void enterFlee(final WildRun run) {
        run.target = null;
        run.goal = FLEE;
        run.spots.clear();
        run.enter(FLEE, 0);
    }

    private boolean flee(final WildContext ctx, final WildRun run, final EntityRef threat, final double gap) {
        final MountHost mount = ctx.mount();
        if (run.target == null) {
            this.leg(ctx, run, threat);
            if (run.target == null) {
                // boxed in with nowhere to run: watching is all that is left
                run.enter(WATCH, 0);
                return true;
            }
        }
        final boolean far = gap >= this.keep;
        final double across = WildKit.flat(mount.position(), run.target);
        // goal FLEE + 1 marks a flying leg, as set in leg().
        if (run.goal == FLEE + 1) {
            // flying: keep above the target until far enough or too long, then land
            if (far || run.phaseTicks() > 400) {
                // WATCH starts only once land reports true; until then landing is retried each
                // tick.
                if (WildKit.land(ctx)) {
                    run.enter(WATCH, 0);
                }
                return true;
            }
            // Hovers 4 blocks above the target and picks a new leg once within CIRCLE_INSIDE of
            // it.
            WildKit.flyTowards(ctx, run.target.add(0.0, 4.0, 0.0), 1.5, 1.0F);
            if (across < CIRCLE_INSIDE) {
                this.leg(ctx, run, threat);
            }
            return true;
        }
        // Walking is re-issued every ten ticks or whenever the actor has stopped; swimming is
        // steered every tick and never gives up for lack of a route.
        if (mount.inWater()) {
            WildKit.swimTowards(ctx, run.target, this.speed);
        } else if ((run.phaseTicks() % 10 == 0 || !ctx.actor().walking())
                && !ctx.actor().walkTo(run.target, this.speed) && across >= 1.5) {
            // no route and still far off: stop and watch
            run.enter(WATCH, 0);
            return true;
        }
        final boolean reached = across < 1.5;
        // A leg ends on arrival, or every RELEG_TICKS while the player is still inside keep.
        if (reached || (run.phaseTicks() > 0 && run.phaseTicks() % RELEG_TICKS == 0 && !far)) {
            // SKITTISH stops after a single leg, any style stops once past keep, and CIRCLE after
            // CIRCLE_LEGS legs.
            if (this.style == Style.SKITTISH || far || (this.style == Style.CIRCLE && run.spots.size() >= CIRCLE_LEGS)) {
                run.enter(WATCH, 0);
                return true;
            }
            this.leg(ctx, run, threat);
        }
        return true;
    }

    /** Picks the next spot to run to: the style decides how far and which way. */
    private void leg(final WildContext ctx, final WildRun run, final EntityRef threat) {
        final MountHost mount = ctx.mount();
        final Vec3 at = mount.position();
        final Vec3 there = threat.position();
        // A circler takes its bearing from the threat alone, since its spots are measured from the
        // threat.
        final double away = this.style == Style.CIRCLE ? WildKit.yawTowards(there, at) : this.awayYaw(ctx, at, threat);
        final boolean flies = ctx.actor().canFly() && !mount.inWater();
        final boolean swims = !flies && mount.inWater();
        // goal tells flee() whether this leg is flown.
        run.goal = flies ? FLEE + 1 : FLEE;
        run.target = null;
        final double distance = switch (this.style) {
            // With keep 14 a bolt runs 18 blocks, 27 when flying.
            case BOLT -> this.keep + 4.0;
            case SKITTISH -> ctx.rng().between(4.0, 7.0);
            case EVASIVE -> ctx.rng().between(5.0, 8.0);
            // Measured from the player, so each leg stays on a ring keep - 2 around them.
            case CIRCLE -> this.keep - CIRCLE_INSIDE;
            case SCUTTLE -> ctx.rng().between(4.0, 6.0);
        } * (flies ? SPRINT_FACTOR : 1.0);
        final double[] bearings = switch (this.style) {
            // Bearings are tried in order and the first usable one wins.
            case BOLT, SKITTISH -> new double[]{away, away - 30.0, away + 30.0};
            case EVASIVE -> // alternate sides so every leg goes a different way
                run.spots.size() % 2 == 0 ? new double[]{away + 70.0, away + 100.0, away - 70.0}
                    : new double[]{away - 70.0, away - 100.0, away + 70.0};
            case CIRCLE -> new double[]{away + 50.0, away - 50.0, away};
            case SCUTTLE -> new double[]{away + 90.0, away - 90.0, away};
        };
        Vec3 base = this.style == Style.CIRCLE ? there : at;
        Vec3 fallback = null;
        for (final double yaw : bearings) {
            // Flying or swimming takes the point as is, at the mob's current height; on land
            // spotAt may find nothing.
            final Optional<Vec3> spot = flies || swims ? Optional.of(WildKit.around(base, yaw, distance).withY(at.y()))
                : WildKit.spotAt(ctx, base, yaw, distance);
            if (spot.isEmpty()) {
                continue;
            }
            // The sight line aims at the mob's mid-height at the spot.
            if (this.style == Style.EVASIVE
                    && ctx.world().hasLineOfSight(threat.eyePosition(), spot.get().add(0.0, mount.height() * 0.5, 0.0))) {
                // the whole trick: out of the hunter's sight, not just out of reach
                if (fallback == null) {
                    fallback = spot.get();
                }
                continue;
            }
            run.target = spot.get();
            break;
        }
        // If every usable spot was in sight, the first of them is used.
        if (run.target == null) {
            run.target = fallback;
        }
        if (run.target != null) {
            // Leg history: its size drives the EVASIVE alternation and the CIRCLE leg limit.
            run.spots.add(BlockPos3.containing(run.target));
        }
    }
}
