/*
 * Packs a mount's seat layout into one line and reads it back. encode writes the answers count and
 * each occupied seat's passenger id, and decode yields a flat seat, entity array that seatIndexFor
 * searches. For example, answers 3 with seat 0 holding entity 41 and seat 2 holding entity 57
 * gives "3|0:41;2:57".
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.seat.SeatController;

import java.util.Arrays;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.class_1297;

/**
 * The seat layout as text: an answers counter, then the occupied seats as seat:entity pairs
 * separated by ';'.
 */
final class SeatSync {

    private static final char ANSWERS_END = '|';

    private SeatSync() {}

    static String encode(SeatController seats,
                         FantasyBeast mount, int answers) {
        StringBuilder text = new StringBuilder().append(answers).append(ANSWERS_END);
        boolean first = true;
        for (int i = 0; i < seats.layout().size(); i++) {
            UUID rider = seats.occupant(i).orElse(null);
            if (rider == null) continue;
            // A seat whose occupant is not among the mount's current passengers is left out of the
            // line.
            for (class_1297 passenger : mount.method_5685()) {
                if (!passenger.method_5667().equals(rider)) continue;
                if (!first) text.append(';');
                first = false;
                text.append(i).append(':').append(passenger.method_5628());
            }
        }
        return text.toString();
    }

    static int answers(String encoded) {
        int end = encoded.indexOf(ANSWERS_END);
        // A missing separator (-1) and an empty count (0) both read as zero answers.
        if (end <= 0) return 0;
        try {
            return Integer.parseInt(encoded.substring(0, end));
        } catch (NumberFormatException malformed) {
            return 0;
        }
    }

    /** Every well-formed entry; malformed ones are skipped. */
    static int[] decode(String encoded) {
        // With no separator, indexOf gives -1, so the whole line is read as the seat table.
        String map = encoded.substring(encoded.indexOf(ANSWERS_END) + 1);
        if (map.isEmpty()) return new int[0];
        String[] entries = map.split(";");
        int[] pairs = new int[entries.length * 2];
        int count = 0;
        for (String entry : entries) {
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            try {
                int seat = Integer.parseInt(entry.substring(0, colon));
                int entity = Integer.parseInt(entry.substring(colon + 1));
                // Both numbers are parsed before either is stored, so a bad entry never leaves
                // half a pair.
                pairs[count++] = seat;
                pairs[count++] = entity;
            } catch (NumberFormatException malformed) {
                // The rest of the table is still read.
            }
        }
        return count == pairs.length ? pairs : Arrays.copyOf(pairs, count);
    }

    static OptionalInt seatIndexFor(int[] decoded, int entityId) {
        // Pairs sit at even and odd positions, and the first seat paired with the id wins.
        for (int i = 0; i + 1 < decoded.length; i += 2) {
            if (decoded[i + 1] == entityId) return OptionalInt.of(decoded[i]);
        }
        return OptionalInt.empty();
    }
}
