package com.galvomex.fantasy.core.taming;

/**
 * Item presentation to a live animal: what one {@code foods.<item>} entry
 * does to it.
 *
 * <p>Temper rises only while the spec tames by riding, only below the
 * ceiling, and only when the feed did something else or the animal is not
 * tame yet. When nothing happens the result is {@link FeedOutcome#NONE} and
 * the item is not consumed.</p>
 */
public final class Feeding {

    private Feeding() {
    }

    /**
     * The outcome of one presentation, with no challenge progress.
     *
     * @param spec       the animal's taming spec (supplies the temper rules)
     * @param food       the effect of the presented item
     * @param state      the animal as it stands
     * @return what to apply; {@link FeedOutcome#NONE} when there is nothing to
     *         do
     */
    public static FeedOutcome feed(TamingSpec spec, FoodEffect food, FeedState state) {
        return feed(spec, food, state, 0);
    }

    /**
     * The outcome of one presentation, challenge-aware: for {@code challenge}
     * taming, temper only changes once {@link TamingSpec#tamedByRiding(int)}
     * holds at the given progress.
     *
     * @param spec              the animal's taming spec
     * @param food              the effect of the presented item
     * @param state             the animal as it stands
     * @param challengeProgress feeds already on record for {@code challenge}
     *                          taming; pass 0 when no challenge spec is present
     * @return what to apply ({@link FeedOutcome#NONE} when nothing to do)
     */
    public static FeedOutcome feed(TamingSpec spec, FoodEffect food, FeedState state,
            int challengeProgress) {
        // Love needs a tame adult (age exactly 0) that is not already in love. Otherwise the
        // item's love flag is dropped.
        boolean love = food.love()
                && state.tame() && state.age() == 0 && !state.inLove();
        // Heal is zeroed at full health, so a healing item does nothing to a healthy animal.
        float heal = state.health() < state.maxHealth() ? food.heal() : 0;
        int growth = state.baby() ? food.growth() : 0;
        // This flag deliberately leaves out temper: it records whether the feed did something
        // other than temper.
        boolean delivered = love || heal > 0 || growth > 0;

        int temperDelta = 0;
        int maxTemper = spec.maxTemper();
        boolean temperTaming = spec.tamedByRiding(challengeProgress);
        // An untamed animal gains temper from the item alone. A tame one gains only when the same
        // feed also heals, grows or starts love, and never once at the ceiling.
        if (temperTaming && food.temper() > 0
                && (delivered || !state.tame())
                && state.temper() < maxTemper) {
            // The gain is cut at the ceiling. With temper 95, food temper 10 and ceiling 100, the
            // delta is 5.
            temperDelta = clamp(state.temper() + food.temper(), maxTemper) - state.temper();
        }

        // When nothing happens, the shared NONE is returned, and consumed() on it is false.
        if (!delivered && temperDelta == 0) {
            return FeedOutcome.NONE;
        }
        return new FeedOutcome(heal, growth, temperDelta, love);
    }

    /**
     * Clamps into [0, maxTemper]. TemperTaming also uses this for buck gains.
     */
    static int clamp(int temper, int maxTemper) {
        return Math.max(0, Math.min(temper, maxTemper));
    }

}
