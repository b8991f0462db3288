package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;

/**
 * Measures movement in windows: the start, displacement, mode and tick
 * counts of each window, plus the glide ledger carried across windows.
 */
public final class MovementWindow {

    /** Ticks a reported propel speed keeps counting after the ability stops reporting it. */
    public static final int PROPEL_GRACE_TICKS = 10;
    /** Cap on real ticks carried over from one window into the next. */
    public static final double MAX_OWED_TICKS = 20.0;

    /**
     * A closed window. {@code ticks} counts the ticks spent in {@code mode};
     * {@code realTicks} is the wall-clock time in ticks, 0 when it could not
     * be measured.
     */
    public record Finished(Vec3 start, Vec3 delta, MovementMode mode,
                           int ticks, int surfaceTicks, int propelTicks,
                           double propelSpeed, double realTicks,
                           double path, int movedTicks, int moves,
                           Glide glide) {

        /** Path defaults to the straight delta, moved ticks to all ticks; no moves, no glide. */
        public Finished(Vec3 start, Vec3 delta, MovementMode mode,
                        int ticks, int surfaceTicks, int propelTicks,
                        double propelSpeed, double realTicks) {
            // The straight-line length stands in for the path, so these windows report no detour.
            this(start, delta, mode, ticks, surfaceTicks, propelTicks,
                    propelSpeed, realTicks, delta.length(), ticks, 0, null);
        }

        /** A window without a wall clock: {@code realTicks} is 0. */
        public Finished(Vec3 start, Vec3 delta, MovementMode mode,
                        int ticks, int surfaceTicks, int propelTicks,
                        double propelSpeed) {
            this(start, delta, mode, ticks, surfaceTicks, propelTicks, propelSpeed, 0.0);
        }

        /**
         * Example: 10 counted ticks against 12.4 real ticks gives 12.4. Without a clock realTicks
         * is 0, and the counted ticks decide.
         */
        public double allowedTicks() {
            return Math.max(ticks, realTicks);
        }
    }

    /** The glide ledger attached to a window that closed in GLIDING mode. */
    public static final class Glide {
        private final MovementMode entry;
        private final int ticks;
        private final double bank;
        /** Push credit carried into this window. */
        private final double credit;
        /** Entry ticks taken when the glide started. */
        private final int entryTicks;
        /** Times the glide reopened after folding. */
        private final int reopens;
        /** Glide tick of the last reopen, or -1 for none. */
        private final int reopenedAt;
        // Outputs, filled in when the glide is judged; settle carries them on.
        private boolean judged;
        private int ticksAfter;
        private double bankAfter;

        public Glide(MovementMode entry, int ticks, double bank,
                     double credit, int entryTicks, int reopens, int reopenedAt) {
            this.entry = entry; this.ticks = ticks; this.bank = bank;
            this.credit = credit; this.entryTicks = entryTicks;
            this.reopens = reopens; this.reopenedAt = reopenedAt;
        }

        public MovementMode entry() {
            return entry;
        }

        public int ticks() {
            return ticks;
        }

        public double bank() {
            return bank;
        }

        public double credit() {
            return credit;
        }

        public int entryTicks() {
            return entryTicks;
        }

        public int reopens() {
            return reopens;
        }

        public int reopenedAt() {
            return reopenedAt;
        }

        /** Records the glide ticks and bank after judging, for {@link #settle} to carry on. */
        void judged(int ticks, double bank) {
            judged = true;
            ticksAfter = ticks;
            bankAfter = bank;
        }
    }

    private Vec3 start, last;
    private MovementMode mode;
    private int ticks, surfaceTicks, propelTicks;
    private double propelSpeed, path;
    private int movedTicks, moves;
    /** Whether the window saw a grounded tick. */
    private boolean touchedDown;
    private double lastPropelSpeed;
    private int propelGrace;
    /** Wall-clock stamp of the window start; -1 when there is none. */
    private long startMillis = -1;
    private double owedTicks;
    /** The mode of the most recently closed window. */
    private MovementMode lastMode;
    /** The mode before the current window's mode. */
    private MovementMode before;
    /** Entry ticks derived from latency by {@link #roundTrip}; 20 until the first measurement. */
    private int entryTicks = 20;
    /** A glide continuing across windows. */
    private boolean gliding;
    private MovementMode glideEntry;
    private int glideTicks;
    private double glideBank;
    private int glideEntryTicks;
    private boolean folded;
    private int reopens;
    private int reopenedAt = -1;
    /** Upward push credit carried across the glide. */
    private double credit;
    /**
     * This holds only the credit gained in the open window. It is cleared when a window closes and
     * on idle.
     */
    private double windowCredit;
    /** Highest upward push speed seen, decaying by 0.02 per tick. */
    private double pushSpeed = Double.NEGATIVE_INFINITY;

