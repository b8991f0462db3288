package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;
import java.util.Optional;

/**
 * One marking — either a pattern layered over the body via a texture, or
 * {@link #NONE} (no texture) for the plain base.
 */
public record Marking(String id, Optional<Id> texture, int weight) implements Weighted {

    public static final String NONE_ID = "none";

    /** The plain, unmarked base. */
    public static final Marking NONE = new Marking(NONE_ID, Optional.empty(), 1);

    public Marking {
        // The rules for id and weight are shared with the other entries of a set.
        VariantSet.checkEntryId(id);
        Objects.requireNonNull(texture, "texture");
        VariantSet.checkWeight(weight);
    }
}
