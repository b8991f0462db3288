package com.galvomex.fantasy.core.progression;

/**
 * Where companion XP can come from, and the per-minute ceiling each is worth.
 *
 * <p>The ceilings are XP <em>per minute</em>, not per action, so the sustainable
 * rate of any source is bounded however often its events fire.
 */
public enum XpSource {
    /** Riding the mount while it moves. */
    RIDDEN(90, false),
    /** The pack following its owner as they travel. */
    FOLLOWED(40, true),
    /** Companions merely standing near their owner. */
    NEAR_OWNER(10, true),
    /** Abilities used, weighted by cooldown. */
    ABILITY(80, false),
    /** Damage in a fight. */
    COMBAT(80, false),
    /** Feeding. */
    FED(30, false),
    /** Breeding. */
    BRED(100, false),
    /** Being tended. */
    TENDED(10, false);

    /** XP per second of qualifying riding. */
    public static final double RIDE_XP_PER_SECOND = 1.5;
    /** A rider must cover at least this many blocks per tick to count as moving. */
    public static final double RIDE_MIN_BLOCKS_PER_TICK = 0.1;
    /** FOLLOWED: one XP per this many blocks the owner travels while their
     * companion is at their side. */
    public static final double FOLLOW_BLOCKS_PER_XP = 10.0;
    /** XP granted for standing near an owner, and how often. */
    public static final int NEARBY_XP = 2;
    /**
     * Every 600 ticks (30 s), 2 XP works out to 4 per minute, under NEAR_OWNER's cap of 10.
     */
    public static final int NEARBY_INTERVAL_TICKS = 600;
    /** How close counts as being near. */
    public static final double NEARBY_RADIUS = 24.0;
    /** Combat XP per point of damage, and the per-hit ceiling that keeps one big
     *  swing from paying out like a long fight. */
    public static final double DAMAGE_XP_PER_POINT = 1.5;
    /**
     * At 1.5 XP per point, this ceiling is reached at about 6.7 damage.
     */
    public static final double MAX_DAMAGE_XP_PER_HIT = 10.0;
    public static final double FED_XP = 3.0;
    public static final double BRED_XP = 25.0;
    public static final double TENDED_XP = 2.0;

    /**
     * The farthest a mount may travel in one tick and still count as ridden.
     */
    public static final double MAX_BLOCKS_PER_TICK = 4.0;

    /**
     * Ability XP for one use: longer cooldowns pay more, up to 20.
     */
    public static double abilityXp(int cooldownTicks) {
        // Example: a 100-tick (5 s) cooldown gives 2 + 0.6 × 5 = 5. The 20 ceiling is reached at
        // 600 ticks.
        return Math.min(20.0, 2.0 + 0.6 * (cooldownTicks / 20.0));
    }

    private final int capPerMinute;
    private final boolean company;

    XpSource(int capPerMinute, boolean company) {
        this.capPerMinute = capPerMinute;
        this.company = company;
    }

    /** True for the pack-wide sources, {@link #FOLLOWED} and {@link #NEAR_OWNER}. */
    public boolean company() {
        return company;
    }

    /**
     * XpLedger applies this per 1200-tick window. RIDDEN's 90 equals 1.5 XP per second sustained
     * for a full minute.
     */
    public int capPerMinute() {
        return capPerMinute;
    }
}
