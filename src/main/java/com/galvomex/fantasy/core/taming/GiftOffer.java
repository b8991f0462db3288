package com.galvomex.fantasy.core.taming;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A pending gift offer: which player it is for and the tick at which it can
 * no longer be answered. Encodes to a string so it can be persisted.
 *
 * @param to     who the offer is for
 * @param endsAt the tick the offer stops being answerable; at or after it,
 *               the offer has ended
 */
public record GiftOffer(UUID to, long endsAt) {

    /** How long an offer stays open: one minute. */
    public static final int TICKS = 1200;

    /**
     * @param to the player the offer is for
     */
    public GiftOffer {
        Objects.requireNonNull(to, "to");
    }

    /** The offer made at {@code now}. */
    public static GiftOffer madeAt(UUID to, long now) {
        // The offer ends TICKS after it is made. At 1200 ticks it stays open for one minute.
        return new GiftOffer(to, now + TICKS);
    }

    /** @return whether the offer has ended by {@code now} */
    public boolean endedBy(long now) {
        // The boundary is inclusive: at now == endsAt the offer has already ended.
        return now >= endsAt;
    }

    /** Whole seconds left, rounded up, at most 60 (0 once ended). */
    public int secondsLeft(long now) {
        long left = endsAt - now;
        // Rounded up at 20 ticks a second and capped at TICKS / 20 = 60. For example, 1 tick left
        // shows 1, 21 ticks show 2, and 1200 ticks show 60.
        return left <= 0 ? 0 : (int) Math.min(TICKS / 20, (left + 19) / 20);
    }

    /** @return {@code "<uuid>;<endsAt>"} */
    public String encode() {
        return to + ";" + endsAt;
    }

    /** Decode the persisted form; corruption is "no offer", never a crash. */
    public static Optional<GiftOffer> decode(String text) {
        // Over-long text is rejected before any parsing. The encoded form, a 36-character UUID,
        // ';' and a long, is well under 64 characters.
        if (text == null || text.isEmpty() || text.length() > 64) {
            return Optional.empty();
        }
        int split = text.indexOf(';');
        if (split < 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new GiftOffer(
                    UUID.fromString(text.substring(0, split)),
                    Long.parseLong(text.substring(split + 1))));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

}
