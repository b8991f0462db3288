package com.galvomex.fantasy.core.taming;

/**
 * Feed-an-item-N-times taming as pure arithmetic. {@link #offer} takes the
 * feeds already on record and returns the state after one more feed.
 *
 * <p>Covers the armor veto (an armored animal refuses the feed when the
 * challenge asks for no armor) and the saturation of the counter (feeds past
 * completion leave the progress at the count).</p>
 */
public final class ChallengeProgress {

    /**
     * What giving one feed did.
     *
     * @param status    how the feed resolved
     * @param progress  feeds on record after this one (unchanged on a
     *                  rejection), never more than the count
     * @param remaining feeds still to go (count - progress)
     */
    public record Step(Status status, int progress, int remaining) {

        /** Did the animal accept the item (and spend it)? */
        public boolean accepted() {
            return status != Status.REJECTED_ARMOR;
        }

    }

    /** How a single feed resolved. */
    public enum Status {
        /** One more feed on record; not finished yet. */
        PROGRESS,
        /** The challenge is complete after this feed. */
        COMPLETED,
        /** The animal is armored; it refused the feed without eating. */
        REJECTED_ARMOR
    }

    private ChallengeProgress() {
    }

    /**
     * One feed offered.
     *
     * @param spec         the challenge (its count and armor rule)
     * @param progress     feeds already on record; clamped into [0, count]
     * @param wearingArmor whether the animal is armored (ignored unless the
     *                     challenge asks for no armor)
     */
    public static Step offer(ChallengeSpec spec, int progress, boolean wearingArmor) {
        // Stored progress is clamped into [0, count] before use: with count 5, a stored 7 reads as
        // 5 and a stored -2 as 0. This keeps remaining from going negative.
        int current = Math.max(0, Math.min(progress, spec.count()));
        if (spec.requireNoArmor() && wearingArmor) {
            // A refused feed keeps the clamped progress, so the animal is not charged a feed. It
            // reports the same remaining it would have had before.
            return new Step(Status.REJECTED_ARMOR, current, spec.count() - current);
        }
        // This is the saturation point. With count 5 and current 5, next stays 5, remaining is 0,
        // and the status is COMPLETED again rather than PROGRESS.
        int next = Math.min(current + 1, spec.count());
        return new Step(next >= spec.count() ? Status.COMPLETED : Status.PROGRESS,
                next, spec.count() - next);
    }

}
