package com.galvomex.fantasy.core.spawn;

import com.galvomex.fantasy.core.math.Rng;

/**
 * The spawner's arithmetic, as pure rules: whether a site fits a spec, how chances and
 * rates combine, and how many companions a spawn brings.
 */
public final class SpawnRules {

    /** The cap on a merged rate, and so on the creatures one spawn can produce. */
    public static final int MOST_PER_SPAWN = 16;
    /** The number of tries over which a generation chance is staggered. */
    public static final int TRIES_WITH_CHUNK = 4;

    /** A chance at or past this means the mount always spawns, probability 1. */
    public static final double ALWAYS = 1000D;

    public static final int MOST_BOOSTED_GROUPS = 4;

    private SpawnRules() {
    }

    /**
     * One spawn position as the spawner sees it.
     */
    public record Site(int y, boolean night, boolean waterNearby, boolean skyVisible,
                       int blockLight, boolean inHabitat, boolean dark) {

        /** A site that is in its habitat and dark. */
        public Site(int y, boolean night, boolean waterNearby, boolean skyVisible, int blockLight) {
            this(y, night, waterNearby, skyVisible, blockLight, true, true);
        }
    }

    /** Whether one spawn's site satisfies its conditions. */
    public static boolean fits(SpawnSpec spec, Site site, boolean enabled, boolean wildSpawns) {
        // The global switches are checked before any site facts.
        if (!enabled || !wildSpawns) {
            return false;
        }
        SpawnSpec.Conditions c = spec.conditions();
        if (!site.inHabitat()) {
            return false;
        }
        if (site.y() < c.minY() || site.y() > c.maxY()) {
            return false;
        }
        // && binds tighter than ||, so each clause pairs one Time with its night check; ANY passes
        // both.
        if (c.time() == SpawnSpec.Time.NIGHT && !site.night()
                || c.time() == SpawnSpec.Time.DAY && site.night()) {
            return false;
        }
        if (c.nearWater() && !site.waterNearby()) {
            return false;
        }
        if (c.requireSky() && !site.skyVisible()) {
            return false;
        }
        // maxLight is inclusive, so light 15 passes the default.
        if (site.blockLight() > c.maxLight()) {
            return false;
        }
        return !c.dark() || site.dark();
    }

    /**
     * Chance settings combined by product. Any non-positive setting gives 0; any setting
     * at or past {@link #ALWAYS} makes the result infinite.
     */
    public static double chance(double... chances) {
        double product = 1D;
        boolean always = false;
        for (double chance : chances) {
            // !(chance > 0) also rejects NaN. It returns 0 at once, even if an ALWAYS entry came
            // earlier.
            if (!(chance > 0D)) {
                return 0D;
            }
            // ALWAYS entries stay out of the product: chance(2, 1000) is infinite, and chance(2,
            // 0.5) is 1.
            if (chance >= ALWAYS) {
                always = true;
            } else {
                product *= chance;
            }
        }
        return always ? Double.POSITIVE_INFINITY : product;
    }

    /** Whether a chance means the mount always spawns. */
    public static boolean always(double chance) {
        return chance >= ALWAYS;
    }

    /**
     * Rate settings merged by product and clamped to [1, {@link #MOST_PER_SPAWN}]; NaN
     * gives 1.
     */
    public static double rate(double... rates) {
        double product = 1D;
        for (double rate : rates) {
            product *= rate;
        }
        // An infinite product clamps to 16, rate(4, 8) gives 16 rather than 32, and rate(0.5)
        // gives 1.
        return Double.isNaN(product) ? 1D : Math.max(1D, Math.min(MOST_PER_SPAWN, product));
    }

    /**
     * The spec's shipped odds; while generating, the odds of at least one success over
     * {@link #TRIES_WITH_CHUNK} tries.
     */
    public static double shippedOdds(SpawnSpec spec, boolean staggeredPath) {
        // With extraChance 0.5, staggered odds are 1 - 0.5^4 = 0.9375.
        return staggeredPath
                ? 1D - Math.pow(1D - spec.extraChance(), TRIES_WITH_CHUNK)
                : spec.extraChance();
    }

