package com.galvomex.fantasy.core.progression;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Enforces {@link XpSource#capPerMinute} without re-implementing it in every
 * subsystem.
 *
 * <p>Capped XP is dropped, never queued: holding it back and paying it out later
 * would make the cap a delay rather than a limit.
 *
 * <p>Fractional XP accumulates per source: carry forward, emit whole points.
 */
public final class XpLedger {
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    public static final long WINDOW_TICKS = 20 * 60;
    /**
     * Absorbs rounding, so ten awards of 0.1 (summing to 0.9999999999999999) still emit 1 point.
     */
    private static final double SLACK = 1e-9;

    public record Window(long start, double earned) {}

    private final double[] carried = new double[XpSource.values().length];
    private final double[] earnedInWindow = new double[XpSource.values().length];
    private final long[] windowStart = new long[XpSource.values().length];

    /**
     * Long.MIN_VALUE marks a source that has never had a window.
     */
    public XpLedger() {
        Arrays.fill(windowStart, Long.MIN_VALUE);
    }

    /**
     * Records {@code amount} XP from {@code source} at game tick {@code now} and
     * returns how many whole points were actually granted.
     *
     * @param multiplier progression multiplier; never changes the cap, only how
     *                   fast you reach it.
     */
    public int award(XpSource source, double amount, double multiplier, long now) {
        return award(source, amount, 1.0, multiplier, now);
    }

    /**
     * As {@link #award(XpSource, double, double, long)}, with {@code sourceScale}
     * scaling both the amount and the source's cap.
     */
    public int award(XpSource source, double amount, double sourceScale, double multiplier, long now) {
        // The negated comparison also returns 0 for NaN inputs.
        if (!(amount > 0.0 && multiplier > 0.0 && sourceScale > 0.0)) return 0;
        amount *= sourceScale;
        int i = source.ordinal();
        // Windows reset lazily, on the first award after one expires.
        if (windowOver(i, now)) {
            windowStart[i] = now;
            earnedInWindow[i] = 0.0;
        }

        // The multiplier is applied after the cap, so it never raises the cap. Example: cap 90,
        // scale 1, 85 already earned and 10 offered allows 5.
        double allowed = Math.min(amount, Math.max(0.0, source.capPerMinute() * sourceScale - earnedInWindow[i]));
        earnedInWindow[i] += allowed;

        // Example: allowed 5 at multiplier 1.5 carries 7.5, returns 7 and keeps 0.5 for later.
        carried[i] += allowed * multiplier;
        int whole = (int) Math.floor(carried[i] + SLACK);
        carried[i] -= whole;
        return whole;
    }

    private boolean windowOver(int i, long now) {
        // A tick earlier than the window start also opens a fresh window instead of staying
        // capped.
        return windowStart[i] == Long.MIN_VALUE || now - windowStart[i] >= WINDOW_TICKS || now < windowStart[i];
    }

    /** Snapshot of every in-progress window, for persistence. */
    public Map<XpSource, Window> windows(long now) {
        Map<XpSource, Window> running = new EnumMap<>(XpSource.class);
        for (XpSource s : XpSource.values()) {
            int i = s.ordinal();
            // Expired or empty windows are left out of the snapshot.
            if (!windowOver(i, now) && earnedInWindow[i] > 0.0) {
                running.put(s, new Window(windowStart[i], earnedInWindow[i]));
            }
        }
        return running;
    }

    public void restore(XpSource source, Window window) {
        int i = source.ordinal();
        windowStart[i] = window.start();
        // A non-finite or negative earned becomes 0. The start is taken as given, and windowOver
        // resets it if it is stale.
        earnedInWindow[i] = Double.isFinite(window.earned()) ? Math.max(0.0, window.earned()) : 0.0;
    }

    /** How much of {@code source}'s cap remains this window, for tooltips. */
    public double room(XpSource source, long now) {
        int i = source.ordinal();
        return windowOver(i, now) ? source.capPerMinute() : Math.max(0.0, source.capPerMinute() - earnedInWindow[i]);
    }
}
