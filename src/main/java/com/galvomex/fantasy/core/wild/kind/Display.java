package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;

/**
 * The display: a performance in place, shown as a particle pattern around the creature. It can
 * also make the creature glow ({@code light}), play a sound, and emit particles in the
 * creature's own tint.
 */
public final class Display implements WildBehavior {

    /**
     * Index of "display" in phases().
     */
    static final int DISPLAY = 0;

    // --- config -----------------------------------------------------------------------------------
    private final Id particle;
    private final WildKit.Pattern pattern;
    private final int count, interval, ticks, light;
    private final Optional<Id> sound;
    private final int soundInterval;
    private final boolean tinted;

    Display(JsonObjectReader r) {
        particle = r.id("particle", "minecraft");
        pattern = r.enumValue("pattern", WildKit.Pattern.class, WildKit.Pattern.RING);
        count = r.integer("count", 2, 1, 32);
        interval = r.integer("interval", 2, 1, 40);
        ticks = r.integer("ticks", 60, 10, 2_400);
        light = r.integer("light", 0, 0, 15);
        sound = WildKit.id(r, "sound");
        // Separate from "interval" (the particle cadence): the sound plays once at the start,
        // or, with this set, repeats every sound_interval ticks.
        soundInterval = r.integer("sound_interval", 0, 0, 1_200);
        tinted = r.bool("tinted", false);
    }

    @Override public List<String> phases() { return List.of("display"); }

    @Override public boolean tameSafe() { return true; }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry e, double pace) {
        var run = new WildRun(e, pace);
        run.enter(DISPLAY, ticks);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        ctx.actor().stop();                              // a display is a performance on the spot
        // Light 0 means no glow. Any level up to 15 is applied again on every tick.
        if (light > 0) ctx.actor().glow(light);
        // The sound plays on the first tick, and with sound_interval above 0 again on each
        // multiple of it: 20 gives ticks 0, 20 and 40.
        if (sound.isPresent() && (run.phaseTicks() == 0
                || soundInterval > 0 && run.phaseTicks() % soundInterval == 0))
            ctx.effects().sound(sound.get(), WildKit.headPosition(ctx.mount()),
                    1.2f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f);
        // Set on every tick, so a display counts as having happened as soon as it starts.
        run.done = true;
        return !run.phaseOver();
    }

    @Override public void clientTick(WildView view) {
        // Particles appear only every interval ticks, and the tinted ones below follow the same
        // cadence.
        if (!view.every(interval)) return;
        WildKit.pattern(view, pattern, particle, count);
        // Only a creature with a tint gets these, placed at 60% of its height and spread over 60%
        // of its width.
        if (tinted) view.mount().particleTint().ifPresent(rgb -> view.effects().tintedParticles(
                rgb, view.mount().position().add(0, view.mount().height() * 0.6, 0),
                count, view.mount().width() * 0.6));
    }
}
