package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * The items bond xp is handed out as, by size: a shard is worth 250 xp, a
 * crystal 1000 and a radiant crystal 2500. An amount is split over them,
 * biggest first.
 */
public enum BondItem {

    /** The smallest item, worth one {@link #UNIT}. */
    SHARD("bond_shard", 250),
    /** Worth four shards. */
    CRYSTAL("bond_crystal", 1000),
    /** Worth ten shards. */
    RADIANT("radiant_bond_crystal", 2500);

    /** The smallest amount handed out: one shard's worth. */
    public static final int UNIT = 250;

    /**
     * One pile to hand over: the item and how many of it.
     *
     * @param item  the item
     * @param count how many, capped at {@link Integer#MAX_VALUE}
     */
    public record Count(BondItem item, int count) {
    }

    private final String name;
    private final int xp;

    BondItem(String name, int xp) {
        this.name = name;
        this.xp = xp;
    }

    /**
     * The item's registry id.
     *
     * @return its {@code fantasy:} id
     */
    public Id id() {
        return Id.fantasy(name);
    }

    /**
     * What one item is worth.
     *
     * @return bond xp
     */
    public int xp() {
        return xp;
    }

    /**
     * Rounds raw xp to the nearest whole number of shards, never below zero.
     *
     * @param xp raw bond xp
     * @return xp a whole number of shards
     */
    public static long round(double xp) {
        // Math.round rounds half up on the shard count. For example, 374 xp is 1.496 shards and
        // gives 250, while 375 is 1.5 and gives 500. Negative xp and NaN both give 0.
        return Math.max(0L, Math.round(xp / UNIT)) * (long) UNIT;
    }

    /**
     * Splits bond xp into item piles, biggest item first, after rounding it
     * with {@link #round}.
     *
     * @param xp raw bond xp, anything
     * @return the piles to hand over, possibly empty
     */
    public static List<Count> split(double xp) {
        long left = round(xp);
        List<Count> out = new ArrayList<>();
        BondItem[] sizes = values();
        // This walks from the last constant to the first, so the constants must stay declared
        // smallest to biggest. It stops as soon as nothing is left.
        for (int i = sizes.length - 1; i >= 0 && left > 0L; i--) {
            long n = left / sizes[i].xp;
            if (n > 0L) {
                out.add(new Count(sizes[i], (int) Math.min(Integer.MAX_VALUE, n)));
                // Afterwards, less than one of this item is left. For example, 3750 splits into
                // one radiant, one crystal and one shard.
                left -= n * sizes[i].xp;
            }
        }
        return out;
    }
}