    public Finished tick(Vec3 position, MovementMode currentMode, boolean atSurface) {
        return tick(position, currentMode, atSurface, 0.0);
    }

    public Finished tick(Vec3 position, MovementMode currentMode, boolean atSurface, double abilityPropelSpeed) {
        return tick(position, currentMode, !currentMode.isAirborne(), atSurface, abilityPropelSpeed, -1L, 0.0);
    }

    /**
     * Adds one tick to the open window. Returns the closed window when the
     * mode changed or the window reached 10 ticks, otherwise null.
     */
    public Finished tick(Vec3 position, MovementMode currentMode, boolean grounded, boolean atSurface,
                         double abilityPropelSpeed, long nowMillis, double millisPerTick) {
        // A reported speed keeps counting for PROPEL_GRACE_TICKS ticks after reports stop.
        // Example: after a last report of 0.8, the next ten ticks of 0 still count 0.8, and the
        // eleventh counts nothing.
        double propel = abilityPropelSpeed;
        if (propel > 0.0) {
            lastPropelSpeed = propel;
            propelGrace = PROPEL_GRACE_TICKS;
        } else if (propelGrace > 0) {
            propelGrace--;
            propel = lastPropelSpeed;
        }
        // This runs before the opening check, so the push decays and the grace counts down on the
        // tick that opens a window too.
        slowPush();
        // The opening tick only sets the start; its movement is not counted.
        if (start == null) {
            begin(position, currentMode, nowMillis);
            return null;
        }
        ticks++;
        double dx = position.x() - last.x();
        double dy = position.y() - last.y();
        double dz = position.z() - last.z();
        double step = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A tick without movement adds to ticks but not to movedTicks.
        if (step > 0.0) {
            path += step;
            movedTicks++;
        }
        last = position;
        touchedDown |= grounded;
        if (atSurface) surfaceTicks++;
        if (propel > 0.0) {
            propelTicks++;
            propelSpeed = Math.max(propelSpeed, propel);
        }
        // The closing tick's movement goes to the window being closed, even when the mode has
        // already changed. The next window starts at this same position, so no distance falls
        // between windows.
        if (currentMode == mode && ticks < 10) return null;
        Finished finished = finished(position, nowMillis, millisPerTick);
        begin(position, currentMode, nowMillis);
        return finished;
    }

    public void noteMove() {
        if (start != null) moves++;
    }

    /** Credits the extra rise of a faster upward push than any still owed. */
    public void pushedUp(MovementSpec spec, double upward) {
        // The negated test also ignores a NaN speed. Only the difference in pushRise between the
        // new speed and the held one is added, so a held push is not credited twice.
        if (!(upward > pushSpeed)) return;
        double sink = MovementLimits.requiredSink(spec);
        double gain = MovementLimits.pushRise(upward, sink) - MovementLimits.pushRise(pushSpeed, sink);
        pushSpeed = upward;
        credit += gain;
        windowCredit += gain;
    }

    public void roundTrip(int latencyTicks) {
        entryTicks = MovementLimits.entryTicks(latencyTicks);
    }

    /** Closes the open window; null when none is open or it has no ticks. */
    public Finished finish(long nowMillis, double millisPerTick) {
        // A window that was opened but never ticked is dropped and returns null.
        if (start != null && ticks != 0) {
            Finished finished = finished(last, nowMillis, millisPerTick);
            start = null;
            return finished;
        }
        start = null;
        return null;
    }

    /** A tick with no window measured; keeps the glide ledger in step with the server mode. */
    public void idle(MovementMode serverMode, boolean grounded) {
        start = null;
        owedTicks = 0;
        slowPush();
        windowCredit = 0;
        MovementMode previous = lastMode;
        lastMode = serverMode;
        // Touching ground, or any server mode other than GLIDING or GROUND, ends the glide. An
        // airborne GROUND tick only folds it.
        if (gliding && (grounded || serverMode != MovementMode.GLIDING && serverMode != MovementMode.GROUND)) {
            endGlide();
        } else if (serverMode == MovementMode.GLIDING && !grounded) {
            if (!gliding) {
                startGlide(previous);
            } else if (folded) {
                reopens++;
                reopenedAt = glideTicks;
            }
            folded = false;
            glideTicks++;
        } else if (gliding) {
            folded = true;
        }
        // Credit is kept only while a glide is open.
        if (!gliding) credit = 0;
    }

