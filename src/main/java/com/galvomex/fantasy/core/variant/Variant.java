package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;

import java.util.Objects;
import java.util.Optional;

/**
 * One texture a species' eggs decode into.
 */
public record Variant(
    String id,
    /** The texture this variant paints. */
    Id texture,
    int weight,
    /** Tints the dragon's particles; absent leaves them untinted. */
    Optional<Color> particleTint,
    /** An emissive variant of the same texture, shown unlit. */
    Optional<Id> emissive,
    /** A biome tag the baby hatches in; absent hatches anywhere. */
    Optional<IdRef> spawnTag
) implements Weighted {

    /**
     * Shares VariantSet's id grammar and weight range, so built and parsed variants obey the same
     * rules.
     */
    public Variant {
        VariantSet.checkEntryId(id);
        Objects.requireNonNull(texture, "texture");
        VariantSet.checkWeight(weight);
        Objects.requireNonNull(particleTint, "particleTint");
        Objects.requireNonNull(emissive, "emissive");
        Objects.requireNonNull(spawnTag, "spawnTag");
        // Only a tag reference is allowed here; a single biome id is rejected.
        if (spawnTag.isPresent() && !spawnTag.get().tag()) {
            throw new IllegalArgumentException(
                "spawn_tag must be a #tag but was " + spawnTag.get());
        }
    }

    /** The common case: textured, no tint, no emissive, no spawn tag. */
    public static Variant of(String id, Id texture, int weight) {
        // The weight is still range-checked by the constructor.
        return new Variant(id, texture, weight, Optional.empty(), Optional.empty(), Optional.empty());
    }
}
