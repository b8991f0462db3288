package com.galvomex.fantasy.whistle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The client's copy of the sightings sent by {@link WhistleTracker#send}, keyed by
 * mount. A live sighting that hasn't been refreshed for a while reads as last-seen.
 */
public final class WhistleSightings {
    private WhistleSightings() {}

    /**
     * Past this many ticks without word, a live sighting reads as last-seen.
     */
    private static final long LIVE_FOR_TICKS = 60L;
    /**
     * Most mounts kept a sighting for.
     */
    public static final int MAX_MOUNTS = 256;

    private record Received(MountSighting sighting, long atTick) {}

    /**
     * The least recently received sighting is dropped past MAX_MOUNTS; accepting a
     * sighting reinserts it at the tail.
     */
    private static final Map<UUID, Received> RECEIVED = new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Received> eldest) {
            // Checked after each put, so the 257th mount evicts the oldest.
            return size() > MAX_MOUNTS;
        }
    };
    private static long now;

    public static void accept(UUID mount, MountSighting sighting) {
        // Removing first moves a refreshed mount to the tail; a plain put would keep its old
        // place.
        RECEIVED.remove(mount);
        // Stamped with the last time given to setGameTime, or 0 before any.
        RECEIVED.put(mount, new Received(sighting, now));
    }

    /**
     * Set the clock that received sightings are stamped and aged with.
     */
    public static void setGameTime(long gameTime) {
        now = gameTime;
    }

    public static Optional<MountSighting> get(UUID mount) {
        Received received = RECEIVED.get(mount);
        if (received == null) {
            return Optional.empty();
        }
        MountSighting sighting = received.sighting();
        // Stale only past 60 ticks: received at 100, it is still live at 160 and stale at 161.
        boolean stale = now - received.atTick() > LIVE_FOR_TICKS;
        return Optional.of(stale && sighting.state() == MountSighting.State.LIVE
                ? sighting.withState(MountSighting.State.LAST_SEEN) : sighting);
    }

    public static void clear() {
        RECEIVED.clear();
        // The clock resets too, so new stamps don't age against an old game time.
        now = 0L;
    }
}