    private Glide glide() {
        double pushed = windowCredit;
        // This is cleared on every close, so each window carries only the credit gained within it.
        windowCredit = 0;
        if (mode != MovementMode.GLIDING) {
            // A grounded window that never touched down only folds the glide.
            if (gliding && mode == MovementMode.GROUND && !touchedDown) {
                folded = true;
                return null;
            }
            if (gliding) endGlide();
            // A window that never touched ground passes its push credit on to a following glide.
            // Any grounded tick drops it.
            credit = touchedDown ? 0 : pushed;
            return null;
        }
        if (!gliding) {
            // before is the mode of the previously closed window, so the glide records the mode it
            // was entered from.
            startGlide(before);
        } else if (folded) {
            folded = false;
            reopens++;
            reopenedAt = glideTicks;
        }
        return new Glide(glideEntry, glideTicks, glideBank, credit, glideEntryTicks, reopens, reopenedAt);
    }

    private void startGlide(MovementMode entry) {
        gliding = true;
        glideEntry = entry;
        glideTicks = 0;
        glideBank = 6.0;
        // This is fixed when the glide starts. A later roundTrip does not change it for this
        // glide.
        glideEntryTicks = entryTicks;
        folded = false;
        reopens = 0;
        reopenedAt = -1;
    }

    private void endGlide() {
        gliding = false;
        folded = false;
        credit = 0;
    }

    private Finished finished(Vec3 end, long nowMillis, double millisPerTick) {
        Finished finished = new Finished(start, end.subtract(start), mode, ticks, surfaceTicks, propelTicks,
                propelSpeed, realTicks(nowMillis, millisPerTick), path, movedTicks, moves, glide());
        // This is set only after the window is built. begin copies it into before for the next
        // window.
        lastMode = mode;
        return finished;
    }

    private void slowPush() {
        // The push decays 0.02 per call. Example: a push of 0.5 falls to 0.3 after ten ticks, so a
        // push of 0.4 then earns credit again.
        if (pushSpeed != Double.NEGATIVE_INFINITY) pushSpeed -= 0.02;
    }

    /** Wall-clock ticks since the window began plus owed ticks; 0 without a clock. */
    private double realTicks(long nowMillis, double millisPerTick) {
        // Example: 550 ms at 50 ms per tick plus 1.5 owed gives 12.5. A clock that runs backwards
        // counts as 0 elapsed. Without a clock the owed ticks are dropped.
        if (nowMillis >= 0 && startMillis >= 0 && !(millisPerTick <= 0.0)) {
            return Math.max(0L, nowMillis - startMillis) / millisPerTick + owedTicks;
        }
        owedTicks = 0;
        return 0.0;
    }

    /** Carries unused real ticks and the judged glide results into the next window. */
    public void settle(Finished window, double usedTicks) {
        // Example: 12.5 real ticks with 10 used carries 2.5. Unused time above 20 is cut to 20,
        // overuse carries 0, and a non-finite usedTicks clears it.
        owedTicks = Double.isFinite(usedTicks)
                ? Math.max(0.0, Math.min(MAX_OWED_TICKS, window.realTicks() - usedTicks)) : 0.0;
        Glide glide = window.glide();
        // The results apply only when the glide was judged and is still open. The credit that was
        // carried into the window is spent, never going below 0.
        if (glide != null && glide.judged && gliding) {
            glideTicks = glide.ticksAfter;
            glideBank = glide.bankAfter;
            credit = Math.max(0.0, credit - glide.credit);
        }
    }

    /** Drops the open window without closing it. */
    public void reset() {
        // An open window still records its mode, so the next window's before holds that mode.
        if (start != null) lastMode = mode;
        start = null;
        owedTicks = 0;
    }

    private void begin(Vec3 position, MovementMode currentMode, long nowMillis) {
        start = position;
        last = position;
        // A stamp of -1 passes through, and realTicks reads 0 for that window.
        startMillis = nowMillis;
        before = lastMode;
        mode = currentMode;
        ticks = 0;
        surfaceTicks = 0;
        propelTicks = 0;
        propelSpeed = 0;
        path = 0;
        movedTicks = 0;
        moves = 0;
        touchedDown = false;
    }
}
