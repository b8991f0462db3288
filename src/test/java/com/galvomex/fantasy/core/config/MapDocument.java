/*
 * Holds a test ConfigDocument as nested LinkedHashMaps keyed by path segment, so keys keep their
 * insertion order. with and at split dotted strings into paths and call set and get.
 */
package com.galvomex.fantasy.core.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A config document over nested maps, as a TOML file reads. */
final class MapDocument implements ConfigDocument {
    final Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public Object get(List<String> path) {
        Object at = root;
        for (String segment : path) {
            // A missing segment yields null, and null is not a Map, so the walk ends with null.
            if (!(at instanceof Map<?, ?> map)) return null;
            at = ((Map<String, Object>) map).get(segment);
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(List<String> path, Object value) {
        Map<String, Object> at = root;
        // set creates any missing parent maps on the way down. A path must have at least one
        // segment.
        for (String segment : path.subList(0, path.size() - 1)) {
            at = (Map<String, Object>) at.computeIfAbsent(segment, k -> new LinkedHashMap<String, Object>());
        }
        at.put(path.get(path.size() - 1), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void remove(List<String> path) {
        // remove does nothing when the parent is missing, and it leaves emptied parent maps in
        // place.
        Object parent = get(path.subList(0, path.size() - 1));
        if (parent instanceof Map<?, ?> map) ((Map<String, Object>) map).remove(path.get(path.size() - 1));
    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty();
    }

    MapDocument with(String dotted, Object value) {
        set(List.of(dotted.split("\\.")), value);
        return this;
    }

    Object at(String dotted) {
        return get(List.of(dotted.split("\\.")));
    }
}
