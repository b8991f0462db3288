package com.galvomex.fantasy.core.port;

import java.time.MonthDay;

/**
 * The rules a server runs under, read at the moment a cast needs them.
 */
public interface ServerRules {

    /** Whether flight is permitted on this server at all. */
    boolean flightEnabled();

    /** Whether flight is permitted within the named dimension. */
    boolean flightAllowedIn(String dimensionId);

    /** Highest altitude flight may reach. */
    double flightMaxAltitude();

    /** Ceiling on flight speed. */
    double flightMaxSpeed();

    /** Seconds after combat before flight may resume. */
    int flightCombatLockoutSeconds();

    /** Whether a stalled flier takes fall damage. */
    boolean fallDamageOnStall();

    /** Whether abilities may damage blocks. */
    boolean allowBlockDamage();

    /** Whether abilities may harm other players. */
    boolean allowPvp();

    /** Whether web shots may hit other players. */
    boolean webShotPvp();

    /** Today, for the calendar-keyed mechanics. */
    MonthDay today();

    /** The multiplier ability effect durations are stretched by. */
    default double abilityEffectDuration() {
        // 1.0 leaves durations as given, and effectTicks short-circuits on exactly this value.
        return 1.0;
    }

    /** {@code ticks} stretched by the ability effect multiplier, clamped to at least one tick. */
    default int effectTicks(int ticks) {
        double duration = abilityEffectDuration();
        // At exactly 1.0 ticks is returned unchanged, so zero or negative ticks pass through
        // without the one-tick floor.
        if (duration == 1.0) {
            return ticks;
        }
        // Widened to long before multiplying so a large tick count cannot overflow; capped at
        // Integer.MAX_VALUE and floored at 1. 30 ticks at 1.5 gives 45; 1 tick at 0.2 rounds to 0
        // and becomes 1.
        return (int) Math.max(1, Math.min((long) Integer.MAX_VALUE, Math.round((long) ticks * duration)));
    }

    // Settings for wild behaviour; the defaults enable everything at normal strength.

    default boolean wildBehaviors() {
        // These are all true by default, so a back without the settings keeps every wild behaviour
        // on.
        return true;
    }

    default boolean wildBlockChanges() {
        return true;
    }

    default boolean wildHunting() {
        return true;
    }

    default boolean wildForageFinds() {
        return true;
    }

    default boolean wildHoarding() {
        return true;
    }

    /**
     * Multipliers, where 1.0 is normal strength.
     */
    default double wildActivity() {
        return 1.0;
    }

    default double wildStartleDistance() {
        return 1.0;
    }

    default double wildWebLifetime() {
        return 1.0;
    }
}
