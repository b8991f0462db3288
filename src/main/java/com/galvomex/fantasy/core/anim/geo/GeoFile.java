package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.anim.FormatVersion;
import com.galvomex.fantasy.core.json.DefinitionException;

import java.util.List;
import java.util.Objects;

/** A parsed geometry file. A file may hold several geometries; {@link #single()} requires exactly one. */
public record GeoFile(String source, FormatVersion formatVersion, List<GeoModel> models) {

    public GeoFile {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(formatVersion, "formatVersion");
        models = List.copyOf(models);
    }

    /** The geometry with the given identifier, or a {@link DefinitionException} listing what exists. */
    public GeoModel model(String identifier) {
        // Linear search. If identifiers repeat, the first matching geometry wins.
        for (GeoModel model : models) {
            if (model.identifier().equals(identifier)) {
                return model;
            }
        }
        // With no geometries the listing is empty, giving "found: )".
        throw new DefinitionException(source, "minecraft:geometry", "no geometry '" + identifier
            + "' (found: " + String.join(", ", models.stream().map(GeoModel::identifier).toList()) + ")");
    }

    /** The one geometry in the file; {@link DefinitionException} if there is not exactly one. */
    public GeoModel single() {
        // A file with no geometries still parses, with an error problem, so this check can see a
        // size of 0.
        if (models.size() != 1) {
            throw new DefinitionException(source, "minecraft:geometry",
                "expected exactly one geometry but found " + models.size());
        }
        return models.get(0);
    }
}
