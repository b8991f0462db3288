package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.wild.IntRange;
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
 * Stands still and makes a sound (howl, bugle, hoot, chirrup). With {@code chorus} set, the
 * leader of a call asks idle kin within that range to join in after a {@code chorus_delay}.
 *
 * <p>A call waits out the {@code call_at} wind-up, then sounds at {@code calls} evenly-spaced
 * moments, optionally with a particle fountain on the client.
 */
public final class Call implements WildBehavior {

    /**
     * Index of "call" in phases().
     */
    static final int CALL = 0;

    // --- config -----------------------------------------------------------------------------------
    private final Id sound;
    private final float volume, pitchMin, pitchMax;
    private final int ticks, callAt, calls;
    private final double chorus;
    private final IntRange chorusDelay;
    private final Optional<Id> particle;
    private final int particleCount;

    public Id sound() {
        return sound;
    }

    Call(JsonObjectReader r) {
        sound = r.id("sound", "minecraft");
        volume = (float) r.number("volume", 2.0, 0.1, 8.0);
        var pitch = IntRange.read(r, "pitch_percent", new IntRange(90, 110), 10, 300);
        // Percent becomes a pitch factor, so the default 90..110 gives 0.9..1.1.
        pitchMin = pitch.min() / 100f;
        pitchMax = pitch.max() / 100f;
        ticks = r.integer("ticks", 50, 10, 1_200);
        callAt = r.integer("call_at", 12, 0, 1_200);
        calls = r.integer("calls", 1, 1, 8);
        // A wind-up at or past the end of the call would never reach the sound.
        if (callAt >= ticks)
            throw r.error("call_at", "must come before the call's end (ticks " + ticks + ")");
        // A chorus range of 0 turns invitations off.
        chorus = r.number("chorus", 0, 0, 96);
        chorusDelay = IntRange.read(r, "chorus_delay", new IntRange(10, 40), 0, 400);
        particle = WildKit.id(r, "particle");
        particleCount = r.integer("particle_count", 6, 1, 64);
    }

    @Override public List<String> phases() { return List.of("call"); }

    @Override public boolean tameSafe() { return true; }

    /** The phase ticks at which the sound fires: once, or {@code calls} times evenly across. */
    private boolean callsAt(int phaseTick, int length, int wildTick) {
        if (calls == 1) return phaseTick == wildTick;
        // The calls are spread over what is left after the wind-up. The floor of 1 keeps the
        // modulo from dividing by zero. Example: length 50, wind-up 12 and calls 3 give spacing 38
        // / 3 = 12, so sounds at ticks 12, 24 and 36.
        int spacing = Math.max(1, (length - wildTick) / calls);
        return phaseTick >= wildTick
                && (phaseTick - wildTick) % spacing == 0
                && (phaseTick - wildTick) / spacing < calls;
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry e, double pace) {
        var run = new WildRun(e, pace);
        run.enter(CALL, ticks);
        return Optional.of(run);
    }

    /**
     * Records the caller as partner so that the first tick turns to face it.
     */
    @Override public Optional<WildRun> join(WildContext ctx, WildEntry e, UUID caller, int delayTicks, double pace) {
        var run = new WildRun(e, pace);
        run.partner = caller;
        run.enter(CALL, ticks);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        ctx.actor().stop();                              // the body goes still for the call
        // --- the leader invites idle kin within range to join the chorus ----------------------
        if (run.phaseTicks() == 0 && run.leader && chorus > 0) {
            for (WildWorld.Kin kin : ctx.wild().kin(chorus)) {
                // Busy kin are skipped, and each invited one gets its own random delay from
                // chorus_delay.
                if (kin.idle()) kin.join(run.entry().name(), ctx.mount().uuid(), chorusDelay.pick(ctx.rng()));
            }
        }
        // --- a joined caller turns to face the one it answers ---------------------------------
        if (run.partner != null && run.phaseTicks() == 0)
            ctx.actor().entity(run.partner).ifPresent(caller -> ctx.actor().face(caller.eyePosition()));

        if (callsAt(run.phaseTicks(), run.phaseLength(),
                Math.min(run.paced(callAt), run.phaseLength() - 1))) {
            // The pitch is picked uniformly between the configured minimum and maximum.
            float pitch = pitchMin + (float) ctx.rng().nextDouble() * (pitchMax - pitchMin);
            ctx.effects().sound(sound, WildKit.headPosition(ctx.mount()), volume, pitch);
            // The run counts as done only once a sound has fired.
            run.done = true;
        }
        return !run.phaseOver();
    }

    @Override public void clientTick(WildView view) {
        // Particles are timed from the configured ticks and call_at, without the server's pacing.
        if (particle.isPresent() && callsAt(view.phaseTicks(), ticks, callAt))
            WildKit.pattern(view, WildKit.Pattern.FOUNTAIN, particle.get(), particleCount);
    }
}
