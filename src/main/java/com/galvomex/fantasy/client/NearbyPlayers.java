package com.galvomex.fantasy.client;

import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.core.taming.RecentCompany;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Remembers which players were recently within {@link #RADIUS} blocks of us,
 * sampled once every {@link #SAMPLE_TICKS} ticks.
 */
public final class NearbyPlayers {

    private NearbyPlayers() {}

    /** How close, in blocks, a player must come to count as seen. */
    public static final double RADIUS = 32;

    /** Ticks between samples. */
    private static final int SAMPLE_TICKS = 20;

    /** How recent a sighting must be to count as near now. */
    private static final long NOW_MILLIS = 2_000;

    private static final RecentCompany COMPANY = new RecentCompany();

    private static int ticks;

    static void tick(final class_310 minecraft) {
        // Samples on every SAMPLE_TICKS-th call; the first sample comes on the 20th.
        if (++ticks < SAMPLE_TICKS) return;
        // Reset even when the sample below is skipped, so the next try is a full interval away.
        ticks = 0;
        final class_746 self = minecraft.field_1724;
        // While we spectate, nobody is sampled.
        if (self == null || minecraft.field_1687 == null || self.method_7325()) return;
        final long now = now();
        for (final class_742 other : minecraft.field_1687.method_18456()) {
            // Spectators are never counted as seen.
            if (other == self || other.method_7325()) continue;
            // Straight-line distance only.
            if (other.method_5858(self) > RADIUS * RADIUS) continue;
            COMPANY.saw(other.method_5667(), Players.name(other), now);
        }
    }

    /**
     * Who else we have seen close by, named from the player list when they
     * are on it.
     */
    public static List<RecentCompany.Sighting> offers(
            final UUID self, final Set<UUID> trusted) {
        final class_634 connection = class_310.method_1551().method_1562();
        // With no connection there is no one to offer.
        if (connection == null) return List.of();
        return COMPANY.offers(
                now(),
                self,
                trusted,
                id -> Optional.ofNullable(connection.method_2871(id))
                        .map((class_640 info) -> Players.name(info.method_2966())));
    }

    /** Their latest sighting, if we have one. */
    public static Optional<RecentCompany.Sighting> find(final UUID player) {
        return COMPANY.find(player, now());
    }

    /** Was this sighting recent enough to count as near now? */
    public static boolean nearNow(final RecentCompany.Sighting sighting) {
        // Inclusive: a sighting exactly 2000 ms old still counts as near.
        return ageMillis(sighting) <= NOW_MILLIS;
    }

    /** Milliseconds since the sighting, never negative. */
    public static long ageMillis(final RecentCompany.Sighting sighting) {
        // Clamped at zero.
        return Math.max(0, now() - sighting.seenAt());
    }

    /** Forgets every sighting. */
    static void clear() {
        COMPANY.clear();
        // The counter resets too, so the next sample waits a full interval.
        ticks = 0;
    }

    /** Monotonic milliseconds. */
    private static long now() {
        // Based on nanoTime, so changes to the wall clock do not skew ages. Values can only be
        // compared within one run.
        return System.nanoTime() / 1_000_000L;
    }
}
