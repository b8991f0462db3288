package com.galvomex.fantasy.core.ability;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Text encoding for the ability cooldown sync. Crew names are escaped with
 * {@link URLEncoder}; the layout is:
 * <pre>{@code seq|gameTime|t0,t1,...|crew0=model0;crew1=model1|0=uuid0;3=uuidLast}</pre>
 */
public final class AbilitySyncText {

    private AbilitySyncText() {
    }

    /**
     * Encodes one sync state, with its sequence number and game time, for the wire.
     */
    public static String encode(int sequence, long gameTime, AbilityController.Sync sync) {
        // Example: sequence 7, time 1200, timers [0,40], crew {"a b"=2} and activators {0=u} give
        // "7|1200|0,40|a+b=2|0=u".
        var trip = new StringBuilder()
                .append(sequence).append('|').append(gameTime).append('|');
        var ticks = sync.timers();
        for (int i = 0; i < ticks.length; i++) {
            if (i > 0) {
                trip.append(',');
            }
            trip.append(ticks[i]);
        }
        trip.append('|');
        boolean first = true;
        for (var seat : sync.crew().entrySet()) {
            // Crew names are URL-encoded because they may contain '|', ';', '=' or ','. Models,
            // slot indices and UUIDs cannot.
            trip.append(first ? "" : ";")
                    .append(URLEncoder.encode(seat.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(seat.getValue());
            first = false;
        }
        trip.append('|');
        first = true;
        for (var who : sync.activators().entrySet()) {
            trip.append(first ? "" : ";")
                    .append(who.getKey()).append('=').append(who.getValue());
            first = false;
        }
        return trip.toString();
    }

    /** The decoded sync state plus the game-time it was sent. */
    public record Decoded(long gameTime, AbilityController.Sync sync) {

        /** An empty state with game-time {@code Long.MIN_VALUE}: it ages zero ticks. */
        public static final Decoded EMPTY = new Decoded(Long.MIN_VALUE,
                new AbilityController.Sync(new int[0], Map.of(), Map.of()));

        /**
         * Whole ticks elapsed between the sent game-time and {@code now}, clamped to
         * {@code Integer.MAX_VALUE}. {@code Long.MIN_VALUE} and a {@code now} not past the
         * sent time read zero.
         */
        public int ticksSince(long now) {
            // Long.MIN_VALUE marks EMPTY. A now at or before the sent time reads 0; otherwise sent
            // 1000 and now 1250 give 250.
            if (gameTime == Long.MIN_VALUE || now <= gameTime) {
                return 0;
            }
            return (int) Math.min(Integer.MAX_VALUE, now - gameTime);
        }
    }

    /**
     * Decodes an encoded sync string, or {@link Decoded#EMPTY} for anything
     * malformed.
     */
    public static Decoded decode(String encoded) {
        // The -1 limit keeps trailing empty fields. Without it, "7|1200|||" splits into two parts
        // and would be rejected.
        var parts = encoded.split("\\|", -1);
        // parts[0], the sequence, is not read here.
        if (parts.length != 5) {
            return Decoded.EMPTY;
        }
        try {
            long gameTime = Long.parseLong(parts[1]);
            int[] ticks;
            // "".split(",") yields one empty string, which would fail parseInt.
            if (parts[2].isEmpty()) {
                ticks = new int[0];
            } else {
                var tickParts = parts[2].split(",");
                ticks = new int[tickParts.length];
                for (int i = 0; i < tickParts.length; i++) {
                    ticks[i] = Integer.parseInt(tickParts[i]);
                }
            }
            var crew = new LinkedHashMap<String, Integer>();
            for (var entry : entries(parts[3])) {
                // A missing '=' makes substring(0, -1) throw, which is caught below.
                int equals = entry.indexOf('=');
                // A repeated name keeps its first position and takes the last value.
                crew.put(URLDecoder.decode(entry.substring(0, equals), StandardCharsets.UTF_8),
                        Integer.parseInt(entry.substring(equals + 1)));
            }
            var activators = new LinkedHashMap<Integer, UUID>();
            for (var entry : entries(parts[4])) {
                int equals = entry.indexOf('=');
                activators.put(Integer.parseInt(entry.substring(0, equals)),
                        UUID.fromString(entry.substring(equals + 1)));
            }
            return new Decoded(gameTime,
                    new AbilityController.Sync(ticks, crew, activators));
        } catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
            return Decoded.EMPTY;
        }
    }

    /**
     * "".split(";") yields one empty string, whose '=' lookup would fail and turn a valid empty
     * field into EMPTY.
     */
    private static String[] entries(String part) {
        // An empty field has no entries.
        return part.isEmpty() ? new String[0] : part.split(";");
    }
}
