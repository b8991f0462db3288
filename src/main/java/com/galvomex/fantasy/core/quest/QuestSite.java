package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;

/** A block in a dimension that a quest lead points at. */
public record QuestSite(Id dimension, int x, int y, int z) {

    public QuestSite {
        Objects.requireNonNull(dimension, "dimension");
    }

    /** The horizontal distance in blocks from (x, z) to the middle of this block; height is ignored. */
    public double distance(double fromX, double fromZ) {
        return Math.hypot(fromX - (x + 0.5), fromZ - (z + 0.5));
    }
}
