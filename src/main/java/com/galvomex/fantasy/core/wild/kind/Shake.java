package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildMemory;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;

/**
 * Shake off water (or lava) once back on dry ground. The soaking is tracked in
 * {@link WildMemory} and checked in {@link #triggered}.
 *
 * <pre>{@code
 * { "kind": "shake" }
 * }</pre>
 */
public final class Shake implements WildBehavior {
    static final int SHAKE = 0;
    /** Fewest ticks out of the water or lava before the shake starts. */
    static final int SOONEST = 6;
    /** Past this many ticks out of the water or lava, the soaking is forgotten without a shake. */
    static final int LATEST = 100;

    private final boolean lava;
    private final int ticks;
    private final Id particle;
    private final Id sound;

    Shake(JsonObjectReader r) {
        String after = r.string("after", "water");
        // Any value other than water or lava fails the load.
        if (!after.equals("water") && !after.equals("lava")) {
            throw r.error("after", "must be water or lava");
        }
        this.lava = after.equals("lava");
        this.ticks = r.integer("ticks", 30, 10, 200);
        this.particle = WildKit.id(r, "particle")
            .orElse(Id.of("minecraft", lava ? "flame" : "splash"));
        this.sound = WildKit.id(r, "sound").orElse(Id.of("minecraft", "entity.wolf.shake"));
    }

    @Override public List<String> phases() { return List.of("shake"); }
    @Override public boolean tameSafe() { return true; }
    @Override public boolean reaction() { return true; }

    /** Clears the soaking this shake is for, water or lava. */
    private void shookOff(WildMemory memory) {
        if (lava) {
            memory.cooled();
        } else {
            memory.dried();
        }
    }

    @Override
    public boolean triggered(WildContext ctx, WildMemory memory) {
        MountHost mount = ctx.mount();
        // A water shake reads only the water state; a lava shake reads only the lava state.
        boolean soaked = lava ? memory.scorched() : memory.wet();
        int since = lava ? memory.sinceLava() : memory.sinceWater();
        // Only when soaked, out of the liquid and standing on the ground.
        if (!soaked || mount.inWater() || mount.inLava() || !mount.onGround()) {
            return false;
        }
        if (since > LATEST) {
            // Too long ago: forget the soaking without shaking.
            shookOff(memory);
            return false;
        }
        // Together with the check above, a shake starts only when since is 6 to 100, inclusive.
        if (since < SOONEST) {
            return false;
        }
        // The soaking is cleared before returning true, so the next check does not trigger again.
        shookOff(memory);
        return true;
    }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        WildRun run = new WildRun(entry, pace);
        run.enter(SHAKE, ticks);
        return Optional.of(run);
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        // Stand dead still; the sound lands early in the shake, once.
        ctx.actor().stop();
        // Pitch varies from 0.9 to 1.1.
        if (run.phaseTicks() == 2) {
            ctx.effects().sound(sound, ctx.mount().position().add(0.0, ctx.mount().height() * 0.5, 0.0),
                0.9f, 0.9f + (float) ctx.rng().nextDouble() * 0.2f);
        }
        run.done = true;
        // The run lasts ticks (10 to 200), then ends.
        return !run.phaseOver();
    }

    @Override
    public void clientTick(WildView view) {
        // No spray in the last quarter of the shake.
        if (view.phaseTicks() > ticks * 3 / 4 || !view.every(2)) {
            return;
        }
        MountHost mount = view.mount();
        Vec3 middle = mount.position().add(0.0, mount.height() * 0.6, 0.0);
        for (int i = 0; i < 4; i++) {
            // Each jet gets a random, upward-tilted direction of length 0.3. It starts 0.45 times
            // the width out from the middle along that direction.
            Vec3 out = new Vec3(view.rng().between(-1.0, 1.0), view.rng().between(0.1, 0.6),
                view.rng().between(-1.0, 1.0)).normalize().scale(0.3);
            view.effects().particleJet(particle, middle.add(out.scale(mount.width() * 1.5)), out, 1, 0.05, 0.05);
        }
    }
}