    /** The chance of one try; while generating, spread over {@link #TRIES_WITH_CHUNK} tries. */
    public static double tryChance(SpawnSpec spec, double boostChance, boolean staggeredPath) {
        // Staggering inverts shippedOdds: 1 - (1 - 0.9375)^(1/4) = 0.5 per try, so four tries give
        // back the shipped odds.
        double owner = odds(shippedOdds(spec, staggeredPath), boostChance);
        // A certain chance is not staggered.
        return staggeredPath && !(owner >= 1D)
                ? 1D - Math.pow(1D - owner, 1D / TRIES_WITH_CHUNK)
                : owner;
    }

    /**
     * The chance an entry is picked, given its probability and its share of the total
     * weight. Returns 0 for non-positive inputs.
     */
    public static double pickChance(double extraChance, int weight, int pickWeight) {
        if (!(extraChance > 0D) || weight <= 0 || pickWeight <= 0) {
            return 0D;
        }
        double p = Math.min(1D, extraChance);
        double share = Math.min(1D, (double) weight / pickWeight);
        double hit = p * share;
        // This is the chance a pick succeeds, normalised against the chance it misses. With p =
        // 0.5 and share 0.5: hit = 0.25, giving 0.25 / 0.75 = 1/3.
        return hit / (1D - p + hit);
    }

    /**
     * The extra chance needed on top of the already-picked odds to reach the boosted
     * target. Returns 0 unless the rate is above 1 and something was picked.
     */
    public static double boostChance(double pickChance, double shippedOdds, double rateProduct) {
        if (!(rateProduct > 1D) || !(pickChance > 0D)) {
            return 0D;
        }
        // base and target differ only when shippedOdds * rate exceeds 1, because odds clamps that
        // product to 1.
        double base = Math.min(1D, pickChance * odds(shippedOdds, rateProduct));
        double target = always(rateProduct) ? 1D : Math.min(1D, pickChance * shippedOdds * rateProduct);
        if (base >= 1D || target <= base) {
            return 0D;
        }
        // Solves base + (1 - base) * boost = target. With pick 0.5, shipped 0.8 and rate 2: base =
        // 0.5, target = 0.8, boost = 0.6.
        return Math.min(1D, (target - base) / (1D - base));
    }

    /**
     * The shipped odds times the chance, clamped to [0, 1]; an "always" chance means 1
     * and a non-positive chance 0.
     */
    private static double odds(double extraChance, double linkProduct) {
        // Also maps NaN to 0.
        if (!(linkProduct > 0D)) {
            return 0D;
        }
        return always(linkProduct) ? 1D : Math.min(1D, Math.max(0D, extraChance * linkProduct));
    }

    /**
     * How many companions a spawn brings: the rate's surplus over 1 as whole companions
     * plus one more by chance for the fraction.
     */
    public static int companions(double rateProduct, Rng rng) {
        // Capped at MOST_PER_SPAWN, so there are at most 15 companions. A rate of 2.5 gives 1,
        // plus one more on rng.chance(0.5).
        double more = Math.min(rateProduct, MOST_PER_SPAWN) - 1D;
        if (!(more > 0D)) {
            return 0;
        }
        // more is positive here, so the cast floors.
        int whole = (int) more;
        return whole + (rng.chance(more - whole) ? 1 : 0);
    }

    /**
     * Whether the given extent lies entirely within the given chunk.
     */
    public static boolean withinChunk(double minX, double minZ, double maxX, double maxZ,
                                      int chunkX, int chunkZ) {
        return chunkOf(minX) == chunkX
                && chunkOf(maxX) == chunkX
                && chunkOf(minZ) == chunkZ
                && chunkOf(maxZ) == chunkZ;
    }

    private static int chunkOf(double block) {
        // Flooring before the cast sends -0.5 to block -1 and so chunk -1; a plain cast would give
        // chunk 0. The >> 4 shift then floors negatives too.
        return (int) Math.floor(block) >> 4;
    }

    /**
     * True when the spec limits nearby kin and that limit is already reached.
     */
    public static boolean crowded(SpawnSpec spec, int kinNearby) {
        // maxNearby 0 means there is no limit.
        return spec.conditions().maxNearby() > 0 && kinNearby >= spec.conditions().maxNearby();
    }
}
