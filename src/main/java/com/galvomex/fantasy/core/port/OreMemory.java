package com.galvomex.fantasy.core.port;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * What the last ore search found, kept so a repeat of the same question can be answered without
 * searching again.
 *
 * This is a one-deep cache: the sightings, the question asked, and when and where. A repeat of the
 * same question within the allowed age and distance is answered by re-checking the remembered
 * blocks; anything else searches again.
 */
public final class OreMemory {

    private List<WorldQuery.OreSighting> sightings = List.of();
    /**
     * Starts at -1, and searchedFrom starts null, so the first recall always searches.
     */
    private int radius = -1;
    private int limit = -1;
    private long searchedAt;
    /**
     * Null until the first search; recall treats null as having moved on.
     */
    private BlockPos3 searchedFrom;

    /**
     * The sightings for this question. When the remembered search still applies, each remembered
     * block in reach is re-checked: one whose colour is still present is kept with its colour
     * refreshed, and one that is gone is dropped. Remembered blocks out of reach are kept as they
     * are.
     *
     * @return the sightings in reach.
     */
    public List<WorldQuery.OreSighting> recall(BlockPos3 centre, int radius, int limit,
            int maxAgeTicks, long now, Supplier<List<WorldQuery.OreSighting>> search,
            ToIntFunction<BlockPos3> colourAt) {
        // A negative age means now is earlier than the last search; that also forces a new search.
        long age = now - searchedAt;
        // Distance is the largest of the three axis gaps: from (0,0,0) to (3,1,-5) it is 5.
        boolean movedOn = searchedFrom == null
                || distance(centre, searchedFrom) > moveAllowance(radius);
        // Radius and limit must match the last question exactly; any difference searches again.
        if (radius != this.radius || limit != this.limit || age < 0 || age > maxAgeTicks || movedOn) {
            // Copied, so later changes to the list the search returned do not reach the memory.
            this.sightings = List.copyOf(search.get());
            this.radius = radius;
            this.limit = limit;
            this.searchedAt = now;
            this.searchedFrom = centre;
            return this.sightings;
        }

        // Sightings out of reach are carried over untouched; only those in reach are re-checked
        // and can be dropped.
        List<WorldQuery.OreSighting> kept = new ArrayList<>(sightings.size());
        List<WorldQuery.OreSighting> inReach = new ArrayList<>(sightings.size());
        for (WorldQuery.OreSighting sighting : sightings) {
            if (!within(centre, sighting.pos(), radius)) {
                kept.add(sighting);
                continue;
            }

            // A negative colour means the ore is gone.
            int rgb = colourAt.applyAsInt(sighting.pos());
            if (rgb < 0) {
                continue;
            }

            // An unchanged colour keeps the same record; a changed one gets a new record at the
            // same position.
            WorldQuery.OreSighting still = rgb == sighting.rgb()
                    ? sighting
                    : new WorldQuery.OreSighting(sighting.pos(), rgb);
            kept.add(still);
            inReach.add(still);
        }

        if (!kept.equals(sightings)) {
            this.sightings = List.copyOf(kept);
        }
        // Only the in-reach sightings are returned, as an unmodifiable copy; a fresh search
        // instead returns everything it found.
        return List.copyOf(inReach);
    }

    /**
     * The stored list, which may hold sightings out of reach of the latest centre.
     */
    public List<WorldQuery.OreSighting> remembered() {
        return sightings;
    }

    /**
     * How far the centre may move from where the last search was made and still reuse it: a
     * quarter of the radius, but at least two blocks.
     */
    static int moveAllowance(int radius) {
        // Radius 20 allows 5 blocks; radius 6 allows 2, since 6 / 4 is 1 in integer division.
        return Math.max(2, radius / 4);
    }

    private static int distance(BlockPos3 a, BlockPos3 b) {
        return Math.max(Math.abs(a.x() - b.x()),
                Math.max(Math.abs(a.y() - b.y()), Math.abs(a.z() - b.z())));
    }

    private static boolean within(BlockPos3 centre, BlockPos3 pos, int radius) {
        // A cube, not a sphere: each axis gap on its own must be at most radius.
        return Math.abs(pos.x() - centre.x()) <= radius
                && Math.abs(pos.y() - centre.y()) <= radius
                && Math.abs(pos.z() - centre.z()) <= radius;
    }
}
