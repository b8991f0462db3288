package com.galvomex.fantasy.core.progression;

/**
 * How much time a creature has spent together with its player, and the rate
 * that leaves it at.
 *
 * <ul>
 *   <li>time together counts toward a cap of {@link #SPENT_TICKS}, at most
 *       {@link #CHECK_TICKS} per update;</li>
 *   <li>time apart takes banked time away at 1 tick per
 *       {@value #RECOVERY_DIVISOR} ticks apart.</li>
 * </ul>
 *
 * <p>Time is fed to {@link #update(long, boolean)} in arbitrary deltas. The
 * host sees the result only through {@link #rate()}.
 *
 * <p>{@code lastUpdate} starts at {@link #NEVER} ({@link Long#MIN_VALUE}), and
 * the first update only records the clock.
 */
public final class Companionship {

    /** Together time up to which the rate stays full. */
    public static final long FRESH_TICKS = 24_000L;

    /** Together time at which the rate reaches zero; also the cap. */
    public static final long SPENT_TICKS = 72_000L;

    /** How many ticks apart take away one tick of together time. */
    public static final long RECOVERY_DIVISOR = 2L;

    /**
     * The most of one update's gap that counts as together time: 600 ticks,
     * thirty seconds at twenty ticks a second. The rest of the gap counts as
     * time apart.
     */
    public static final long CHECK_TICKS = 600L;

    /** {@code lastUpdate}'s sentinel for "never updated". */
    public static final long NEVER = Long.MIN_VALUE;

    /**
     * Always between 0 and SPENT_TICKS: update caps it, recover floors it and restore clamps it.
     */
    private long together;
    private long lastUpdate = NEVER;

    /**
     * Banks the time since the last update.
     *
     * <p>When {@code together} is true, up to {@link #CHECK_TICKS} of the gap
     * counts as together time and the rest as time apart; otherwise all of it
     * is time apart. Nothing is banked on the first update or when the clock
     * did not move forward.
     *
     * @param now      the host's clock, in ticks
     * @param together whether a player is near
     */
    public void update(long now, boolean together) {
        long last = lastUpdate;
        // The clock is recorded before the early return, so after it goes backwards the next gap
        // is measured from the new, earlier value.
        lastUpdate = now;
        if (last == NEVER || now <= last) {
            return;
        }
        long dt = now - last;
        // For example, a 1000-tick gap spent together is 600 ticks together and 400 apart.
        long voucher = together ? Math.min(dt, CHECK_TICKS) : 0L;
        // Apart time comes off first, so it only eats time banked earlier, never this gap's
        // voucher. From 0, a 1000-tick gap together recovers 400 / 2 = 200, floors at 0, then
        // banks 600. The other order would leave 400.
        recover(dt - voucher);
        this.together = Math.min(SPENT_TICKS, this.together + voucher);
    }

    /** Takes time apart off the banked together time, never below zero. */
    private void recover(long apart) {
        // Integer division drops an odd tick: 5 ticks apart take off 2.
        together = Math.max(0L, together - apart / RECOVERY_DIVISOR);
    }

    /**
     * The current rate: 1 up to {@link #FRESH_TICKS} of together time, 0 from
     * {@link #SPENT_TICKS}, falling linearly in between.
     *
     * @return 1 to 0
     */
    public double rate() {
        if (together <= FRESH_TICKS) {
            return 1.0;
        }
        if (together >= SPENT_TICKS) {
            return 0.0;
        }
        // For example, 48,000 ticks together gives (72,000 - 48,000) / 48,000 = 0.5.
        return (SPENT_TICKS - together) / (double) (SPENT_TICKS - FRESH_TICKS);
    }

    /**
     * The banked time, for the host's persistence.
     *
     * @return banked together time, in ticks
     */
    public long together() {
        return together;
    }

    /**
     * When last updated, in the host's clock.
     *
     * @return the host's tick, or {@link #NEVER}
     */
    public long lastUpdate() {
        return lastUpdate;
    }

    /**
     * Restores persisted state, clamping together time to 0..{@link #SPENT_TICKS}.
     *
     * @param together   together time at save
     * @param lastUpdate the clock at save
     */
    public void restore(long together, long lastUpdate) {
        this.together = Math.max(0L, Math.min(SPENT_TICKS, together));
        // lastUpdate is taken as given. NEVER makes the next update only record the clock.
        this.lastUpdate = lastUpdate;
    }
}
