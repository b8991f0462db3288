package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Objects;

/**
 * The {@code challenge} block for {@code "method": "challenge"}: feeding
 * {@link #item} {@link #count} times completes the challenge.
 *
 * <p>{@link #thenRide} makes completion lead into riding: once the feeds are
 * done, the animal is tamed by riding under temper rules. {@link #orRide}
 * also allows riding while the challenge is still open; it requires
 * {@code thenRide}.</p>
 *
 * @param item           what must be fed
 * @param count          feeds needed; 1 or more
 * @param requireNoArmor whether an armored animal refuses the feed
 * @param thenRide       after the feeds, the animal is tamed by riding
 * @param orRide         riding also works before the feeds are done;
 *                       requires thenRide
 */
public record ChallengeSpec(IdRef item, int count, boolean requireNoArmor, boolean thenRide, boolean orRide) {

    public ChallengeSpec {
        Objects.requireNonNull(item, "item");
        if (count < 1) {
            throw new IllegalArgumentException("count must be >= 1 but was " + count);
        }
        // The constructor repeats the check that read makes, so code that builds a spec directly
        // cannot pair orRide with thenRide off either.
        if (orRide && !thenRide) {
            throw new IllegalArgumentException("or_ride needs then_ride: a challenge that tames on completion has no ride");
        }
    }

    /**
     * {@code thenRide} defaults off.
     *
     * @param item           what must be fed
     * @param count          feeds needed
     * @param requireNoArmor whether an armored animal refuses the feed
     */
    public ChallengeSpec(IdRef item, int count, boolean requireNoArmor) {
        // Chains to the four-argument form, which then chains to the canonical constructor, so
        // every check above still runs.
        this(item, count, requireNoArmor, false);
    }

    /**
     * {@code orRide} defaults off.
     *
     * @param item           what must be fed
     * @param count          feeds needed
     * @param requireNoArmor whether an armored animal refuses the feed
     * @param thenRide       after the feeds, the animal is tamed by riding
     */
    public ChallengeSpec(IdRef item, int count, boolean requireNoArmor, boolean thenRide) {
        this(item, count, requireNoArmor, thenRide, false);
    }

    public static ChallengeSpec read(JsonObjectReader reader) {
        IdRef item = reader.idRef("item");
        // A missing count is reported as required before it is read, rather than letting the read
        // supply a value.
        if (!reader.has("count")) {
            throw reader.error("count", "is required");
        }
        int count = reader.integer("count", 1, 1, 10_000);
        boolean requireNoArmor = reader.bool("require_no_armor", false);
        boolean thenRide = reader.bool("then_ride", false);
        boolean orRide = reader.bool("or_ride", false);
        // This is checked before construction so the error is tied to the or_ride key. Otherwise
        // it would surface as the constructor's IllegalArgumentException.
        if (orRide && !thenRide) {
            throw reader.error("or_ride", "needs then_ride");
        }
        reader.finish();
        return new ChallengeSpec(item, count, requireNoArmor, thenRide, orRide);
    }

}
