package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.expr.Expression;

import java.util.List;
import java.util.Objects;

/**
 * An overlay layer: {@code clip} is blended onto {@code bones} only, switched by its own
 * {@code when} (not the base layer's winner).
 */
public record OverlayEntry(String path, Expression when, String clip, List<String> bones, int blendTicks) {
    public OverlayEntry {
        Objects.requireNonNull(path, "path");
        // Required because overlays have no fallback form; ControllerState tests it every tick.
        Objects.requireNonNull(when, "when");
        Objects.requireNonNull(clip, "clip");
        // An immutable copy; List.copyOf throws on null names.
        bones = List.copyOf(bones);
        if (blendTicks < 0) {
            throw new IllegalArgumentException("blendTicks must be >= 0");
        }
    }
}
