package com.galvomex.fantasy.data;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Shared plumbing for the {@code <namespace>/<folder>/<id><extension>} resource tree: list the files,
 * parse the JSON, and log any file that can't be read.
 */
public final class JsonResources {

    private JsonResources() {
    }

    /** Read = list + parse; broken files are logged and read as JSON null, so they count as present and failed. */
    public static Map<Id, JsonElement> read(class_3300 resources, String folder, String extension) {
        // TreeMap keeps the ids sorted, so the result iterates in the same order however the files
        // were listed.
        Map<Id, JsonElement> out = new TreeMap<>();
        list(resources, folder, extension).forEach((id, resource) -> out.put(id, parse(id, resource).orElse(JsonNull.INSTANCE)));
        return out;
    }

    /** Ids + resources without parsing. Files whose path isn't a valid id are logged and skipped. */
    public static Map<Id, class_3298> list(class_3300 resources, String folder, String extension) {
        Map<Id, class_3298> out = new TreeMap<>();
        Map<class_2960, class_3298> found = resources
                .method_14488(folder, id -> id.method_12832().endsWith(extension));
        for (var entry : found.entrySet()) {
            class_2960 loc = entry.getKey();
            String path = loc.method_12832();
            // Strips "<folder>/" from the front and the extension from the end. With folder
            // "fantasy_mount" and ".json", "fantasy_mount/wild/horse.json" becomes "wild/horse",
            // so subfolders stay part of the id.
            String name = path.substring(folder.length() + 1, path.length() - extension.length());
            try {
                out.put(Id.of(loc.method_12836(), name), entry.getValue());
            } catch (IllegalArgumentException e) {
                Fantasy.LOGGER.error("Skipping {}: {}", loc, e.getMessage());
            }
        }
        return out;
    }

    public static Optional<JsonElement> parse(Id id, class_3298 resource) {
        try (Reader reader = resource.method_43039()) {
            return Optional.of(JsonParser.parseReader(reader));
        } catch (Exception e) {
            Fantasy.LOGGER.error("Skipping {} from {}: not valid JSON ({})",
                    id, resource.method_14480(), e.getMessage());
            return Optional.empty();
        }
    }
}
