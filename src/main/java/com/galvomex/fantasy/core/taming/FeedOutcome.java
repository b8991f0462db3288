package com.galvomex.fantasy.core.taming;

/**
 * The result of one item presentation to a live animal: a heal, a growth
 * step, a temper change and a breeding start, all at once. The runtime
 * applies the non-zero parts.
 *
 * @param heal        health to restore (0 when at full health or the item
 *                    does not heal)
 * @param growth      age ticks to advance toward adulthood (0 when not a
 *                    baby or no growth configured)
 * @param temperDelta temper change; 0 when the temper stays as it is
 * @param startLove   whether this item puts the animal in love
 */
public record FeedOutcome(float heal, int growth, int temperDelta, boolean startLove) {

    /** A feed that changes nothing. */
    public static final FeedOutcome NONE = new FeedOutcome(0, 0, 0, false);

    /** Did this feeding accomplish anything worth consuming the item for? */
    public boolean consumed() {
        // The test is != 0, not > 0, so any temper change is reason enough to spend the item. An
        // outcome equal to NONE is never consumed.
        return heal > 0 || growth > 0 || temperDelta != 0 || startLove;
    }

}
