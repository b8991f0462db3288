package com.galvomex.fantasy.core.anim.geo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** One geometry: a texture size, and a bone list. The hierarchy is the bones' own parent links. */
public record GeoModel(
    String source,
    String path,
    String identifier,
    int textureWidth,
    int textureHeight,
    List<GeoBone> bones
) {
    public GeoModel {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(identifier, "identifier");
        bones = List.copyOf(bones);
    }

    /** The bone with the given name, if any. */
    public Optional<GeoBone> bone(String name) {
        // The first match wins. Duplicate names are reported by GeoValidator, and an empty name
        // finds a bone whose name is empty.
        return bones.stream().filter(bone -> bone.name().equals(name)).findFirst();
    }
}
