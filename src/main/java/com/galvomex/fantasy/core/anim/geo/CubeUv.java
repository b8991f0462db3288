package com.galvomex.fantasy.core.anim.geo;

import java.util.List;

/** How a cube's UVs are given. The mount renderer needs box UV; per-face UV is a validation error. */
public sealed interface CubeUv {

    /** {@code "uv": [u, v]} — box UV, the required form for vanilla model parts. */
    record Box(double u, double v) implements CubeUv {
    }

    /** {@code "uv": {north: ..., ...}} — per-face UV, keeping the face-name keys. */
    record PerFace(List<String> faces) implements CubeUv {
        /**
         * Copied so later changes to the caller's list, such as the parser's ArrayList, cannot
         * reach it. A null list or a null face name throws.
         */
        public PerFace {
            faces = List.copyOf(faces);
        }
    }
}
