package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;

/**
 * Settles down on the ground: approach a spot, lie down, sleep for the {@code ticks} range,
 * wake. A player within {@code wake_radius} wakes it early (0 = never). With {@code near_kin}
 * it rests beside a nearby kin running the same behaviour, if there is room to stand there;
 * otherwise where it stands. Only starts on the ground and out of water and lava.
 *
 * <p>Settings: {@code ticks}, {@code wake_radius}, {@code near_kin}, {@code sound} (played
 * while sleeping, every {@code sound_interval} ticks).
 */
public final class Rest implements WildBehavior {

    static final int APPROACH = 0;
    static final int LIE_DOWN = 1;
    static final int SLEEP = 2;
    static final int WAKE = 3;
    static final int LIE_TICKS = 20;
    static final int WAKE_TICKS = 20;

    private final IntRange ticks;
    private final double wakeRadius;
    private final boolean nearKin;
    private final Optional<Id> sound;
    private final int soundInterval;

    Rest(JsonObjectReader r) {
        this.ticks = IntRange.read(r, "ticks", new IntRange(600, 1600), 20, 24_000);
        this.wakeRadius = r.number("wake_radius", 6.0, 0.0, 24.0);
        this.nearKin = r.bool("near_kin", true);
        this.sound = WildKit.id(r, "sound");
        this.soundInterval = r.integer("sound_interval", 80, 10, 1200);
    }

    @Override public List<String> phases() {
        return List.of("approach", "lie_down", "sleep", "wake");
    }

    @Override public boolean tameSafe() {
        return true;
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        if (!ctx.mount().onGround() || ctx.mount().inWater() || ctx.mount().inLava()) {
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        run.target = ctx.mount().position();
        if (nearKin) {
            for (var kin : ctx.wild().kin(16)) {
                // lie beside the first kin running this same behaviour, not atop it
                if (kin.running().filter(entry.name()::equals).isEmpty()) continue;
                Vec3 beside = WildKit.around(kin.ref().position(), ctx.rng().between(0, 360),
                        (kin.ref().width() + ctx.mount().width()) * 0.5 + 0.4);
                if (ctx.actor().canStandAt(beside)) run.target = beside;   // otherwise keep its own spot
                break;
            }
        }
        run.enter(APPROACH, 0);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        switch (run.phase()) {
            case APPROACH -> {
                return switch (WildKit.approach(ctx, run, 0.8, Math.max(0.6, ctx.mount().width() * 0.4))) {
                    case ARRIVED, FAILED -> { run.enter(LIE_DOWN, LIE_TICKS); yield true; }
                    default -> true;
                };
            }
            case LIE_DOWN -> {
                ctx.actor().stop();
                if (run.phaseOver()) run.enter(SLEEP, ticks.pick(ctx.rng()));
                return true;
            }
            case SLEEP -> {
                ctx.actor().stop();
                run.done = true;
                if (wakeRadius > 0 && run.phaseTicks() % 10 == 0) {
                    var intruder = WildKit.nearestPlayer(ctx, wakeRadius, false);
                    if (intruder.isPresent()) {
                        ctx.actor().face(intruder.get().eyePosition());   // look at what woke it
                        run.enter(WAKE, WAKE_TICKS);
                        return true;
                    }
                }
                if (run.phaseOver()) run.enter(WAKE, WAKE_TICKS);
                return true;
            }
            case WAKE -> { return !run.phaseOver(); }
            default -> { return false; }
        }
    }

    @Override public void clientTick(WildView view) {
        if (view.phase() != SLEEP || sound.isEmpty()
                || view.phaseTicks() % soundInterval != soundInterval / 2) return;
        view.wild().localSound(sound.get(), view.head(), 0.4f, 0.8f + (float) view.rng().nextDouble() * 0.1f);
    }

    @Override public boolean showing(int phase) {
        return phase != APPROACH;
    }
}
