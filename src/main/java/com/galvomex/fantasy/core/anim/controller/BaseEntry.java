package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.expr.Expression;

import java.util.Objects;

/**
 * One ordered base-composition entry. Entries are tried top down and the first whose {@code when}
 * holds wins; an entry without {@code when} (only ever the last) is the fallback.
 *
 * @param when expression, or {@code null} for the fallback entry
 * @param speedScale playback multiplier for the entry's clip
 * @param blendTicks crossfade length into this entry; 0 is a hard cut
 */
public record BaseEntry(String path, Expression when, String clip, int blendTicks, SpeedScale speedScale) {
    public BaseEntry {
        // When is left unchecked because null marks the fallback entry.
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(clip, "clip");
        Objects.requireNonNull(speedScale, "speedScale");
        // Zero means a hard cut; the MAX_BLEND_TICKS upper bound is applied by the reader, not
        // here.
        if (blendTicks < 0) {
            throw new IllegalArgumentException("blendTicks must be >= 0");
        }
    }
}
