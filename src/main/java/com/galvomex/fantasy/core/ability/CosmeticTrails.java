package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.variant.LookAura;

import java.util.OptionalInt;

/**
 * Turns a resolved {@link LookAura} into a trail ability.
 */
public final class CosmeticTrails {

    private CosmeticTrails() {
    }

    /** Builds the trail an aura asks for. */
    public static Ability of(com.galvomex.fantasy.core.variant.LookAura aura) {
        // An aura without a colour yields an empty OptionalInt rather than a default rgb value, so
        // the trail's colour stays unset.
        OptionalInt color = aura.color().map(c -> OptionalInt.of(c.rgb())).orElse(OptionalInt.empty());
        return new PassiveAbilities.Trail(
                aura.particle(), aura.count(), aura.minSpeed(), aura.tinted(), color,
                aura.points(), aura.spread(), aura.flying());
    }
}
