package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One entity running one behaviour: the mount's wild-side state.
 */
public final class WildRun {

    private final WildEntry entry;
    /**
     * phase and phaseLength both start at 0, so phaseOver() is true until the first enter.
     */
    private int phase;
    /** Ticks into the current phase, {@code 0} at entry. */
    private int phaseTicks;
    /** How many ticks the current phase lasts, after pacing. */
    private int phaseLength;
    /** Never reset across phases. */
    private int ticks;
    private boolean hidden;
    private boolean entered;
    /**
     * Package-private so wild-side code can set it without a setter.
     */
    boolean tame;
    /** Fraction of the authored pace the run's clocks follow, at most 1. */
    private final double pace;

    /** Closest-approach tracking, reset on each phase entry. */
    double closest = Double.MAX_VALUE;
    int closestAt;

    // Per-behaviour scratch: all optional, each written before it is read.
    public Vec3 target;
    public BlockPos3 block;
    /** Shared role-binders' partner. */
    public java.util.UUID partner;
    /** Whether this run leads; {@code true} by default. */
    public boolean leader = true;
    public Vec3 anchor;
    public int count;
    public int goal;
    public int streak;
    public boolean signalled;
    public final List<BlockPos3> spots = new ArrayList<>();
    public int delay;
    /** Set by a behaviour when it has finished. */
    public boolean done;
    public WildWorld.ItemSighting item;

    public WildRun(WildEntry entry, double pace) {
        this.entry = Objects.requireNonNull(entry, "entry");
        // A pace that is zero, negative, NaN or infinite falls back to full pace, and anything
        // above 1 is clamped to 1.
        this.pace = pace <= 0 || !Double.isFinite(pace) ? 1 : Math.min(1, pace);
    }

    public WildRun(WildEntry entry) {
        this(entry, 1);
    }

    public WildEntry entry() {
        return entry;
    }

    public int phase() {
        return phase;
    }

    public int phaseTicks() {
        return phaseTicks;
    }

    public int ticks() {
        return ticks;
    }

    public int phaseLength() {
        return phaseLength;
    }

    /** Whether the current phase has run its length. */
    public boolean phaseOver() {
        return phaseTicks >= phaseLength;
    }

    public boolean tame() {
        return tame;
    }

    public boolean hidden() {
        return hidden;
    }

    public void hide(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Scale an authored countdown to the run's pace. Spans of at most ten ticks pass
     * untouched, scaled spans never drop below ten, and at full pace nothing is scaled.
     */
    public int paced(int ticks) {
        // At pace 0.5: 100 becomes 50, 15 rounds to 8 and is raised to 10, 8 is left at 8, and -3
        // becomes 0.
        if (pace >= 1 || ticks <= PACED_FLOOR) return Math.max(0, ticks);
        return Math.max(PACED_FLOOR, (int) Math.round(ticks * pace));
    }

    /** Spans up to this many ticks are left unscaled by {@link #paced}, and scaled ones stay at or above it. */
    public static final int PACED_FLOOR = 10;

    /** Begin a phase that runs for {@code length} ticks. */
    public void enter(int next, int length) {
        this.phase = next;
        this.phaseTicks = 0;
        // A non-positive length means the phase is over at once.
        this.phaseLength = length <= 0 ? 0 : paced(length);
        // Every phase starts visible, so a behaviour that stays hidden across phases must hide
        // again after each enter.
        this.hidden = false;
        this.entered = true;
        // Closest-approach tracking restarts so each phase measures only its own approach.
        this.closest = Double.MAX_VALUE;
        this.closestAt = 0;
    }

    /**
     * Age the run by one tick. The {@code entered} flag swallows the first pass after
     * {@link #enter} so the phase's first tick stays at phaseTicks 0.
     */
    void advance() {
        // The total count includes the entry tick that phaseTicks skips.
        ticks++;
        if (entered) {
            entered = false;
        } else {
            phaseTicks++;
        }
    }

    /** Clear the entry flag and restart the phase clock. */
    void started() {
        // Unlike enter, this keeps the phase, its length, the hidden flag and closest-approach
        // tracking.
        entered = false;
        phaseTicks = 0;
    }
}
