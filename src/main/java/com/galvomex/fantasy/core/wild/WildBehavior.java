package com.galvomex.fantasy.core.wild;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * One thing a wild animal does unasked.
 */
public interface WildBehavior {

    /** Plan a run, or refuse with an empty result. */
    Optional<WildRun> plan(WildContext ctx, WildEntry entry, double demandScale);

    /** One tick of a run; {@code false} when it is over. */
    boolean tick(WildContext ctx, WildRun run);

    /** Called when a run ends; by default stops the body. */
    default void stop(WildContext ctx, WildRun run, boolean interrupted) {
        // An override replaces this, so the body keeps moving unless the override stops it itself.
        ctx.actor().stop();
    }

    /** Client-side tick, for rendering. */
    default void clientTick(WildView view) {}

    /** The names of the run's phases. */
    List<String> phases();

    /** Whether tame mounts may do it; no by default. */
    default boolean tameSafe() {
        return false;
    }

    /** Reactions are looked for ahead of timed picks and may interrupt a run. */
    default boolean reaction() {
        return false;
    }

    /** Whether the memory calls for this reaction now. */
    default boolean triggered(WildContext ctx, WildMemory memory) {
        // WildBrain starts a reaction only when this is true, so a reaction that keeps this
        // default never fires.
        return false;
    }

    /** Join a partner's run after a delay; refused by default. */
    default Optional<WildRun> join(WildContext ctx, WildEntry entry, UUID leader, int ticks, double demandScale) {
        // An empty result makes WildBrain refuse every join offer for this behaviour.
        return Optional.empty();
    }

    /**
     * Whether a run of this may be interrupted by {@code other} in this
     * phase. By default anything but a reaction yields.
     */
    default boolean yields(WildBehavior other, int phase) {
        // WildBrain asks this only about reactions, so by default a timed run yields to any
        // reaction and a reaction to none.
        return !reaction();
    }

    /** Whether the run shows in this phase. */
    default boolean showing(int phase) {
        return true;
    }
}
