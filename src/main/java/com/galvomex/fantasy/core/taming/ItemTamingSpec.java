package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;

import java.util.Objects;

/**
 * The {@code item} block for {@code "method": "item"}: presenting the item
 * tames the animal with the given chance.
 *
 * @param item   the taming item; an item id or a {@code #namespace:tag} key
 * @param chance the taming chance per attempt, in (0, 1]
 */
public record ItemTamingSpec(IdRef item, double chance) {

    public ItemTamingSpec {
        Objects.requireNonNull(item, "item");
        // Written as !(chance > 0) so NaN fails too, since NaN > 0 is false.
        if (!(chance > 0) || chance > 1) {
            throw new IllegalArgumentException("chance must be in (0, 1] but was " + chance);
        }
    }

    /**
     * One taming attempt.
     *
     * @param rng the random source
     * @return whether this attempt tamed the animal
     */
    public boolean attempt(Rng rng) {
        return rng.chance(chance);
    }

    /**
     * One taming attempt with the chance scaled by {@code speed}.
     *
     * @param speed chance multiplier; 1.0 = base chance, negative counts as 0,
     *              and the scaled chance is capped at 1
     */
    public boolean attempt(Rng rng, double speed) {
        // Negative speed counts as 0, and the product is capped at 1. Chance 0.4 at speed 3 gives
        // 1.0; at speed -1 it gives 0, which never tames.
        var scaled = Math.min(1.0, chance * Math.max(0.0, speed));
        return rng.chance(scaled);
    }

    public static ItemTamingSpec read(JsonObjectReader reader) {
        IdRef item = reader.idRef("id");
        double chance = reader.number("chance", 1.0, 0.0, 1.0);
        // The read range allows 0, so zero is rejected here under the chance key.
        if (chance == 0) {
            throw reader.error("chance", "must be greater than 0");
        }
        reader.finish();
        return new ItemTamingSpec(item, chance);
    }

}
